/*
 * Talks to the subscription server over plain HTTP and mirrors its answers into the private
 * "settings" preferences. Each call builds a URL from the given host and an endpoint, and packs
 * the email list as a JSON array string into request parameters. It then hands RestApiManager a
 * wrapping RestResultReceiver, which parses the JSON reply, commits any state and reports to the
 * caller's receiver. registerNewSubscription and checkAndSaveSubscription write GOM_LOGIN and
 * IS_UPGRADED, which getProxy and isUpgraded later read, so a login must be saved before getProxy
 * can send credentials.
 */
package com.obrivan.browser2.utilities.gom;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obrivan.browser2.utilities.SharedPrefKeys;
import com.obrivan.browser2.utilities.gom.error.GomRestException;
import com.obrivan.browser2.utilities.gom.error.InactiveSubscriptionException;
import com.obrivan.browser2.utilities.rest.RestApiManager;
import com.obrivan.browser2.utilities.rest.RestResultReceiver;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GomRest {
	public static void registerNewSubscription(final Context context, String gomHost,
			final List emailLis, final String purchaseJson,
			final RestResultReceiver restResultReceiver) {
		final SharedPreferences settings = context.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = settings.edit();
		String endpoint = "/jerky/register/";
		String uri = "http://" + gomHost + endpoint;
		Log.d("jerky", "Registering new subscription: " + uri);
		// new JSONArray(emailLis) turns the raw list into one string, so a two-item list is sent
		// as a single parameter holding a two-element JSON array.
		final String emailLisJson = new JSONArray(emailLis).toString();
		List<NameValuePair> params = new ArrayList<NameValuePair>() {
			{
				add(new BasicNameValuePair("email_lis_json", emailLisJson));
				add(new BasicNameValuePair("purchase_json", purchaseJson));
			}
		};
		Log.d("jerky", "emailLisJson: " + emailLisJson);
		Log.d("jerky", "purchase_json: " + purchaseJson);
		RestApiManager request = new RestApiManager(uri,
				new RestResultReceiver() {
					@Override
					public void onError(Exception error) {
						edit.putBoolean(SharedPrefKeys.IS_PURCHASE_REGISTERED.toString(), true);
						edit.commit();
						restResultReceiver.onError(error);
					}

					@Override
					public void onResultReceived(Object json_obj_obj) {
						try {
							// The reply must hold a "user" object. Its whole JSON text is saved as
							// GOM_LOGIN, which getProxy later parses for username and passwd.
							JSONObject license_obj_obj = (JSONObject) json_obj_obj;
							JSONObject json_obj = license_obj_obj.getJSONObject("user");
							edit.putString(SharedPrefKeys.GOM_LOGIN.toString(), json_obj.toString());
							edit.putBoolean(SharedPrefKeys.IS_UPGRADED.toString(), true);
							edit.commit();
							// Success is reported as Boolean true through preResultReceived, not
							// onResultReceived.
							restResultReceiver.preResultReceived(new Boolean(true));
						} catch (JSONException e) {
							// A reply without "user", or a null reply, becomes a GomRestException
							// and goes through this wrapper's onError before reaching the caller.
							onError(new GomRestException());
						} catch (NullPointerException e) { onError(new GomRestException()); }
					}

					@Override
					public void preResultReceived(Object json_obj) {
						onResultReceived(json_obj);
					}
				}, params);
		request.put();
	}

	public static void checkAndSaveSubscription(final Context context, String gomHost,
			final List emailLis, final RestResultReceiver restResultReceiver) {
		final SharedPreferences settings = context.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = settings.edit();
		String endpoint = "/jerky/user/";
		String uri = "http://" + gomHost + endpoint;
		final String emailLisJson = new JSONArray(emailLis).toString();

		List<NameValuePair> params = new ArrayList<NameValuePair>() {
			{
				add(new BasicNameValuePair("email_lis_json", emailLisJson));
			}
		};
		RestApiManager request = new RestApiManager(uri,
				new RestResultReceiver() {
					@Override
					public void onError(Exception error) {
						error.printStackTrace();
						restResultReceiver.onError(error);
					}

					@Override
					public void onResultReceived(Object json_obj_obj) {
						JSONObject json_obj = (JSONObject) json_obj_obj;

						JSONObject userObj = null;
						JSONObject accountObj = null;
						// These defaults stay when the reply's status isn't "ok"; the caller then
						// just gets false and nothing is stored.
						Boolean isJerkyActive = false;
						String purchaseJson = null;
						String restStatus = null;
						try {
							// Fields are read only when status is "ok". A missing "user",
							// "account", "purchase_json" or boolean "status", or a null reply,
							// goes to onError and returns before anything is written.
							restStatus = json_obj.getString("status");
							if (restStatus.equals("ok")) {
								userObj = json_obj.getJSONObject("user");
								accountObj = userObj.getJSONObject("account");
								purchaseJson = userObj.getString("purchase_json");
								isJerkyActive = userObj.getBoolean("status");
							}
						} catch (JSONException e) {
							onError(e);
							return;
						} catch (NullPointerException e) {
							onError(e);
							return;
						}

						// The top-level string status decides success, while the user's own
						// boolean "status" becomes IS_UPGRADED.
						if (restStatus.equals("ok")) {
							edit.putBoolean(SharedPrefKeys.IS_UPGRADED.toString(), isJerkyActive);
							edit.putString(SharedPrefKeys.PURCHASE_JSON.toString(), purchaseJson);
							// Here GOM_LOGIN holds the nested "account" object, and getProxy reads
							// username and passwd from it.
							edit.putString(SharedPrefKeys.GOM_LOGIN.toString(), accountObj.toString());
							edit.commit();
							// The caller receives the user's active flag, so a request that
							// succeeds can still report false for an inactive user.
							restResultReceiver.preResultReceived(isJerkyActive);
						} else {
							restResultReceiver.preResultReceived(false);
						}
					}

					@Override
					public void preResultReceived(Object json_obj) {
						onResultReceived(json_obj);
					}
				}, params);
		request.get();
	}

	public static void registerEmail(String gomHost, final List emailLis,
			final RestResultReceiver restResultReceiver) {
		Log.v("jerky", "Registering email");
		// Takes no context and stores nothing; it only checks that the reply's status is "ok".
		String endpoint = "/jerky/user/new/";
		String uri = "http://" + gomHost + endpoint;

		final String emailLisJson = new JSONArray(emailLis).toString();
		List<NameValuePair> params = new ArrayList<NameValuePair>() {
			{
				add(new BasicNameValuePair("email_lis_json", emailLisJson));
			}
		};
		RestApiManager request = new RestApiManager(uri,
				new RestResultReceiver() {
					@Override
					public void onError(Exception error) {
						restResultReceiver.onError(error);
					}

					@Override
					public void onResultReceived(Object json_obj_obj) {
						JSONObject json_obj = (JSONObject) json_obj_obj;

						try {
							String status = json_obj.getString("status");
							if (status.equals("ok")) {
								// On "ok" the whole reply object is passed on unchanged; any other
								// status becomes a GomRestException.
								restResultReceiver.preResultReceived(json_obj_obj);
							} else {
								restResultReceiver.onError(new GomRestException());
							}
						} catch (JSONException e) {
							onError(e);
						} catch (NullPointerException e) {
							onError(e);
						}
					}

					@Override
					public void preResultReceived(Object json_obj) {
						onResultReceived(json_obj);
					}
				}, params);
		request.put();
	}

	public static void getProxy(Context context, String gomHost,
			final RestResultReceiver resultReceiver) {
		final SharedPreferences settings = context.getSharedPreferences("settings",
				Context.MODE_PRIVATE);

		String endpoint = "/proxy/";
		String uri = "http://" + gomHost + endpoint;

		// Credentials come from the login JSON saved by the subscription calls. If it can't be
		// parsed or lacks username or passwd, the JSONException reaches resultReceiver.onError and
		// no request is made.
		final String gomLoginJson = settings.getString(SharedPrefKeys.GOM_LOGIN.toString(), null);
		JSONObject loginObj = null;
		try {
			loginObj = new JSONObject(gomLoginJson);
			final String username = (String) loginObj.getString("username");
			final String passwd = (String) loginObj.getString("passwd");

			List<NameValuePair> params = new ArrayList<NameValuePair>() {
				{
					add(new BasicNameValuePair("username", username));
					add(new BasicNameValuePair("passwd", passwd));
				}
			};
			RestApiManager request = new RestApiManager(uri,
					new RestResultReceiver() {
						@Override
						public void onError(Exception error) {
							error.printStackTrace();
							resultReceiver.onError(error);
						}

						@Override
						public void onResultReceived(Object json_obj_obj) {
							JSONObject json_obj = (JSONObject) json_obj_obj;

							try {
								String status = json_obj.getString("status");
								// An error status is split: the exact text "subscription inactive"
								// becomes InactiveSubscriptionException, and anything else becomes
								// GomRestException.
								if (status.equals("error")) {
									String errorStr = json_obj.getString("error");
									if (errorStr.equals("subscription inactive")) {
										onError(new InactiveSubscriptionException());
										return;
									}

									onError(new GomRestException());
									return;
								}

								// Only account types "gifted" and "jerky_spirit" pass, compared
								// after lower-casing, so "Gifted" is accepted while "pro" is
								// reported as an inactive subscription.
								String accountTypeStr = (String) json_obj.getString("account_type");
								if (!accountTypeStr.toLowerCase().equals("gifted") &&
										!accountTypeStr.toLowerCase().equals("jerky_spirit")) {
									onError(new InactiveSubscriptionException());
									return;
								}
							} catch (JSONException e) {
								Log.d("jerky", "A");
								onError(e);
								return;
							} catch (NullPointerException e) {
								Log.d("jerky", "B");
								onError(e);
								return;
							}

							// Unlike the other calls, success goes to onResultReceived, and the
							// caller gets the whole JSON reply.
							resultReceiver.onResultReceived(json_obj_obj);
						}

						@Override
						public void preResultReceived(Object json_obj) {
							onResultReceived(json_obj);
						}
					}, params);
			request.get();
		} catch (JSONException e) {
			resultReceiver.onError(e);
		}

	}

	/**
	 * Reads the cached flag only and never contacts the server. It stays false until
	 * registerNewSubscription or checkAndSaveSubscription sets it, and GomUtil.resetAllUpgradeInfo
	 * clears it.
	 */
	public static Boolean isUpgraded(Context context) {
		SharedPreferences settings = context.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		return settings.getBoolean(SharedPrefKeys.IS_UPGRADED.toString(), false);
	}
}
