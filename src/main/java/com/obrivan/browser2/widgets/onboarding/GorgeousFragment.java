/*
 * Final onboarding page whose button marks onboarding as finished and opens the browser. On a
 * click it commits a true flag to the private "settings" preferences, starts the browser activity
 * in a fresh task, and finishes the activity hosting this page. Setup runs from onViewCreated
 * because the button is looked up through getView().
 */
package com.obrivan.browser2.widgets.onboarding;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obrivan.browser2.R;
import com.obrivan.browser2.activities.BrowserActivity;
import com.obrivan.browser2.utilities.SharedPrefKeys;

public class GorgeousFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        return inflater.inflate(R.layout.gorgeous_javelin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initFragment();
    }

    private void initFragment() {

        initButton();
    }

    private void initButton() {
        // Preferences and editor are final locals so the anonymous listener below can capture and
        // use them after initButton returns.
        final SharedPreferences settings =
                getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = settings.edit();
        ImageView btn = (ImageView) getView().findViewById(R.id.see_for_yourself_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edit.putBoolean(SharedPrefKeys.IS_JAVELIN_ONBOARDED.toString(), true);
                // Committed before the browser starts so the flag is already stored when the new
                // activity runs.
                edit.commit();
                Intent openBrowserIntent = new Intent(getActivity(), BrowserActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity of the current task, so
                // pressing back in the browser cannot return to onboarding.
                openBrowserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(openBrowserIntent);
                // Also ends the host activity explicitly, which matters if it was not cleared with
                // the old task.
                getActivity().finish();
            }
        });
    }

}
