/*
 * Tests ReadingActivity, which renders the page held in StaticVariables.readabilityHTML and
 * readabilityURL, the fields the browser fills before it opens this screen. page() fills those
 * fields, and then each test sets up a new activity. Tests that build the activity a second time
 * check that theme and font size persist through the settings. text and bodySp read the shown
 * views.
 */
package com.obrivan.browser2.activities;

import static com.obrivan.browser2.TestSupport.idle;
import static com.obrivan.browser2.TestSupport.settings;
import static com.obrivan.browser2.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obrivan.browser2.R;
import com.obrivan.browser2.utilities.SharedPrefKeys;
import com.obrivan.browser2.utilities.StaticVariables;
import com.obrivan.browser2.utilities.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadingActivityTest {
    private ReadingActivity activity;

    /**
     * Runs before every test, so each test starts from the same page and URL. The div holding Menu
     * sits outside the article.
     */
    @Before
    public void page() {
        StaticVariables.readabilityURL = "http://example.com/story";
        StaticVariables.readabilityHTML = "<html><head><title>The Story</title></head><body>"
                + "<div><p>Menu</p></div><article><p>First part of the story.</p><p>Second part.</p></article></body></html>";
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private float bodySp() {
        // getTextSize gives pixels, so Utils.px2Sp turns the value into sp to match the sp values
        // stored in settings.
        return Utils.px2Sp(activity, ((TextView) activity.findViewById(R.id.main_text)).getTextSize());
    }

    @Test
    public void showsTheArticleTitleAndText() {
        activity = Robolectric.setupActivity(ReadingActivity.class);
        assertEquals("The Story", text(R.id.article_title));
        // Only the article's paragraphs appear, joined by a blank line; the Menu paragraph outside
        // the article is left out.
        assertEquals("First part of the story.\n\nSecond part.", text(R.id.main_text));
    }

    @Test
    public void aPageWithoutContentShowsTheFallback() {
        // An empty page gives text starting with Oops! and hides the title and the separator.
        StaticVariables.readabilityHTML = "";
        activity = Robolectric.setupActivity(ReadingActivity.class);
        assertTrue(text(R.id.main_text).startsWith("Oops!"));
        assertEquals(View.GONE, activity.findViewById(R.id.article_title).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.separator_bar).getVisibility());
    }

    @Test
    public void themeTogglesAndIsStored() {
        activity = Robolectric.setupActivity(ReadingActivity.class);
        activity.findViewById(R.id.theme_btn).performClick();
        // From the starting theme, one click stores NIGHT and paints base_framelayout black.
        assertEquals(ReadingActivity.ReadingTheme.NIGHT, settings().getInt(SharedPrefKeys.READABILITY_THEME.toString(), -1));
        assertEquals(activity.getResources().getColor(R.color.black),
                ((ColorDrawable) activity.findViewById(R.id.base_framelayout).getBackground()).getColor());

        activity = Robolectric.setupActivity(ReadingActivity.class);
        // A new activity reads the stored NIGHT and shows the inverse back icon; a second click
        // then stores DAY.
        assertEquals(R.drawable.inverse_back_icon,
                shadowOf(((android.widget.ImageView) activity.findViewById(R.id.icon_back)).getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.theme_btn).performClick();
        assertEquals(ReadingActivity.ReadingTheme.DAY, settings().getInt(SharedPrefKeys.READABILITY_THEME.toString(), -1));
    }

    @Test
    public void fontSizeStepsWithinItsBoundsAndIsStored() {
        activity = Robolectric.setupActivity(ReadingActivity.class);
        for (int i = 0; i < 12; i++) {
            activity.findViewById(R.id.increase_font_btn).performClick();
        }
        // Twelve steps up stop the body at 48 sp, and the title is stored at 66 sp alongside it.
        assertEquals(48, bodySp(), 0.01);
        assertEquals(48, settings().getFloat(SharedPrefKeys.READABILITY_BODY_FONT_SIZE_IN_SP.toString(), 0), 0.01);
        assertEquals(66, settings().getFloat(SharedPrefKeys.READABILITY_TITLE_FONT_SIZE_IN_SP.toString(), 0), 0.01);

        activity = Robolectric.setupActivity(ReadingActivity.class);
        // The next start reads back the stored size, and fourteen steps down stop the body at 12
        // sp.
        assertEquals(48, bodySp(), 0.01);
        for (int i = 0; i < 14; i++) {
            activity.findViewById(R.id.decrease_font_btn).performClick();
        }
        assertEquals(12, bodySp(), 0.01);
    }

    @Test
    public void shareSendsTheUrl() {
        activity = Robolectric.setupActivity(ReadingActivity.class);
        activity.findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share click starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent, with
        // the URL as EXTRA_TEXT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://example.com/story", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void swipeUpHidesTheBarAndSwipeDownShowsIt() {
        activity = Robolectric.setupActivity(ReadingActivity.class);
        View scrollView = activity.findViewById(R.id.scrollview);
        View bar = activity.findViewById(R.id.action_bar);
        touch(scrollView, MotionEvent.ACTION_DOWN, 100, 300);
        // Down at y 300 and up at y 100 make a 200-pixel upward swipe. The idle lets the hide
        // finish before the bar is checked for GONE.
        touch(scrollView, MotionEvent.ACTION_UP, 100, 100);
        idle(1000);
        assertEquals(View.GONE, bar.getVisibility());
        touch(scrollView, MotionEvent.ACTION_DOWN, 100, 100);
        // The opposite swipe, from 100 to 300, shows the bar again.
        touch(scrollView, MotionEvent.ACTION_UP, 100, 300);
        idle(1000);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }
}
