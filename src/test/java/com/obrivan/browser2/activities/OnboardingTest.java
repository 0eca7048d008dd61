/*
 * Walks OnboardingActivity from its adblock page to the browser. Turning adblock on writes the
 * setting and swaps the button for a tick and a label. The see-for-yourself button then marks
 * onboarding as done, starts BrowserActivity and finishes. BrowserActivity checks this onboarded
 * flag when it starts.
 */
package com.obrivan.browser2.activities;

import static com.obrivan.browser2.TestSupport.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.obrivan.browser2.R;
import com.obrivan.browser2.utilities.SharedPrefKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    @Test
    public void turningOnAdblockShowsTheTickThenSeeForYourselfOpensTheBrowser() {
        OnboardingActivity activity = Robolectric.setupActivity(OnboardingActivity.class);
        // the layout's text is the string of the same R id
        assertEquals(activity.getString(R.string.has_built_in_adblock),
                ((TextView) activity.findViewById(R.id.has_built_in_adblocker)).getText().toString());

        // One click stores ADBLOCK_ENABLED and changes three views: the tick and the label become
        // visible and the button goes away.
        activity.findViewById(R.id.turn_on_adblock_btn).performClick();
        assertTrue(settings().getBoolean(SharedPrefKeys.ADBLOCK_ENABLED.toString(), false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.white_tick).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adblock_enabled).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.turn_on_adblock_btn).getVisibility());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // The pager is moved to its second item first. The click then writes the onboarded flag,
        // starts BrowserActivity and finishes this screen.
        activity.findViewById(R.id.see_for_yourself_btn).performClick();
        assertTrue(settings().getBoolean(SharedPrefKeys.IS_JAVELIN_ONBOARDED.toString(), false));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
