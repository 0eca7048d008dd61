/*
 * Tests the two passcode keypads. On SetLockscreenActivity six digits are chosen and stored, and
 * LockscreenActivity checks typed digits against the stored code. type enters digits by pressing
 * the key at each digit's index, and shown reads the resource behind the progress blocks and key
 * images. Both screens open BrowserActivity as a new task on success.
 */
package com.obrivan.browser2.activities;

import static com.obrivan.browser2.TestSupport.press;
import static com.obrivan.browser2.TestSupport.settings;
import static com.obrivan.browser2.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.obrivan.browser2.R;
import com.obrivan.browser2.utilities.SharedPrefKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {
    /**
     * Index i is the key for digit i, and type depends on that order.
     */
    private static final int[] SET_KEYS = {R.id.set_passwd_btn_0, R.id.set_passwd_btn_1, R.id.set_passwd_btn_2,
            R.id.set_passwd_btn_3, R.id.set_passwd_btn_4, R.id.set_passwd_btn_5, R.id.set_passwd_btn_6,
            R.id.set_passwd_btn_7, R.id.set_passwd_btn_8, R.id.set_passwd_btn_9};
    /**
     * Uses the same digit order as SET_KEYS. eachKeyShowsItsOwnPressedImage also assumes the key
     * images for digits 0 to 9 have consecutive resource ids.
     */
    private static final int[] LOCK_KEYS = {R.id.lockscreen_set_passwd_btn_0, R.id.lockscreen_set_passwd_btn_1,
            R.id.lockscreen_set_passwd_btn_2, R.id.lockscreen_set_passwd_btn_3, R.id.lockscreen_set_passwd_btn_4,
            R.id.lockscreen_set_passwd_btn_5, R.id.lockscreen_set_passwd_btn_6, R.id.lockscreen_set_passwd_btn_7,
            R.id.lockscreen_set_passwd_btn_8, R.id.lockscreen_set_passwd_btn_9};

    private static void type(Activity activity, int[] keys, String digits) {
        for (char digit : digits.toCharArray()) {
            // digit - '0' turns the character '7' into index 7; any character that is not a digit
            // would fall outside the array.
            press(activity.findViewById(keys[digit - '0']));
        }
    }

    private static int shown(Activity activity, int id) {
        // Returns the resource id that the ImageView's drawable was created from, as the
        // Robolectric shadow records it, for comparison with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void assertOpensBrowserAsNewTask(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        // The flags must match exactly: NEW_TASK together with CLEAR_TASK, so the browser starts
        // on a cleared task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void sixDigitsAreStoredAndFewerArePrompted() {
        SetLockscreenActivity activity = Robolectric.setupActivity(SetLockscreenActivity.class);
        type(activity, SET_KEYS, "12");
        // Back removes the last digit, so "12" leaves "1": block 1 is filled and block 2 is empty.
        press(activity.findViewById(R.id.set_passwd_btn_back));
        assertEquals(R.drawable.set_password_filled_block, shown(activity, R.id.pin_progress_1));
        assertEquals(R.drawable.set_password_empty_block, shown(activity, R.id.pin_progress_2));

        activity.findViewById(R.id.done_setting_passcode_btn).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Pressing done with one digit shows a dialog and stores nothing.
        assertNull(settings().getString(SharedPrefKeys.PASSCODE.toString(), null));

        type(activity, SET_KEYS, "345678");
        activity.findViewById(R.id.done_setting_passcode_btn).performClick();
        // After "1", the keys 3, 4, 5, 6 and 7 make six digits and the 8 is dropped, so 134567 is
        // stored and not 345678.
        assertEquals("134567", settings().getString(SharedPrefKeys.PASSCODE.toString(), null));
        assertOpensBrowserAsNewTask(activity);
    }

    @Test
    public void theRightCodeUnlocksAndSixWrongDigitsToast() {
        settings().edit().putString(SharedPrefKeys.PASSCODE.toString(), "908172")
                .putBoolean(SharedPrefKeys.HAS_LEFT_APP.toString(), true).commit();
        LockscreenActivity activity = Robolectric.setupActivity(LockscreenActivity.class);
        type(activity, LOCK_KEYS, "90817");
        // Five correct digits of 908172 are not judged yet, so no toast appears.
        assertNull(ShadowToast.getLatestToast());
        type(activity, LOCK_KEYS, "3");
        // The sixth digit 3 completes 908173, which is wrong, so a toast appears and no screen
        // starts.
        assertEquals("Incorrect passcode..", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        press(activity.findViewById(R.id.lockscreen_set_passwd_btn_back));
        // Back clears the wrong sixth digit and empties block 6, so typing 2 next makes 908172.
        assertEquals(R.drawable.lockscreen_block_unfilled, shown(activity, R.id.lockscreen_pin_progress_6));
        type(activity, LOCK_KEYS, "2");
        assertOpensBrowserAsNewTask(activity);
        // Unlocking writes HAS_LEFT_APP as false; the default of true in the read makes a missing
        // key fail.
        assertFalse(settings().getBoolean(SharedPrefKeys.HAS_LEFT_APP.toString(), true));
    }

    @Test
    public void eachKeyShowsItsOwnPressedImage() {
        LockscreenActivity activity = Robolectric.setupActivity(LockscreenActivity.class);
        for (int digit = 0; digit <= 9; digit++) {
            // The down event alone switches the key to its pressed image, and the up event
            // restores the normal image.
            touch(activity.findViewById(LOCK_KEYS[digit]), MotionEvent.ACTION_DOWN, 1, 1);
            assertEquals(R.drawable.lockscreen_btn_active_0 + digit, shown(activity, LOCK_KEYS[digit]));
            touch(activity.findViewById(LOCK_KEYS[digit]), MotionEvent.ACTION_UP, 1, 1);
            assertEquals(R.drawable.lockscreen_btn_0 + digit, shown(activity, LOCK_KEYS[digit]));
        }
    }
}
