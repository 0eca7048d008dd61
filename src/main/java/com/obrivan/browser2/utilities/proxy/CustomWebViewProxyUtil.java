/*
 * Static helpers that pass a CustomWebView, host and port to ProxyUtil to set or clear its proxy.
 * Two more read the proxy username and password from a JSON string stored in the "settings"
 * SharedPreferences under the PROXY_JSON_STR key, parsing it anew on each call.
 */
package com.obrivan.browser2.utilities.proxy;

import android.content.Context;
import android.content.SharedPreferences;

import com.obrivan.browser2.customwebview.CustomWebView;
import com.obrivan.browser2.utilities.SharedPrefKeys;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomWebViewProxyUtil {


    // -------------------------------------------------------------------------
    // Public Methods
    // -------------------------------------------------------------------------

    public static void setWebViewProxy(CustomWebView customWebView,
                                       String hostname,
                                       Integer port)
    {
        ProxyUtil.setProxy(customWebView, hostname, port);

    }


    public static void removeWebViewProxy(CustomWebView customWebView)
    {
        ProxyUtil.removeProxy(customWebView);

    }


    public static String getProxyLogin(Context ctx)
            throws JSONException
    {
        SharedPreferences settings;
        settings = ctx.getSharedPreferences("settings",
                Context.MODE_PRIVATE);
        JSONObject jsonObject;
        String mJSONStr;
        mJSONStr = settings.getString(SharedPrefKeys.PROXY_JSON_STR.toString(),
                "{}");
        jsonObject = new JSONObject(mJSONStr);
        // If nothing has been saved, the default "{}" parses to an empty object, so
        // getJSONObject("proxy") throws JSONException to the caller; the stored string must have
        // the shape {"proxy":{"username":...,"passwd":...}}.
        return jsonObject.getJSONObject("proxy").getString("username");
    }


    public static String getProxySecret(Context ctx)
            throws JSONException
    {
        SharedPreferences settings;
        settings = ctx.getSharedPreferences("settings",
                Context.MODE_PRIVATE);
        JSONObject jsonObject;
        String mJSONStr;
        mJSONStr = settings.getString(SharedPrefKeys.PROXY_JSON_STR.toString(),
                "{}");
        jsonObject = new JSONObject(mJSONStr);
        // Reads the same stored object as getProxyLogin but takes the "passwd" field instead, with
        // the same JSONException when "proxy" is absent.
        return jsonObject.getJSONObject("proxy").getString("passwd");
    }

}
