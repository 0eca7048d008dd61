/*
 * Sells the Pro upgrade through in-app billing. Tapping one of three buttons first syncs the
 * account with a server through JavelinPro.sync. Account type 30 closes the screen, a first-time
 * failed-gift case shows an explanation once, and otherwise, or if the sync errors, the purchase
 * flow starts for that button's SKU. A successful purchase is consumed, saved locally as type 30
 * with its JSON, reported to the server, and the screen then finishes. The billing result returns
 * through onActivityResult, which passes it to the helper.
 */
package com.obrivan.browser2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.obrivan.browser2.R;
import com.obrivan.browser2.utilities.AccountType;
import com.obrivan.browser2.utilities.SharedPrefKeys;
import com.obrivan.browser2.utilities.Utils;
import com.obrivan.browser2.utilities.billing.IabHelper;
import com.obrivan.browser2.utilities.billing.IabResult;
import com.obrivan.browser2.utilities.billing.Purchase;
import com.obrivan.browser2.utilities.gom.GomUtil;
import com.obrivan.browser2.utilities.javelinpro.JavelinPro;
import com.obrivan.browser2.utilities.rest.RestResultReceiver;

import java.util.List;

public class GoJavelinProActivity extends Activity {
	private IabHelper iabHelper;
	private ProgressDialog loadingDialog;
	/**
	 * Raw list returned by Utils.getEmailLis for the application context and passed unchanged to
	 * both server calls.
	 */
	private List emailLis;
	private SharedPreferences settings;
	/**
	 * Single editor over the "settings" preferences, shared by the purchase callbacks and onPause;
	 * initVars is the only place it is assigned, and onCreate runs initVars.
	 */
	private SharedPreferences.Editor edit;
	private AlertDialog failedGiftDialog;
	/**
	 * Server host from GomUtil, read once at startup and used for both the sync and the purchase
	 * report.
	 */
	private String gomHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.go_pro);
		initActivity();
	}

	/**
	 * initVars runs after the buttons are wired, which works because the listeners read settings,
	 * emails and host only when tapped.
	 */
	private void initActivity() {
		initDialog();
		initIabHelper();
		initPaymentButtons();
		initVars();
	}

	private void initVars() {
		settings = getSharedPreferences("settings", 0);
		edit = settings.edit();
		emailLis = Utils.getEmailLis(getApplicationContext());
		gomHost = GomUtil.getGomServerHostIp(this);
	}

	private void initDialog() {
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the spinner stays up until a server callback cancels it.
		loadingDialog.setCancelable(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.alr_claimed)).setMessage(
				getString(R.string.give_it_a_shot));
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				// User clicked OK button
			}
		});
		failedGiftDialog = builder.create();
	}

	private void initIabHelper() {
		iabHelper = new IabHelper(
				this,
				"YOUR_BASE64_PUBLIC_KEY");
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// A failed setup is ignored here.
				}
			}
		});
	}

	private void initPaymentButtons() {
		ImageView goProBtn = (ImageView) findViewById(R.id.go_pro_btn);
		goProBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAccountType("com.obrivan.browser2.javelin_pro");
			}
		});
		ImageView goPro799Btn = (ImageView) findViewById(R.id.go_pro_799_btn);
		goPro799Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAccountType("com.obrivan.browser2.javelin_pro_799");
			}
		});
		ImageView goPro999Btn = (ImageView) findViewById(R.id.go_pro_999_btn);
		goPro999Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAccountType("com.obrivan.browser2.javelin_pro_999");
			}
		});
	}

	private void checkAccountType(final String sku) {
		loadingDialog.show();
		JavelinPro.sync(this, gomHost, emailLis, new RestResultReceiver() {

			@Override
			public void preResultReceived(Object json_obj) {

			}

			@Override
			public void onResultReceived(Object result) {
				// The spinner is cancelled before any branch, so neither the gift dialog nor the
				// billing screen appears beneath it.
				loadingDialog.cancel();
				// 30 is the Javelin Pro account type
				if (AccountType.get(GoJavelinProActivity.this) == 30) {
					finish();
				} else {
					boolean isFailedGift = settings.getBoolean(
							SharedPrefKeys.BEEN_GIFTED.toString(), false);
					boolean hasShownFailedGiftTooltip = settings.getBoolean(
							SharedPrefKeys.HAS_SHOWN_FAILED_GIFT_TOOLTIP
									.toString(), false);
					// Example: gifted true with the tooltip not yet shown brings up the
					// explanation and stores the flag, so the next tap goes straight to
					// makePurchase.
					if (!hasShownFailedGiftTooltip && isFailedGift) {
						failedGiftDialog.show();
						edit.putBoolean(
								SharedPrefKeys.HAS_SHOWN_FAILED_GIFT_TOOLTIP
										.toString(), true);
						edit.commit();
					} else {
						makePurchase(sku);
					}
				}
			}

			@Override
			public void onError(Exception ex) {
				loadingDialog.cancel();
				// A failed sync does not block buying; the purchase flow starts anyway.
				makePurchase(sku);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (iabHelper != null) {
			iabHelper.dispose();
		}
		iabHelper = null;
	}

	private void consumePurchase(Purchase purchaseObj) {
		iabHelper.flagEndAsync();
		iabHelper.consumeAsync(purchaseObj,
				new IabHelper.OnConsumeFinishedListener() {

					@Override
					public void onConsumeFinished(Purchase purchase,
							IabResult result) {
						Log.v("jerky", "Purchase consumption finished");
					}
				});
	}

	public void makePurchase(String sku) {
		iabHelper.flagEndAsync();
		Log.d("jerky", "launching purchase");
		// 1003 is the request code for the billing screen; its result comes back through
		// onActivityResult, which passes it to iabHelper.handleActivityResult.
		iabHelper.launchPurchaseFlow(this, sku, 1003,
				new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(IabResult result,
							Purchase purchaseObj) {
						Log.d("jerky", "purchase finished");
						Log.d("jerky", "Purchase completed! Result: "
								+ result.getMessage());
						if (!result.isSuccess() || purchaseObj == null) {
							Utils.showToast(
									GoJavelinProActivity.this,
									getString(R.string.unable_to_complete_purchase),
									Toast.LENGTH_LONG);
						} else {
							// The purchase is consumed right after success, and account type 30
							// and the purchase JSON are committed before the server report, so the
							// upgrade is recorded locally even if that report fails.
							consumePurchase(purchaseObj);
							edit.putInt(SharedPrefKeys.ACCOUNT_TYPE.toString(),
									30);
							if (purchaseObj != null) {
								edit.putString(
										SharedPrefKeys.JAVELIN_PRO_PURCHASE_JSON
												.toString(),
										purchaseObj.getOriginalJson());
							} else {
								edit.putString(
										SharedPrefKeys.JAVELIN_PRO_PURCHASE_JSON
												.toString(), "");
							}
							edit.commit();
							loadingDialog.show();
							// The JSON sent is read back from the preference just committed, and
							// both callbacks finish the activity, so the screen closes whether the
							// report succeeds or not.
							JavelinPro.sendPurchaseInfo(GoJavelinProActivity.this,
									gomHost, emailLis, settings.getString(
											SharedPrefKeys.JAVELIN_PRO_PURCHASE_JSON
													.toString(), ""),
									new RestResultReceiver() {

										@Override
										public void preResultReceived(
												Object json_obj) {

										}

										@Override
										public void onResultReceived(
												Object result) {
											loadingDialog.cancel();
											finish();
										}

										@Override
										public void onError(Exception ex) {
											loadingDialog.cancel();
											finish();
										}
									});
						}

					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("jerky", "onActivityResult(" + requestCode + "," + resultCode
				+ "," + data);
		// When the helper reports the result as handled, the method returns early; other results
		// go on to the superclass.
		if (iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			Log.d("jerky", "onActivityResult handled by IABUtil.");
			return;
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPause() {
		// Uses the shared editor from initVars rather than a new one, committing false for the
		// left-app key before the superclass pause.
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
