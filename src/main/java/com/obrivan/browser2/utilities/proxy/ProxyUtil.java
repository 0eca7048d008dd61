/*
 * Both methods change JVM-wide system properties, so the proxy applies to every connection in the
 * process that reads them, not only the given web view. The view's context is used only to send
 * the broadcast. setProxy and removeProxy set and clear the same http and https keys.
 */
package com.obrivan.browser2.utilities.proxy;

import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.net.ProxyInfo;

import com.obrivan.browser2.customwebview.CustomWebView;

/**
 * Points the app's network stack at a proxy through the proxy system properties, and tells the
 * web view to take them up with the proxy change broadcast.
 */
public class ProxyUtil {
    /**
     * Each scheme gets its own host and port properties, for example http.proxyHost and
     * https.proxyPort.
     */
    private static final String[] SCHEMES = {"http", "https"};

    public static void setProxy(CustomWebView webView, String host, Integer port) {
        for (String scheme : SCHEMES) {
            System.setProperty(scheme + ".proxyHost", host);
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
        notifyProxyChange(webView.getContext(), ProxyInfo.buildDirectProxy(host, port));
    }

    public static void removeProxy(CustomWebView webView) {
        for (String scheme : SCHEMES) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
        // A null ProxyInfo extra tells receivers that there is no proxy any more.
        notifyProxyChange(webView.getContext(), null);
    }

    private static void notifyProxyChange(Context context, ProxyInfo proxyInfo) {
        Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);
        intent.putExtra(Proxy.EXTRA_PROXY_INFO, proxyInfo);
        // Sent from the application context, so the broadcast does not depend on the web view's
        // activity.
        context.getApplicationContext().sendBroadcast(intent);
    }
}
