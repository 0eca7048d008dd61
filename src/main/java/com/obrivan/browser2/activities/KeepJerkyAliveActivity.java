/*
 * Runs the screen for buying and registering the spirit mode subscription. Each resume builds an
 * IabHelper, and the price text is filled in once its setup succeeds. Either trial button first
 * checks the stored registered flag, then asks the server about the user's emails, and only then
 * starts a Play purchase. A finished purchase is saved as JSON in the "settings" preferences and
 * sent to the server by registerSubscription. The progress and confirmation dialogs are shared by
 * all these callbacks, and the flags they write decide what later clicks do.
 */
package com.obrivan.browser2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.obrivan.browser2.R;
import com.obrivan.browser2.utilities.SharedPrefKeys;
import com.obrivan.browser2.utilities.Utils;
import com.obrivan.browser2.utilities.billing.IabHelper;
import com.obrivan.browser2.utilities.billing.IabResult;
import com.obrivan.browser2.utilities.billing.Purchase;
import com.obrivan.browser2.utilities.gom.GomRest;
import com.obrivan.browser2.utilities.gom.GomUtil;
import com.obrivan.browser2.utilities.rest.RestResultReceiver;

import java.util.List;
import java.util.Locale;

/**
 * Lets the user subscribe to spirit mode.
 */
public class KeepJerkyAliveActivity extends Activity {
    /**
     * Billing helper. It is built fresh in every onResume and disposed in onDestroy, so it is null
     * only after destruction.
     */
    IabHelper iabHelper;

