/*
 * Coordinates the switcher's show and hide cycle with BrowserActivity, which owns the preview
 * fragments and the tab list. A long press asks the activity to build the previews, then fades in
 * the scrim and the switcher and selects the current tab's preview. A touch up fades both out and
 * switches to the position the activity holds as selected. When the switcher's fade ends, it asks
 * the activity to remove the previews. handleTouchUpEvent does nothing unless a long press set the
 * flag.
 */
package com.obrivan.browser2.activities.helpers.browseractivity;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.obrivan.browser2.activities.BrowserActivity;

/**
 * Drives the tab switcher overlay: a long press fades in a scrim and the switcher, and lifting the
 * finger fades both out and switches to the selected tab. isTabSwitcherActive keeps a second long
 * press from reopening it.
 */
public class TabSwitcherHelper{
    /**
     * The activity that builds, scrolls and removes the previews and switches tabs.
     */
    private final BrowserActivity activity;
    /**
     * Faded between alpha 0 and full opacity, and set GONE once hidden.
     */
    private final View tabSwitcher;
    private final View scrim;


    /**
     * Tab switcher Active
     */
    boolean isTabSwitcherActive = false;
    private static final int SCROLL_TAB_LIMIT_DP = 30;
    /**
     * The scrim stops at 15% opacity, so the page stays visible behind it.
     */
    private static final float MAX_SCRIM_ALPHA = 0.15f;

    /**
     * Fade-out length in milliseconds. The fade-in uses SWITCHER_REVEALING_TIME, which is also 200
     * ms.
     */
    private static final long DISAPPEARING_TIME_MS = 200;
    private static final int SWIPE_LIMIT_DP = 250;
    private static final long SWITCHER_REVEALING_TIME = 200;

    public TabSwitcherHelper(BrowserActivity activity, View tabSwitcher, View scrim) {
        this.activity = activity;
        this.tabSwitcher = tabSwitcher;
        this.scrim = scrim;
    }


    /**
     * Tab switcher Active
     */
    public boolean isTabSwitcherActive() {
        return isTabSwitcherActive;
    }

    /**
     * Changes only the flag. No view is shown or hidden.
     */
    public void setTabSwitcherActive(boolean tabSwitcherActive) {
        isTabSwitcherActive = tabSwitcherActive;
    }

    /**
     * Scrolling
     */
    int scrollOffset=0;

    /**
     * Opens the switcher on a long press on a tab title.
     */
    public void handleLongPressEvent(){
        // Do nothing if tab switcher is active
        if(isTabSwitcherActive)
            return;

        // If the screenshots are not refreshed, nothing is shown and the flag stays false.
        if(!activity.updateTabScreenies()) return;

        // The flag is set before the animations start, so a repeated long press during the fade-in
        // returns early.
        isTabSwitcherActive = true;
        showScrim();
        showTabSwitcher();
        // The current tab's position is both the scroll target and the selection, so lifting the
        // finger without choosing keeps the same tab.
        int pos = activity.getTabPosition(activity.getCurrentId());
        Log.d("jerky", "tab switcher position: "+pos);
        activity.scrollTabSwitcherToTabPosition(pos,pos);

    }

    /**
     * Callers only reach this when FinalVariables.API is at least 14.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void showScrim(){
        // Alpha is reset to 0 before making the view visible, so the fade always starts
        // transparent and never flashes at an older alpha.
        scrim.setAlpha(0.0f);
        scrim.setVisibility(View.VISIBLE);
        scrim.animate().alpha(MAX_SCRIM_ALPHA).setDuration(SWITCHER_REVEALING_TIME).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Pins the final alpha exactly at MAX_SCRIM_ALPHA (0.15) once the fade finishes.
                scrim.setAlpha(MAX_SCRIM_ALPHA);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void showTabSwitcher(){
        // Alpha is set to 0 and then the view made VISIBLE, as in showScrim, so the fade starts
        // from transparent.
        tabSwitcher.setAlpha(0.0f);
        tabSwitcher.setVisibility(View.VISIBLE);
        tabSwitcher.animate().alpha(1.0f).setDuration(SWITCHER_REVEALING_TIME).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                tabSwitcher.setAlpha(1.0f);
                // Order matters: each bringToFront call moves that view to the top. Raising the
                // scrim first leaves the switcher above it.
                scrim.bringToFront();
                tabSwitcher.bringToFront();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Handle finger removal from screen event
     */
    public void handleTouchUpEvent(){

        // Without an open switcher, nothing happens.
        if(isTabSwitcherActive){
            // The flag is cleared right away, while both fade-outs are still running.
            hideScrim();
            hideTabSwitcher();
            isTabSwitcherActive=false;
            // The target is the position currently selected inside the switcher.
            activity.switchTabToPsn(activity.getCurrentSelectTabPsnInTabSwitcher());
        }
    }

    /**
     * Handle scrolling in tab switcher
     */
    public void handleScrollEvent(){
        // Do nothing if tab switcher is not active
        if(!isTabSwitcherActive)
            return;


    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void hideScrim(){
        // Fades from the current alpha to 0 over 200 ms.
        scrim.animate().setDuration(DISAPPEARING_TIME_MS).alpha(0.0f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is set to GONE only after the fade, so it stays visible while its alpha
                // drops.
                scrim.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void hideTabSwitcher(){
        // The switcher keeps its previews while fading. The activity removes them only in
        // onAnimationEnd, so the fade never shows an empty strip.
        tabSwitcher.animate().setDuration(DISAPPEARING_TIME_MS).alpha(0.0f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                tabSwitcher.setVisibility(View.GONE);
                // Cleanup runs only when the switcher's fade-out animation ends.
                activity.cleanup();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }
}
