/*
 * Keeps the local account state in step with the server. sync fetches the user's record by email
 * list and stores an account-type code, first-use timestamp, gifted flag, gift URL and the time of
 * the sync. sendPurchaseInfo uploads purchase data and stores the returned gift URL. isSyncable
 * compares the stored sync time against an interval so callers can space out syncs. Both network
 * calls accept a null receiver, and then report nothing.
 */
package com.obrivan.browser2.utilities.javelinpro;

import android.content.Context;
import android.content.SharedPreferences;

import com.obrivan.browser2.utilities.SharedPrefKeys;
import com.obrivan.browser2.utilities.Utils;
import com.obrivan.browser2.utilities.gom.error.GomRestException;
import com.obrivan.browser2.utilities.rest.RestApiManager;
import com.obrivan.browser2.utilities.rest.RestResultReceiver;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class JavelinPro {
	public static void sync(Context context, String host,
			final List<String> emailLis, final RestResultReceiver restResultReceiver) {
		final SharedPreferences settings = context.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		final long firstTimeTimestamp = settings.getLong(SharedPrefKeys.FIRST_USED
				.toString(), 0);

		String endpoint = "/javelin/user/";
		String uri = "http://" + host + endpoint;

		// If a purchase is flagged as sent but no purchase JSON is stored, sync stops here. It
		// calls sendPurchaseInfo with null purchase data and no receiver, makes no sync request
		// and never calls restResultReceiver.
		if (settings.getBoolean(SharedPrefKeys.HAS_SENT_JAVELIN_PRO_PURCHASE.toString(), false)) {
			String purchaseJson = settings.getString(SharedPrefKeys.JAVELIN_PRO_PURCHASE_JSON
					.toString(), null);
			if (purchaseJson == null) {
				sendPurchaseInfo(context, host, emailLis, null, null);
				return;
			}
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>() {
			{
				add(new BasicNameValuePair("email_lis_json", new JSONArray(emailLis).toString()));
			}
		};

		RestApiManager request = new RestApiManager(uri,
				new RestResultReceiver() {
					@Override
					public void onError(Exception error) {
						if (restResultReceiver != null) {
							restResultReceiver.onError(error);
						}
					}

					@Override
					public void onResultReceived(Object json_obj_obj) {
						try {
							JSONObject json_obj = (JSONObject)json_obj_obj;

							// An error status becomes a GomRestException; any other status is
							// treated as success.
							String status = json_obj.getString("status");
							if (status.equals("error")) {
								onError(new GomRestException());
							} else {
								String accountType = json_obj.getString("account_type");
								// The account type text maps to a stored int: "pro" to 30, "gift"
								// to 20, anything else to 0.
								if (accountType.equals("pro")) {
									editor.putInt(SharedPrefKeys.ACCOUNT_TYPE.toString(), 30);
								} else if (accountType.equals("gift")) {
									editor.putInt(SharedPrefKeys.ACCOUNT_TYPE.toString(), 20);
								} else {
									editor.putInt(SharedPrefKeys.ACCOUNT_TYPE.toString(), 0);
								}

								// The server's value, not the one read from settings earlier, is
								// what gets stored as FIRST_USED.
								long firstTimeTimestamp = json_obj.getLong("first_used_timestamp");
								editor.putLong(SharedPrefKeys.FIRST_USED.toString(),
										firstTimeTimestamp);

								boolean beenGifted = json_obj.getBoolean("been_gifted");
								editor.putBoolean(SharedPrefKeys.BEEN_GIFTED.toString(),
										beenGifted);

								// The sync time is taken locally from Utils.getUnixTimestamp, and
								// isSyncable later compares against it.
								editor.putLong(SharedPrefKeys.LAST_SYNC_TIMESTAMP.toString(),
										Utils.getUnixTimestamp());

								String giftUrl = json_obj.getString("gift_url");
								editor.putString(SharedPrefKeys.GIFT_URL.toString(), giftUrl);

								// Commit comes only after every field is read, so a missing field
								// throws first and none of the staged values are saved.
								editor.commit();

								if (restResultReceiver != null) {
									// The receiver gets null, so callers read the stored values
									// from settings.
									restResultReceiver.onResultReceived(null);
								}
							}
						} catch (Exception e) {
							onError(e);
						}
					}

					@Override
					public void preResultReceived(Object json_obj) {
						onResultReceived(json_obj);
					}
				}, params);
		request.get();
	}

	public static void sendPurchaseInfo(Context context, String host, final List<String> emailLis,
			final String purchaseJson, final RestResultReceiver restResultReceiver) {
		final SharedPreferences settings = context.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();

		String endpoint = "/javelin/pro/";
		String uri = "http://" + host + endpoint;

		List<NameValuePair> params = new ArrayList<NameValuePair>() {
			{
				add(new BasicNameValuePair("email_lis_json", new JSONArray(emailLis).toString()));
				// Purchase data goes as "purchase_info" and is sent with put(), while sync uses
				// get().
				add(new BasicNameValuePair("purchase_info", purchaseJson));
			}
		};

		RestApiManager request = new RestApiManager(uri, new RestResultReceiver() {
					@Override
					public void onError(Exception error) {
						if (restResultReceiver != null) {
							restResultReceiver.onError(error);
						}
					}

					@Override
					public void onResultReceived(Object json_obj_obj) {
						try {
							JSONObject json_obj = (JSONObject)json_obj_obj;

							String status = json_obj.getString("status");
							if (status.equals("error")) {
								onError(new GomRestException());
							} else {
								String giftUrl = json_obj.getString("gift_url");
								editor.putString(SharedPrefKeys.GIFT_URL.toString(), giftUrl);

								editor.commit();

								if (restResultReceiver != null) {
									restResultReceiver.onResultReceived(null);
								}
							}
						} catch (Exception e) {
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

	public static boolean isSyncable(Context context) {
		final SharedPreferences settings = context.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		final long lastSyncTimestamp = settings.getLong(
				SharedPrefKeys.LAST_SYNC_TIMESTAMP.toString(), 0);
		// 7 * 24 * 60 = 10080, in whatever unit Utils.getUnixTimestamp returns. For example, a
		// last sync at 1000 expires at 11080. A device that never synced has 0 stored and becomes
		// syncable once the clock is strictly past 10080.
		long expiryTimestamp = lastSyncTimestamp + (7 * 24 * 60);
		final long now = Utils.getUnixTimestamp();
		if (now > expiryTimestamp) {
			return true;
		}

		return false;
	}
}
