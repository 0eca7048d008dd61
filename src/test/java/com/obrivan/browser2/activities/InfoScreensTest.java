/*
 * Checks three information screens: the credits links, the adblock enable screen and the
 * full-browser screen. The opened helper clicks a button and returns the data of the ACTION_VIEW
 * intent it started, so each link check compares only the address that was opened.
 */
package com.obrivan.browser2.activities;

import static com.obrivan.browser2.TestSupport.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.obrivan.browser2.R;
import com.obrivan.browser2.utilities.FinalVariables;
import com.obrivan.browser2.utilities.SharedPrefKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    /**
     * getNextStartedActivity takes the intent off the queue, so calls in a row each see only their
     * own click. If a click starts nothing, next is null and the call throws.
     */
    private static String opened(Activity activity, int button) {
        activity.findViewById(button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        return next.getDataString();
    }

    @Test
    public void creditsLinksOpenTheirPages() {
        CreditsActivity activity = Robolectric.setupActivity(CreditsActivity.class);
        assertEquals("http://www.apache.org/licenses/LICENSE-2.0.html", opened(activity, R.id.apache20_link));
        assertEquals("https://easylist.adblockplus.org/en/about", opened(activity, R.id.easylist_link));
        assertEquals("http://unsplash.com", opened(activity, R.id.unsplash_link));
        assertEquals("https://github.com/anthonycr/Lightning-Browser", opened(activity, R.id.lightning_link));
        assertEquals("http://flaticon.com", opened(activity, R.id.flaticon_link));
        assertEquals("https://github.com/karussell/snacktory", opened(activity, R.id.snacktory_link));
    }

    @Test
    public void enableAdblockStoresTheSettingAndShowsItsDialog() {
        EnableAdblockActivity activity = Robolectric.setupActivity(EnableAdblockActivity.class);
        activity.findViewById(R.id.enable_adblock_btn2).performClick();
        // The button stores ADBLOCK_ENABLED as true; the default of false in the read makes a
        // missing key fail the check.
        assertTrue(settings().getBoolean(SharedPrefKeys.ADBLOCK_ENABLED.toString(), false));
        // from API 11 on, the adblock dialog and not the unsupported-version one
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.adblock_enabled), shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void fullBrowserOpensItsPageAndGoBackFinishes() {
        EnableFullBrowserActivity activity = Robolectric.setupActivity(EnableFullBrowserActivity.class);
        // The free-trial button opens FinalVariables.JAVELIN_URL through a view intent, and go
        // back then finishes the screen.
        assertEquals(FinalVariables.JAVELIN_URL, opened(activity, R.id.start_free_trial_btn));
        activity.findViewById(R.id.go_back_textview).performClick();
        assertTrue(activity.isFinishing());
    }
}
