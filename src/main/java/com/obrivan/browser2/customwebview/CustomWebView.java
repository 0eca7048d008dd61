/*
 * Wraps WebView for one tab and wires page events back to BrowserActivity and to the tab's title
 * view. Progress events carry the view's id, so the activity can ignore tabs that are not current.
 * A page start shows the URL as the title until the page's own title arrives. Requests pass
 * through the ad filter when the ad block setting is on, and HTTP auth challenges are answered
 * with the stored proxy login.
 */
package com.obrivan.browser2.customwebview;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obrivan.browser2.activities.BrowserActivity;
import com.obrivan.browser2.utilities.SharedPrefKeys;
import com.obrivan.browser2.utilities.proxy.CustomWebViewProxyUtil;
import com.obrivan.browser2.webviewclasses.WebPageLongClickListener;

import java.io.ByteArrayInputStream;

import org.json.JSONException;

/**
 * One tab's web view. Its id is the tab id; progress goes to the activity and the page title or
 * URL to the tab's title view.
 */
public class CustomWebView extends WebView {
    public BrowserActivity activity;

    public CustomWebView(final BrowserActivity activity, int id, final TextView titleView) {
        super(activity);
        this.activity = activity;
        // The tab id becomes the view id, and BrowserActivity finds tabs and titles by it.
        setId(id);
        getSettings().setJavaScriptEnabled(true);
        setOnLongClickListener(new WebPageLongClickListener());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                activity.onProgressChanged(getId(), progress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleView.setText(title);
            }
        });
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new page start shows its URL in the title until onReceivedTitle replaces
                // it.
                titleView.setText(url);
            }

            // a request for an ad gets an empty answer
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The setting is read on every request, so switching ad block applies to the next
                // request without a new tab. shouldInterceptRequest runs off the main thread.
                if (activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean(
                        SharedPrefKeys.ADBLOCK_ENABLED.toString(), false) && activity.getAdBlock().isAd(url)) {
                    return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
                }
                // null lets the web view fetch the resource as usual.
                return null;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                try {
                    // The proxy's login and secret answer the challenge. If they can't be read as
                    // JSON, the request is cancelled.
                    handler.proceed(CustomWebViewProxyUtil.getProxyLogin(activity),
                            CustomWebViewProxyUtil.getProxySecret(activity));
                } catch (JSONException e) {
                    handler.cancel();
                }
            }
        });
    }
}
