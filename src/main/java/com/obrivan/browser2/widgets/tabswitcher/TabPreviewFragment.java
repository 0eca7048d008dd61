/*
 * Thumbnail card for one browser tab, built from a given web view and the tab's url, title and
 * position. When its view is created it inflates a layout, uses the position as the view's id, and
 * snapshots the web view's drawing cache into a 90 dp square image. An instance recreated by the
 * system without a web view removes itself and shows nothing. Callers read the image view, recolor
 * the card's background as a border, and call cleanup to recycle the thumbnail bitmaps.
 */
package com.obrivan.browser2.widgets.tabswitcher;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obrivan.browser2.R;
import com.obrivan.browser2.customwebview.CustomWebView;
import com.obrivan.browser2.utilities.Utils;

public class TabPreviewFragment extends Fragment {
    CustomWebView webView;
    String title;
    String url;
    /**
     * Scaled copy of the web view's drawing cache; stays null if no cache could be built, and
     * cleanup recycles and clears it.
     */
    Bitmap screenieBitmap;
    /**
     * Null only for the no-argument instance, which never reaches initFragment because its web
     * view is null.
     */
    final Integer position;
    /**
     * Inflated card view; stays null when onCreateView returns early, so getImageView and
     * setBorderColor need onCreateView to have inflated it.
     */
    private View holder;

    public TabPreviewFragment(CustomWebView webView, String url, String title, Integer position) {
        this.webView = webView;
        this.url = url;
        this.title = title;
        this.position = position;
    }

    /**
     * For the system, which recreates the fragment after a configuration change or a restart; such
     * a preview has lost its tab, so it shows nothing and removes itself.
     */
    public TabPreviewFragment() {
        this(null, null, null, null);
    }

    public Integer getPosition() {
        return position;
    }

    public CustomWebView getWebView() {
        return webView;
    }

    public void setWebView(CustomWebView webView) {
        this.webView = webView;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A null web view marks a system-recreated instance; it schedules its own removal and
        // returns no view.
        if (webView == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
            return null;
        }
        holder = inflater.inflate(R.layout.tab_preview_fragment, container, false);
        initFragment();
        return holder;
    }

    public ImageView getImageView() {
        return (ImageView) holder.findViewById(R.id.tab_screenie);
    }

    public void initFragment() {
        // Unboxes position, so it must be non-null here; the id lets the card be found by its tab
        // position.
        holder.setId(position);
        ImageView imageView = getImageView();
        // The cache is switched on only for this snapshot and switched off again at the end of the
        // method.
        webView.setDrawingCacheEnabled(true);
        webView.buildDrawingCache(true);
        // Both checks guard against the web view yielding no cache or an already recycled one, for
        // example when it has not been laid out; then the layout's own image stays.
        if (webView.getDrawingCache(true) != null && !webView.getDrawingCache(true).isRecycled()) {
            // Scales to a square of 90 dp converted to pixels by Utils.dp2Px, whatever the web
            // view's aspect ratio; the last argument asks for filtering.
            screenieBitmap = Bitmap.createScaledBitmap(webView.getDrawingCache(true), Utils.dp2Px(webView.activity, 90), Utils.dp2Px(webView.activity, 90), true);
            if (screenieBitmap != null && !screenieBitmap.isRecycled()) {
                imageView.setImageBitmap(screenieBitmap);
            }
        }
        // Safe to drop the cache now because createScaledBitmap returned a separate bitmap, unless
        // the size already matched.
        webView.destroyDrawingCache();
        webView.setDrawingCacheEnabled(false);

    }

    /**
     * After this the thumbnail bitmaps are recycled, so the image view must not be drawn again
     * with them; calling it twice is harmless since screenieBitmap is null the second time.
     */
    public void cleanup() {
        if (screenieBitmap != null) {
            screenieBitmap.recycle();
        }
        screenieBitmap = null;
        // holder is null when onCreateView returned early, so there is no image view to clear.
        if(holder != null) {
            ImageView imageView = getImageView();
            if(imageView != null) {
                Drawable drawable = imageView.getDrawable();
                // Recycles whatever bitmap the image view currently shows, which after
                // initFragment is normally screenieBitmap itself.
                if(drawable instanceof BitmapDrawable) {
                    ((BitmapDrawable) drawable).getBitmap().recycle();
                }
            }
        }
    }

    /**
     * The argument goes straight to setBackgroundColor, so it must be a color value, not a
     * resource id.
     */
    public void setBorderColor(int color) {
        // holder must already be inflated, which needs onCreateView to have run with a non-null
        // web view.
        holder.setBackgroundColor(color);
    }
}
