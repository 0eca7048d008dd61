/*
 * Offers a screen that switches on ad blocking. Either enable button checks the platform level: on
 * Honeycomb or later it saves the adblock-enabled preference and shows a confirmation dialog, and
 * older versions get an unsupported-version dialog instead. Both dialogs are built once in
 * initDialogs and held in fields that the click listener reads only when tapped, so building them
 * after initLayout causes no problem. Every dialog button ends the activity, and the rating button
 * first opens the store listing. Pauses clear the left-app flag, and start and stop are reported
 * to the analytics tracker.
 */
package com.obrivan.browser2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.obrivan.browser2.R;
import com.obrivan.browser2.utilities.FinalVariables;
import com.obrivan.browser2.utilities.SharedPrefKeys;

public class EnableAdblockActivity extends Activity {
	/**
	 * Confirmation shown after the preference is saved; both of its buttons finish the activity.
	 */
	private AlertDialog dialog;
	private AlertDialog apiErrorDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enable_adblock);
		initLayout();
		initDialogs();
	}

	private void initDialogs() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.adblock_enabled)).setMessage(
				getString(R.string.can_browse_adfree));
		builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		builder.setPositiveButton(getString(R.string.rate_app_5stars),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Tries the store app's market scheme first; if no activity handles it,
						// the catch opens the same listing as a web page, and finish runs in both
						// cases.
						Uri uri = Uri.parse("market://details?id="
								+ getPackageName());
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(goToMarket);
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id="
											+ getPackageName())));
						}
						finish();
					}
				});
		dialog = builder.create();
		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
		builder2.setTitle(getString(R.string.unsupported_version)).setMessage(
				getString(R.string.needs_at_least_android_version));
		builder2.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		apiErrorDialog = builder2.create();
	}

	private void initLayout() {
		ImageView enableAdBlockBtn1 = (ImageView) findViewById(R.id.enable_adblock_btn1);
		ImageView enableAdBlockBtn2 = (ImageView) findViewById(R.id.enable_adblock_btn2);
		TextView goBack = (TextView) findViewById(R.id.go_back_textview);
		// One editor is created up front and captured by the shared listener, so repeated taps
		// reuse it, and commit saves it on each tap.
		final SharedPreferences.Editor edit = getSharedPreferences("settings", MODE_PRIVATE).edit();
		View.OnClickListener ocl = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Honeycomb is API level 11, so a device that reports 10 gets the error dialog and
				// nothing is saved.
				if (FinalVariables.API < Build.VERSION_CODES.HONEYCOMB) {
					apiErrorDialog.show();
				} else {
					edit.putBoolean(SharedPrefKeys.ADBLOCK_ENABLED.toString(),
							true);
					edit.commit();
					dialog.show();
				}
			}
		};
		enableAdBlockBtn1.setOnClickListener(ocl);
		enableAdBlockBtn2.setOnClickListener(ocl);

		goBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	public void onPause(){
		SharedPreferences.Editor edit = getSharedPreferences("settings", MODE_PRIVATE)
				.edit();
		edit.putBoolean(SharedPrefKeys.HAS_LEFT_APP.toString(), false);
		edit.commit();
		super.onPause();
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
}
