/*
 * Shows the credits screen and turns each pictured link into a button that opens its external page
 * in whatever app handles a view intent. onCreate sets the layout before initLayout because the
 * view lookups need it. Every pause stores false under the left-app preference key, and each start
 * and stop is reported to the analytics tracker.
 */
package com.obrivan.browser2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.obrivan.browser2.R;
import com.obrivan.browser2.utilities.SharedPrefKeys;

public class CreditsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credits);
		initLayout();
	}

	/**
	 * All six image views must exist in the credits layout, since findViewById returns null for a
	 * missing id and setting a listener on it would fail; each click builds a fresh ACTION_VIEW
	 * intent from a fixed address.
	 */
	private void initLayout() {
		ImageView apache2Link = (ImageView) findViewById(R.id.apache20_link);
		ImageView easyListLink = (ImageView) findViewById(R.id.easylist_link);
		ImageView unsplashLink = (ImageView) findViewById(R.id.unsplash_link);
		ImageView lightningLink = (ImageView) findViewById(R.id.lightning_link);
		ImageView flatIconLink = (ImageView) findViewById(R.id.flaticon_link);
		ImageView snacktoryLink = (ImageView) findViewById(R.id.snacktory_link);
		flatIconLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CreditsActivity.this
						.startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("http://flaticon.com")));
			}
		});
		snacktoryLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CreditsActivity.this
						.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://github.com/karussell/snacktory")));
			}
		});
		apache2Link.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CreditsActivity.this.startActivity(new Intent(
						Intent.ACTION_VIEW, Uri
								.parse("http://www.apache.org/licenses/LICENSE-2.0.html")));
			}
		});
		easyListLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CreditsActivity.this.startActivity(new Intent(
						Intent.ACTION_VIEW, Uri
								.parse("https://easylist.adblockplus.org/en/about")));
			}
		});
		unsplashLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CreditsActivity.this.startActivity(new Intent(
						Intent.ACTION_VIEW, Uri.parse("http://unsplash.com")));
			}
		});
		lightningLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CreditsActivity.this
						.startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("https://github.com/anthonycr/Lightning-Browser")));
			}
		});
	}

	/**
	 * The flag is saved with commit(), which writes synchronously, before super.onPause, so the
	 * value is stored by the time the pause completes.
	 */
	@Override
	public void onPause(){
		SharedPreferences.Editor edit = getSharedPreferences("settings", MODE_PRIVATE)
				.edit();
		edit.putBoolean(SharedPrefKeys.HAS_LEFT_APP.toString(), false);
		edit.commit();
		super.onPause();
	}
	/**
	 * Paired with the activityStart call in onStart so the tracker sees the span during which this
	 * screen is visible.
	 */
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
