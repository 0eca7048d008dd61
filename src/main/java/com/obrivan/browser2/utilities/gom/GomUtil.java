/*
 * Finds and caches the subscription server's address. resolveHost looks up a hostname through an
 * HTTP DNS query service and returns the record data of the first answer. getGomServerHostIpAsync
 * and resolveGomServerHostIp store that result in CACHED_GOM_SERVER_IP, which the synchronous
 * getGomServerHostIp reads back with a built-in fallback. While FinalVariables.GOM_DEBUG is set, a
 * fixed debug host replaces the resolved one.
 */
package com.obrivan.browser2.utilities.gom;

import android.content.Context;
import android.content.SharedPreferences;

import com.obrivan.browser2.utilities.FinalVariables;
import com.obrivan.browser2.utilities.SharedPrefKeys;
import com.obrivan.browser2.utilities.rest.RestApiManager;
import com.obrivan.browser2.utilities.rest.RestResultReceiver;
import com.obrivan.browser2.utilities.rest.ResultReceiver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GomUtil {

	/**
	 * Clears only IS_UPGRADED; GOM_LOGIN and PURCHASE_JSON keep their stored values.
	 */
	public static void resetAllUpgradeInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(SharedPrefKeys.IS_UPGRADED.toString(), false);
		editor.commit();
	}

	public static String getGomServerHostIp(Context context) {
		final SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// The debug check comes first, so the cached value is ignored entirely while GOM_DEBUG is
		// set.
		if (FinalVariables.GOM_DEBUG) { return "192.168.1.56:5001"; }
		return settings.getString(SharedPrefKeys.CACHED_GOM_SERVER_IP.toString(), "203.0.113.10");
	}

	public static void getGomServerHostIpAsync(final Context context,
			final ResultReceiver resultReceiver) {
		final SharedPreferences settings = context.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();

		resolveHost("app-server.example",
				new RestResultReceiver() {

					@Override
					public void onError(Exception error) {
						// A failed lookup still yields a host: the built-in fallback is reported
						// but not cached. This happens even while GOM_DEBUG is set.
						resultReceiver.onResultReceived("203.0.113.10");
					}

					@Override
					public void onResultReceived(Object result) {
						if (FinalVariables.GOM_DEBUG) {
							resultReceiver.onResultReceived("192.168.1.56:5001");
						} else {
							// The resolved value is cached before it is reported, so a later
							// getGomServerHostIp returns it without a lookup.
							String hostIp = (String)result;
							editor.putString(SharedPrefKeys.CACHED_GOM_SERVER_IP.toString(),
									hostIp);
							editor.commit();
							resultReceiver.onResultReceived(hostIp);
						}
					}

					@Override
					public void preResultReceived(Object json_obj) {}
				});
	}

	static void resolveHost(String hostname, final RestResultReceiver resultReceiver) {
		final String STATDNS_URI = "http://api.statdns.com/";
		// The query asks for the hostname's A records and sends no parameters.
		String uri = STATDNS_URI + hostname + "/a";

		RestApiManager request = new RestApiManager(uri,
				new ResultReceiver() {
					@Override
					public void onResultReceived(Object json_obj_obj) {
						JSONObject json_obj = (JSONObject) json_obj_obj;

						String ipAddr;
						try {
							// Uses rdata of the first entry in "answer". An empty or missing
							// answer array throws JSONException and reaches onError, as does a
							// null reply.
							JSONArray arr = json_obj.getJSONArray("answer");
							json_obj = (JSONObject) arr.get(0);
							ipAddr = json_obj.getString("rdata");
							resultReceiver.onResultReceived(ipAddr);
						} catch (JSONException e) { resultReceiver.onError(e);
						} catch (NullPointerException e) { resultReceiver.onError(e); }
					}

					@Override
					public void preResultReceived(Object json_obj) {
						onResultReceived(json_obj);
					}
				}, new ArrayList());
		request.get();
	}

	/**
	 * Refreshes the cache and drops lookup failures, leaving any previously cached value in place.
	 */
	public static void resolveGomServerHostIp(final Context context) {
		final SharedPreferences settings = context.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();

		resolveHost("app-server.example",
				new RestResultReceiver() {

					@Override
					public void onError(Exception error) {}

					@Override
					public void onResultReceived(Object result) {
						editor.putString(SharedPrefKeys.CACHED_GOM_SERVER_IP.toString(),
								(String)result);
						editor.commit();
					}

					@Override
					public void preResultReceived(Object json_obj) {}
				});
	}

}
