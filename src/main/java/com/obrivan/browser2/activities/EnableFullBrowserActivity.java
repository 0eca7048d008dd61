/*
 * Promotes the full browser. Two buttons share one listener that opens the fixed JAVELIN_URL from
 * FinalVariables with a view intent, and a text link only finishes the activity. The views are
 * wired in initActivity after the layout is set. Pausing saves false under the left-app key, and
 * start and stop are sent to the analytics tracker.
 */
package com.obrivan.browser2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.obrivan.browser2.R;
import com.obrivan.browser2.utilities.FinalVariables;
import com.obrivan.browser2.utilities.SharedPrefKeys;

public class EnableFullBrowserActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enable_full_browser);
		initActivity();
	}

	private void initActivity() {
		initBackBtn();
		initNotifyBtn();
	}

	private void initNotifyBtn() {
		ImageView startFreeTrialBtn = (ImageView) findViewById(R.id.start_free_trial_btn);
		ImageView startFreeTrialBtn2 = (ImageView) findViewById(R.id.start_free_trial_btn2);
		// Shared by both trial buttons so they behave the same; the intent is rebuilt from the
		// constant on every tap.
		View.OnClickListener buttonOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = FinalVariables.JAVELIN_URL;
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		};
		startFreeTrialBtn.setOnClickListener(buttonOnClickListener);
		startFreeTrialBtn2.setOnClickListener(buttonOnClickListener);
	}

	private void initBackBtn() {
		TextView goBackTextView = (TextView) findViewById(R.id.go_back_textview);
		goBackTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	/**
	 * Saves the flag with a synchronous commit before passing the pause to the superclass.
	 */
	@Override
	public void onPause() {
		SharedPreferences.Editor edit = getSharedPreferences("settings", MODE_PRIVATE)
				.edit();
		edit.putBoolean(SharedPrefKeys.HAS_LEFT_APP.toString(), false);
		edit.commit();
		super.onPause();
	}
}
