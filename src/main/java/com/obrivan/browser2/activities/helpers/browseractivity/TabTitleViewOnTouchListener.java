/*
 * Turns touches on tab-title views into tab actions by sending them through a GestureDetector.
 * onTouch stores the touched view in tabTextView before passing the event on, so the gesture
 * callbacks act on the title that was last touched. A long press hands off to the tab switcher
 * helper. A single tap either closes the current tab, when it lands on the cross area, or switches
 * to the tapped tab.
 */
package com.obrivan.browser2.activities.helpers.browseractivity;

import android.graphics.Rect;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.obrivan.browser2.activities.BrowserActivity;
import com.obrivan.browser2.utilities.FinalVariables;

public class TabTitleViewOnTouchListener implements View.OnTouchListener {

    private final BrowserActivity activity;
    /**
     * Built once in the constructor and shared across every touch, so it keeps gesture state
     * between events.
     */
    GestureDetector mGestureDetector;

    public TabTitleViewOnTouchListener(BrowserActivity browserActivity){
        activity = browserActivity;
        initListener();
    }

    View tabTextView;
    private void initListener(){
        mGestureDetector = new GestureDetector(activity, new CustomGestureListener());

    }
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        tabTextView = view;
        // Returns true (consumed) only when the detector did not handle the event.
        return !mGestureDetector.onTouchEvent(motionEvent);
    }

    private class CustomGestureListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public void onLongPress(MotionEvent motionEvent) {

            // Gated on API level, like the tab switcher call in onSingleTapUp.
            if (FinalVariables.API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                activity.getTabSwitcherHelper().handleLongPressEvent();
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            if (FinalVariables.API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if(activity.getTabSwitcherHelper().isTabSwitcherActive()){
                    activity.getTabSwitcherHelper().handleTouchUpEvent();
                }
            }
            try{
                // Relies on onTouch having set tabTextView before the detector fires this
                // callback.
                int id = tabTextView.getId();
                boolean cross = false;

                activity.getBackground().clearDisappearingChildren();
                int fromLeft = (int) motionEvent.getX();
                int fromTop = (int) motionEvent.getY();
                Rect hitRect = new Rect();
                tabTextView.getDrawingRect(hitRect);

                // The current title's padding is reset first, so the hit test below sees 20 px if
                // this title is the current one.
                activity.getCurrentTitleTabView().setPadding(20, 0, 20, 0);
                // tap landed on the cross area at the right edge of the tab title
                if (fromLeft >= hitRect.right - activity.getCrossDrawableBounds().width() - tabTextView.getPaddingRight() -tabTextView.getPaddingRight() &&
                        fromLeft <= hitRect.right &&
                        fromTop >= hitRect.top &&
                        fromTop <= hitRect.bottom) {
                    // Right padding is subtracted twice. With right=300, cross width 40 and
                    // padding 20, taps at x >= 220 count as the cross.
                    cross = true;
                }

                if (id == activity.getCurrentId()) {
                    if (cross) {
                        activity.deleteTab(id);
                        activity.getUrlBar().bringToFront();
                    }
                } else if ((id == activity.getCurrentId())) {
                    if (cross) {
                        activity.deleteTab(id);
                    }
                } else {
                    activity.switchTabUi(id);
                    activity.setCurrentId(id);
                    activity.hideKeyboard();
                    // Refreshes the progress display with the newly selected tab's progress.
                    activity.onProgressChanged(activity.getCurrentId(), activity.getCurrentTab().getProgress());
                    int titleLeft = activity.getCurrentTitleTabView().getLeft();

                    // Scrolls the tab strip so the selected title's left edge sits at the start of
                    // the visible area.
                    activity.getTabScroll().smoothScrollTo(titleLeft, 0);

                    activity.getCurrentTab().invalidate();
                }
                activity.getUrlBar().bringToFront();
                tabTextView.setPadding(20, 0, 20, 0);

            }catch (Exception e){e.printStackTrace();}
            // Reports the tap as handled even if an exception was caught above.
            return true;
        }
    }
}
