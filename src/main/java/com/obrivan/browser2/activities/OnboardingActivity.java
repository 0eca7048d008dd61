/*
 * Sets the onboarding layout and fills its pager from an adapter. BrowserActivity sends the user
 * here until onboarding is recorded as done.
 */
package com.obrivan.browser2.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.obrivan.browser2.R;
import com.obrivan.browser2.widgets.onboarding.AdblockFragment;
import com.obrivan.browser2.widgets.onboarding.GorgeousFragment;

/**
 * First start: a pager with the adblock page, then the page that opens the browser.
 */
public class OnboardingActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.javelin_onboarding);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// getCount limits positions to 0 and 1, so any position other than 0 means the
				// second page.
				return position == 0 ? new AdblockFragment() : new GorgeousFragment();
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
	}
}
