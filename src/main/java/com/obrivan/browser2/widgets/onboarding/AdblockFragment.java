/*
 * Onboarding page that lets the user switch on ad blocking by writing a true flag into the private
 * "settings" preferences. The host activity kept in onAttach supplies those preferences once the
 * view exists, after which the button listener is wired and the page is drawn to match the stored
 * flag. Clicking commits the flag and redraws, so the button and its caption give way to a tick
 * and a confirmation text. The fragment only ever sets the flag to true; nothing here turns it
 * off.
 */
package com.obrivan.browser2.widgets.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrivan.browser2.R;
import com.obrivan.browser2.utilities.SharedPrefKeys;

public class AdblockFragment extends Fragment {
    /**
     * Host activity stored by onAttach; updateAdblockStatus and initButton do nothing while it is
     * null.
     */
    Activity activity;
    private SharedPreferences settings;
    /**
     * Editor kept as a field so the click listener can write through it after initFragment has
     * returned.
     */
    private SharedPreferences.Editor edit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.adblock, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup waits until here because it looks widgets up through getView(), which is only
        // non-null once onCreateView has returned the layout.
        initFragment();
    }

    private void initFragment() {
        // This relies on onAttach having stored the activity first.
        settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        edit = settings.edit();
        // The listener is wired before the first redraw; both steps read the views already
        // inflated.
        initButton();
        updateAdblockStatus();
    }

    private void updateAdblockStatus() {
        if (activity != null) {
            ImageView btn = (ImageView) getView().findViewById(R.id.turn_on_adblock_btn);
            TextView builtInAdBlocker = (TextView) getView().findViewById(R.id.has_built_in_adblocker);
            ImageView whiteTick = (ImageView) getView().findViewById(R.id.white_tick);
            TextView adblockEnabled = (TextView) getView().findViewById(R.id.adblock_enabled);

            // A missing key counts as disabled, so on a first run the turn-on button and its
            // caption are shown.
            boolean isAdblockEnabled =
                    settings.getBoolean(SharedPrefKeys.ADBLOCK_ENABLED.toString(),
                            false);
            // The two pairs of views are always opposite: either the button and caption or the
            // tick and confirmation text are visible, never both.
            if (isAdblockEnabled) {
                btn.setVisibility(View.GONE);
                builtInAdBlocker.setVisibility(View.GONE);
                whiteTick.setVisibility(View.VISIBLE);
                adblockEnabled.setVisibility(View.VISIBLE);
            } else {
                btn.setVisibility(View.VISIBLE);
                builtInAdBlocker.setVisibility(View.VISIBLE);
                whiteTick.setVisibility(View.GONE);
                adblockEnabled.setVisibility(View.GONE);
            }
        }
    }

    private void initButton() {
        if (activity != null) {
            ImageView btn = (ImageView) getView().findViewById(R.id.turn_on_adblock_btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    edit.putBoolean(SharedPrefKeys.ADBLOCK_ENABLED.toString(), true);
                    // commit writes synchronously, so the value reread by updateAdblockStatus on
                    // the next line is already the stored true.
                    edit.commit();
                    updateAdblockStatus();
                }
            });
        }
    }
}