    /**
     * Non-cancelable spinner shown around server and purchase work. Only the server callbacks
     * dismiss it.
     */
    ProgressDialog dialog;
    /**
     * Shown after the server confirms or registers a subscription. Its button closes the activity.
     */
    AlertDialog subscriptionConfirmedDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keep_jerky_alive);

        initActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check is needed because onDestroy can run without a helper ever having been built.
        if (iabHelper != null) {
            iabHelper.dispose();
        }
        iabHelper = null;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("jerky", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The purchase flow's result comes back here with request code 1002. The helper consumes
        // it and then calls the OnIabPurchaseFinishedListener from upgrade.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("jerky", "onActivityResult handled by IABUtil.");
        }
    }

    private void initActivity() {
        // Dialogs are built first because the button listeners and later callbacks show them
        // without null checks.
        initDialogs();
        initBackBtn();
        initTrialBtn();
        Log.d("jerky", "keep jerky alive activity init");

    }

    @Override
    public void onResume() {
        // Runs before super.onResume on every resume, so the price text is refreshed each time the
        // screen returns.
        initIabHelper();
        super.onResume();

    }

    /**
     * Sets up the iabHelper and shows the price once setup is done.
     */
    private void initIabHelper() {
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        iabHelper = new IabHelper(this, base64EncodedPublicKey);
        // Setup runs asynchronously. If it fails, only a log line is written and the price view
        // keeps its layout text.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("jerky", "Problem setting up In-app Billing: " + result);
                } else {
                    Log.d("jerky", "Done setting up IAB");
                    initPrice();
                }
            }
        });

    }

    /**
     * Shows the price of the spirit mode subscription.
     */
    private void initPrice() {
        // Price depends on whether the SIM country or the locale country is singapore.
        useUglyTelephonyPriceHack();
    }

    /**
     * Picks the shown price from the SIM country, falling back to the default locale's country.
     * For example, SIM "SG" lowercases to "sg" and gives $0.99. SIM "us" with locale "SG" also
     * gives $0.99, and "us" with locale "US" gives $1.99.
     */
    private void useUglyTelephonyPriceHack() {
        TextView priceTextView = (TextView) findViewById(R.id.for_just_199);
        TelephonyManager teleMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (teleMgr != null) {
            String countryISOCode = teleMgr.getSimCountryIso();
            // A match returns at once, so the locale is never consulted when the SIM country is
            // Singapore.
            if (countryISOCode.toLowerCase().equals("sg")) {
                priceTextView.setText("for just $0.99 / month");
                return;
            }
        }
        // The fallback is reached when no TelephonyManager exists or when the SIM country is not
        // "sg".
        String countryCodeLocale = Locale.getDefault().getCountry();
        Log.d("jerky", countryCodeLocale);
        if (countryCodeLocale.toLowerCase().equals("sg")) {
            priceTextView.setText("for just $0.99 / month");
        } else {
            priceTextView.setText("for just $1.99 / month");
        }
    }

    private void initBackBtn() {
        TextView goBackTextView = (TextView) findViewById(R.id.go_back_textview);
        goBackTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the activity is the whole back action, and nothing is saved.
                finish();
            }
        });
    }

    private void initTrialBtn() {
        // Mode 0 is MODE_PRIVATE. The same "settings" file is read by registerSubscription and
        // written in onPause.
        final SharedPreferences settings = getSharedPreferences("settings", 0);
        final SharedPreferences.Editor edit = settings.edit();
        ImageView startFreeTrialBtn = (ImageView) findViewById(R.id.start_free_trial_btn);
        ImageView startFreeTrialBtn2 = (ImageView) findViewById(R.id.start_free_trial_btn2);

        View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the registered flag, with false when absent. When it is true, the click
                // goes straight to registerSubscription and skips both the email check and the
                // purchase.
                Boolean isPurchaseUnsent = settings.getBoolean(SharedPrefKeys.IS_PURCHASE_REGISTERED.toString(),
                        false);
                Log.d("jerky", "Is subscription unsent: " + isPurchaseUnsent.toString());

                dialog.show();
                // The spinner appears before either branch, and each server callback cancels it.
                if (isPurchaseUnsent) {
                    // register the finished purchase to jerky server
                    registerSubscription();
                } else {
                    // check for subscription for the email
                    final String gomIp = GomUtil.getGomServerHostIp(KeepJerkyAliveActivity.this);
                    // All of the device's emails are sent, so a subscription linked to any of them
                    // is found.
                    List emailLis = Utils.getEmailLis(KeepJerkyAliveActivity.this);
                    GomRest.checkAndSaveSubscription(KeepJerkyAliveActivity.this, gomIp, emailLis, new RestResultReceiver() {
                        @Override
                        public void onError(Exception e) {
                            Utils.showToast(KeepJerkyAliveActivity.this, getString(R.string.unable_to_reach_server),
                                    Toast.LENGTH_LONG);
                            dialog.cancel();
                        }

                        @Override
                        public void onResultReceived(Object result) {
                            dialog.cancel();
                            Boolean isJerkyAliveBool = (Boolean) result;

                            // True means the server already knows a subscription for these emails.
                            // Both flags are then stored and the confirmation shown, with no
                            // purchase made. False falls through to upgrade, which starts a new
                            // purchase.
                            if (isJerkyAliveBool) {
                                // email is already linked to a subscription
                                edit.putBoolean(SharedPrefKeys.IS_PURCHASE_REGISTERED.toString(), true);
                                edit.putBoolean(SharedPrefKeys.IS_SPIRIT_MODE_ACTIVE.toString(), true);
                                edit.commit();
                                subscriptionConfirmedDialog.show();
                            }else {
                                // maybe it's a new purchase.
                                upgrade();
                            }
                        }

                        @Override
                        public void preResultReceived(Object isJerkyAliveBool) {
                            // Early results are sent down the same path as final ones, so either
                            // route gives identical handling.
                            onResultReceived(isJerkyAliveBool);
                        }
                    });
                }
            }

        };

        // Both trial images share one listener, so they behave the same way.
        startFreeTrialBtn.setOnClickListener(buttonOnClickListener);
        startFreeTrialBtn2.setOnClickListener(buttonOnClickListener);
    }

    /**
     * Launches the google play window that lets us buy or subscribe.
     */
    private void upgrade() {
        // This product id is what the Play subscription flow is launched with.
        final String ITEM_SKU = "com.obrivan.browser2.enable_spirit_mode";
        Log.d("jerky", "upgrading: " + ITEM_SKU);

        final SharedPreferences settings = getSharedPreferences("settings", 0);
        final SharedPreferences.Editor edit = settings.edit();
        // Clears the helper's in-progress async marker before starting another operation on the
        // same helper.
        iabHelper.flagEndAsync();
        iabHelper.launchSubscriptionPurchaseFlow(this, ITEM_SKU, 1002,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase purchaseObj) {
                        Log.d("jerky", "Purchase completed! Result: " + result.getMessage());
                        // A null Purchase is treated as a failure even when the result reports
                        // success. Only a toast is shown, and no flags change.
                        if (result.isFailure() || purchaseObj == null) {
                            Utils.showToast(KeepJerkyAliveActivity.this, getString(R.string.unable_to_complete_purchase), Toast.LENGTH_LONG);
                        } else {
                            dialog.show();
                            consumePurchase(purchaseObj);
                            Log.d("jerky", "Purchase json: " + purchaseObj.getOriginalJson());
                            // The JSON must be committed before registerSubscription runs, because
                            // that method reads it back from preferences and does not take it as
                            // an argument.
                            edit.putString(SharedPrefKeys.PURCHASE_JSON.toString(), purchaseObj.getOriginalJson());
                            edit.commit();

                            // register the finished purchase to jerky server
                            registerSubscription();
                        }
                    }
                });
    }

    /**
     * Consumes the given purchase.
     *
     * @param purchaseObj items successfully purchased by the user
     */
    private void consumePurchase(Purchase purchaseObj) {
        iabHelper.flagEndAsync();

        // Completion is only logged, so the outcome of consumption never affects the stored flags.
        iabHelper.consumeAsync(purchaseObj, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                Log.v("jerky", "Purchase consumption finished");
            }
        });
    }


    /**
     * Registers the purchase with the server.
     */
    private void registerSubscription() {
        final SharedPreferences settings = getSharedPreferences("settings", 0);
        final SharedPreferences.Editor edit = settings.edit();
        String gomIp = GomUtil.getGomServerHostIp(this);
        List emailLis = Utils.getEmailLis(this);
        // Null when no purchase JSON was ever saved, as on the trial-button path for an earlier
        // purchase.
        String purchaseJson = settings.getString(SharedPrefKeys.PURCHASE_JSON.toString(), null);

        GomRest.registerNewSubscription(this, gomIp, emailLis, purchaseJson, new RestResultReceiver() {
            @Override
            public void onError(Exception e) {
                Log.d("jerky", "Unable to reach server on subscription registration.");
                dialog.cancel();
                // marks the purchase as not registered so it is sent again.
                Utils.showToast(KeepJerkyAliveActivity.this, getString(R.string.unable_to_reach_server), Toast.LENGTH_LONG);
                // Writing false means the next trial click goes through the email check instead of
                // resending directly.
                edit.putBoolean(SharedPrefKeys.IS_PURCHASE_REGISTERED.toString(), false);
                edit.commit();
            }

            @Override
            public void onResultReceived(Object result) {
                // Success sets both spirit mode and registered to true. The confirmation's button
                // then finishes the activity.
                dialog.cancel();
                // no errors found. set the purchase to registered.
                edit.putBoolean(SharedPrefKeys.IS_SPIRIT_MODE_ACTIVE.toString(), true);
                edit.putBoolean(SharedPrefKeys.IS_PURCHASE_REGISTERED.toString(), true);
                edit.commit();
                subscriptionConfirmedDialog.show();
            }

            @Override
            public void preResultReceived(Object json_obj) {
                // Routes early results to onResultReceived, just as in the email check.
                onResultReceived(json_obj);
            }
        });

    }

    private void initDialogs() {
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.loading));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back presses can't dismiss the spinner, so it stays until a callback cancels it.
        dialog.setCancelable(false);


        // subscription confirmed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Only the message differs between the two variants, and the title is the same.
        if (Utils.isJavelin(this)) {
            builder.setTitle(getString(R.string.spirit_mode_enabled))
                    .setMessage(getString(R.string.spirit_enabled_message_for_javelin));
        } else {
            builder.setTitle(getString(R.string.spirit_mode_enabled))
                    .setMessage(getString(R.string.spirit_enabled_message));
        }
        builder.setPositiveButton(getString(R.string.got_it), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The dialog parameter shadows the progress dialog field. Finishing returns the
                // user to the previous screen.
                finish();
            }
        });
        subscriptionConfirmedDialog = builder.create();

    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Analytics stop and start are paired with onStart, so each visible period is tracked.
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onPause() {
        // reset has left app
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        // Every pause writes false here, whatever was stored before.
        edit.putBoolean(SharedPrefKeys.HAS_LEFT_APP.toString(), false);
        edit.commit();
        super.onPause();
    }

}
