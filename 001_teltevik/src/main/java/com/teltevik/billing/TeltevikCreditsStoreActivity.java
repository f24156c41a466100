/*
 * Runs a screen where the user buys packs of 100, 250, 500, 1000, 2000 or 3000 credits through
 * Google Play in-app billing, with an IabHelper handling setup, price lookup, purchase and
 * consumption. onCreate wires the six buy buttons, shows the wait dialog and starts helper setup.
 * A successful setup queries the inventory; that listener fills the price fields and consumes any
 * credit purchase still owned. A buy click launches the purchase flow, the purchase listener hands
 * a known credit SKU to consumeAsync, and the consume listener adds the matching amount through
 * TeltevikStoreManager and redraws the balance. Most steps end either by starting the next
 * asynchronous call or by calling setWaitScreen(false) and updateUi.
 */
package com.teltevik.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.billing.utils.IabHelper;
import com.teltevik.billing.utils.IabResult;
import com.teltevik.billing.utils.Inventory;
import com.teltevik.billing.utils.Purchase;
import com.teltevik.billing.utils.SkuDetails;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStoreManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields are the shared state of the listeners. The six price strings are written by the
 * inventory query and read by updateUi and getCreditsSkuToPrice. The four intent values copied in
 * onCreate go into every AnalyticsReporter.reportStoreEvent call. mHelper lives from onCreate
 * until onDestroy disposes it.
 */
public class TeltevikCreditsStoreActivity extends Activity {


    // Debug tag, for logging
    static final String TAG = "TeltevikInAppPurchaseActivity";

    // Request code we use for starting the flow of purchasing credits
    static final int RC_REQUEST = 10001;

    /**
     * Category used by every GoogleAnalyticsReporter.reportEvent call in this class, so all store
     * events fall under one category.
     */
    public static final String CREDITS_PURCHASE_CATEGORY = "Store";

    // Do we currently show this Activity on-screen?
    public static boolean sIsRunning = false;

    // The key to the boolean extra that needs to be passed to the intent that starts this activity, asserting whether it is a result
    // of the user trying to unlocked an icon
    public static final String KEY_GENERATE_BY_TRYIMG_TO_UNLOCK_ICON = "com.teltevik.GENERATED_BY_TRYING_TO_UNLOCK_ICON";
    // The key to the icon id string that needs to be passed to the intent that starts this activity, with which the user is trying
    // to unlock.
    public static final String KEY_ICON_TRYING_TO_UNLOCK = "com.teltevik.ICON_TRYING_TO_UNLOCK";
    // The key to the string id of the source screen (within the source sdk activity) needs to be passed to the intent that starts this activity
    public static final String KEY_SOURCE_SCREEN = "com.teltevik.SOURCE_SCREEN";
    // The key to the string id of this activity instance. Used for analytics.
    public static final String KEY_ID = "com.teltevik.ID";



    // The helper object
    IabHelper mHelper;

    /**
     * setFinishOnTouchOutside needs API level 11 (Honeycomb); the lint warning is suppressed
     * because that call sits behind the runtime version check below.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All of creation sits in one try block; if anything throws, the catch dismisses the wait
        // dialog and redraws the balance and prices so the screen is not left stuck.
        try {
            super.onCreate(savedInstanceState);

            // Below Honeycomb the window flag that lets touches reach windows behind is cleared,
            // so this window takes all touches; newer versions use setFinishOnTouchOutside further
            // down instead.
            if (!Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            }

            setContentView(R.layout.teltevik_credits_store_activity);

            if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
                // Keeps a touch outside the window from finishing the activity; onTouchEvent also
                // swallows ACTION_OUTSIDE.
                setFinishOnTouchOutside(false);
            }


            // Was the store started in the result of trying to unlock an icon ?
            if((null == getIntent()) || (null == getIntent().getExtras()) || (!getIntent().getExtras().containsKey(KEY_GENERATE_BY_TRYIMG_TO_UNLOCK_ICON))) {
                // A missing extra is only logged; getBooleanExtra below then falls back to false,
                // so the visit is treated as not coming from an icon unlock.
                Log.e(true,TAG, "TeltevikCreditsStoreActivity started without indication if it was a result of trying to unlock an icon or not..");
            }
            mStartedFollowingIconUnlock = getIntent().getBooleanExtra(KEY_GENERATE_BY_TRYIMG_TO_UNLOCK_ICON, false);
            // The icon id, source screen and session id stay null when their extras are absent;
            // they are only passed on to analytics.
            mIconTryingToUnlock = getIntent().getStringExtra(KEY_ICON_TRYING_TO_UNLOCK);
            mSource = getIntent().getStringExtra(KEY_SOURCE_SCREEN);
            mStoreSessionId = getIntent().getStringExtra(KEY_ID);
            Log.i(TAG,"Creating TeltevikCreditsStoreActivity " + (mStartedFollowingIconUnlock ? "" : "not ") + "following trying to unlock an icon");
            // Reports the opening with the current balance as the before value, and zero for after
            // and amount.
            AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.openedStore, mStoreSessionId, TeltevikStoreManager.getUserCreditsLeft(), 0, 0,
                    mStartedFollowingIconUnlock, mIconTryingToUnlock, mSource,  null, null);

            final ImageButton closeButton = (ImageButton) findViewById(R.id.teltevik_credits_store_close_store_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onCloseButtonClicked(v);
                }
            });

            // Each buy button passes its SKU from TeltevikConfiguration together with the credit
            // amount it grants; the SKU getter runs at click time, not when the listener is
            // created.
            Button button = (Button) findViewById(R.id.teltevik_credits_store_100_coins_button);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBuyCreditsButtonClicked(v, TeltevikConfiguration.getCreditsSku100(), 100);
                }
            });

            button = (Button) findViewById(R.id.teltevik_credits_store_250_coins_button);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBuyCreditsButtonClicked(v, TeltevikConfiguration.getCreditsSku250(), 250);
                }
            });

            button = (Button) findViewById(R.id.teltevik_credits_store_500_coins_button);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBuyCreditsButtonClicked(v, TeltevikConfiguration.getCreditsSku500(), 500);
                }
            });

            button = (Button) findViewById(R.id.teltevik_credits_store_1000_coins_button);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBuyCreditsButtonClicked(v, TeltevikConfiguration.getCreditsSku1000(), 1000);
                }
            });

            button = (Button) findViewById(R.id.teltevik_credits_store_2000_coins_button);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBuyCreditsButtonClicked(v, TeltevikConfiguration.getCreditsSku2000(), 2000);
                }
            });

            button = (Button) findViewById(R.id.teltevik_credits_store_3000_coins_button);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBuyCreditsButtonClicked(v, TeltevikConfiguration.getCreditsSku3000(), 3000);
                }
            });

            // Until prices are known the buttons show NOT_AVAILABLE, the initial value of the
            // price fields, and the balance is drawn without animation; the wait dialog then
            // covers the screen until setup or the inventory query ends.
            updateUi(false, false);
            setWaitScreen(true);

            String base64EncodedPublicKey = TeltevikConfiguration.getAppPublicKeyForCreditsStore();

            Log.d(TAG, "Creating IAB helper.");
            // Every later query, purchase and consume call goes through mHelper, so it must be
            // built here before setup starts.
            mHelper = new IabHelper(this, base64EncodedPublicKey);

            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(true);

            Log.d(TAG, "Starting setup.");
            // Setup runs asynchronously, and the inventory may only be queried after it succeeds,
            // so the query is started from inside this callback.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    try {
                        Log.d(TAG, "Setup finished.");
                        // A null result is handled before isSuccess is called on it, with the same
                        // recovery as a failed setup.
                        if (null == result) {
                            complain("Problem setting up the store.\n\nPlease try again later.", "Problem setting in app billing. Null result");
                            // oh noes, there was a problem.
                            updateUi(false, false);
                            setWaitScreen(false);
                            return;
                        }

                        if (!result.isSuccess()) {
                            // oh noes, there was a problem.
                            if (result.getResponse() == 3) {
                                // Response code 3 gets a message asking the user to install the
                                // latest Google Play; any other failure shows the result text.
                                // Either way the screen is left with N/A prices and no wait
                                // dialog.
                                complain("In-App Purchase is not setup on your device. \n\nPlease install the latest Google Play version.", "Problem setting up in-app billing: " + result + " Code: " + result.getResponse() + " . Message: " + result.getMessage());
                            } else {
                                complain("Problem setting up In-App Purchase: " + result + "\n\n" + "Please try again later.", "Problem setting up in-app billing: " + result + " Code: " + result.getResponse() + " . Message: " + result.getMessage());
                            }
                            updateUi(false, false);
                            setWaitScreen(false);
                            return;
                        }

                        Log.d(TAG, "Setup successful. Querying inventory.");
                        // Passing false lets the inventory listener show an alert if this first
                        // query fails for lack of a connection.
                        startQueryInventory(false);
                    } catch (Exception ex) {
                        // Any exception here leaves the screen usable, with the balance redrawn
                        // and the prices as they were.
                        Log.e(true, TAG, "Caught an Exception on IabSetupFinished", ex);
                        setWaitScreen(false);
                        updateUi(false, false);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e(true, TAG, "Caught an Exception in onCreate of Credit Store Activity", ex);
            setWaitScreen(false);
            updateUi(false, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // ACTION_OUTSIDE arrives when the user touches outside the window; returning true
            // consumes it so the store stays open, matching setFinishOnTouchOutside(false).
            if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
                // We don't want the user to be able to close the store by pressing outside of it..
                return true;
            }

            return super.onTouchEvent(event);
        } catch (Exception ex) {
            Log.e(true, TAG, "Caught an Exception in onTouchEvent", ex);
            // On an unexpected error the touch is still reported as handled.
            return true;
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Three outcomes. A failure other than response 6 shows an alert and leaves N/A prices.
        // Response 6 schedules another query in 2 seconds. Success records the prices and consumes
        // owned credits. The wait dialog is dismissed at the end, except when a consumption was
        // started; in that case mConsumeFinishedListener dismisses it.
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory, final boolean noNeedToComplainIfThereIsNoConnection) {
            try {

                Log.d(TAG, "Query inventory finished.");

                // is it ok?
                if (result.isFailure() && (result.getResponse() != 6)) {
                    complain("Failed to get prices from Google Play: " + result, "Failed to query inventory: " + result + " Code: "
                            + result.getResponse() + " . Message: " + result.getMessage());
                    updateUi(false, false);
                } else if (result.isFailure() && (result.getResponse() == 6)) {
                    if (!noNeedToComplainIfThereIsNoConnection) {
                        // The retry paths below pass true, so repeated failures do not raise a new
                        // alert every 2 seconds.
                        complain("Failed to get prices from Google Play\n\nPlease make sure there is an internet connection and try again", null);
                    }

                    Log.w(false, TAG, "Failed to query inventory: " + result + " Code: " + result.getResponse() + " . Message: " + result.getMessage()
                            + ". Trying again in 2 seconds");
                    // The no-argument Handler binds to the Looper of the current thread. The retry
                    // runs 2000 ms later, after the wait dialog has been dismissed below, and it
                    // repeats for as long as the response stays 6.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The catch handles the IllegalStateException raised while another
                                // helper operation is in progress. It feeds the same failed result
                                // back into this listener with true, which schedules another
                                // attempt 2 seconds later without an alert.
                                startQueryInventory(true);
                            } catch (IllegalStateException ex) {
                                Log.w(false, TAG, "Cannot start the async operation since there is another one taking place, so start again in 2 secs");
                                onQueryInventoryFinished(result, inventory, true);
                            } catch (Exception ex) {
                                Log.e(true, TAG, "Caught Exception while starting to query inventory after previous failure", ex);
                            }
                        }
                    }, 2 * 1000);
                    // Prices keep their current values while retrying; only the balance is
                    // redrawn.
                    updateUi(false, false);
                } else {

                    // getSkuPrice turns missing details or an empty price into NOT_AVAILABLE, so
                    // every button gets a non-null label.
                    mCreditsPrice100 = getSkuPrice(inventory, TeltevikConfiguration.getCreditsSku100());
                    mCreditsPrice250 = getSkuPrice(inventory, TeltevikConfiguration.getCreditsSku250());
                    mCreditsPrice500 = getSkuPrice(inventory, TeltevikConfiguration.getCreditsSku500());
                    mCreditsPrice1000 = getSkuPrice(inventory, TeltevikConfiguration.getCreditsSku1000());
                    mCreditsPrice2000 = getSkuPrice(inventory, TeltevikConfiguration.getCreditsSku2000());
                    mCreditsPrice3000 = getSkuPrice(inventory, TeltevikConfiguration.getCreditsSku3000());

                    // Using |= rather than || makes every SKU be checked, so each owned credit
                    // purchase gets its own consumeAsync call; the flag ends true if at least one
                    // was started.
                    boolean startedConsumptionFlow = false;
                    startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, TeltevikConfiguration.getCreditsSku100(), 100);
                    startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, TeltevikConfiguration.getCreditsSku250(), 250);
                    startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, TeltevikConfiguration.getCreditsSku500(), 500);
                    startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, TeltevikConfiguration.getCreditsSku1000(), 1000);
                    startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, TeltevikConfiguration.getCreditsSku2000(), 2000);
                    startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, TeltevikConfiguration.getCreditsSku3000(), 3000);

                    // Returning here skips setWaitScreen(false) and the price reveal. The consume
                    // listener ends the wait later and redraws, animating the balance but not the
                    // prices.
                    if (startedConsumptionFlow) {
                        Log.i(TAG, "Started consumption flow(s), so waiting for them to finish before allowing the UI to respond");
                        return;
                    }

                    // A successful query with nothing to consume is the only case that plays the
                    // price reveal animation.
                    updateUi(false, true);

                    Log.d(TAG, "Query inventory was successful.");
                }

                // Reached after a failure or after a success without consumptions; on the
                // response-6 path this also frees the screen while the retry is pending.
                setWaitScreen(false);
                Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            } catch (Exception ex) {
                Log.e(true, TAG, "Caught an Exception in onQueryInventoryFinished", ex);
                setWaitScreen(false);
                updateUi(false, false);
            }
        }

        // Looks the SKU up in the query result; null details or a null or empty price string
        // become NOT_AVAILABLE and are logged as errors.
        private String getSkuPrice(Inventory inventory, String sku) {
            String skuPrice;
            SkuDetails detailedCreditSku = inventory.getSkuDetails(sku);
            if (detailedCreditSku == null) {
                Log.e(true, TAG, "Received null for details of SKU: " + sku);
                skuPrice = NOT_AVAILABLE;
            } else {
                skuPrice = detailedCreditSku.getPrice();
                if (skuPrice == null || Utils.isStringEmpty(skuPrice)) {
                    Log.e(true, TAG, "Received an empty or null price for SKU: " + sku);
                    skuPrice = NOT_AVAILABLE;
                }
            }
            return skuPrice;
        }

        // A purchase still present in the inventory has not been consumed, and in this class
        // credits are added only when a consumption finishes, so consuming it now adds the credits
        // it paid for.
        private boolean startConsumptionFlowIfNecessary(Inventory inventory, String sku, int amount) {

            // If we already have the credits for this package, we have to consume them right now.
            Purchase creditsPurchase = inventory.getPurchase(sku);
            // verifyDeveloperPayload returns true, so any owned purchase of this SKU is consumed.
            if (creditsPurchase != null && verifyDeveloperPayload(creditsPurchase)) {
                Log.d(TAG, "We have credits. Consuming them.");
                GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, CREDITS_PURCHASE_CATEGORY,  "Start Consumption Flow From Inventory Query", sku, amount);
                AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.startConsumptionFlowFromInventoryQuery,  mStoreSessionId, 0, 0, amount, mStartedFollowingIconUnlock, mIconTryingToUnlock, mSource, sku, null);
                mHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
                return true;
            }

            return false;
        }
    };

    // User clicked the Buy Credits buttons
    private void onBuyCreditsButtonClicked(View view, String creditsSku, int creditsAmount) {
        // The wait dialog is shown before the purchase flow starts. It stays up until
        // mPurchaseFinishedListener, or mConsumeFinishedListener after it, dismisses it.
        try {
            Log.d(TAG, "Buy credits button clicked.");
            GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, CREDITS_PURCHASE_CATEGORY, "Start Purchase Credits", creditsSku, creditsAmount);
            AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.startPurchseCredits, mStoreSessionId, 0, 0, creditsAmount, mStartedFollowingIconUnlock, mIconTryingToUnlock, mSource, creditsSku, null);
            setWaitScreen(true);

            // No developer payload is used
            String payload = "";

            Log.d(TAG, "Launching purchase flow for credits.");
            try {
                // The Play result for this flow comes back through onActivityResult, which
                // forwards it to mHelper.
                mHelper.launchPurchaseFlow(this, creditsSku, RC_REQUEST, mPurchaseFinishedListener, payload);
            } catch (IllegalStateException isex) {
                // An IllegalStateException from launching gets the same install-latest-Google-Play
                // message as setup response code 3, and the screen returns to its idle state.
                complain("In App Purchase is not setup on your device. \n\nPlease install the latest Google Play version.", null);
                setWaitScreen(false);
                updateUi(false, false);
            }
        } catch (Exception ex) {
            Log.e(true, TAG, "Caught an Exception in onBuyCreditsButton. SKU: " + creditsSku + " . Amount: " + creditsAmount, ex);
            setWaitScreen(false);
            updateUi(false, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // mHelper sees every result first; only results it reports as not handled reach super.
        try {
            Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

            // Pass on the activity result to the helper for handling
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        } catch (Exception ex) {
            Log.e(true, TAG, "Caught an Exception in onActivityResult", ex);
            setWaitScreen(false);
            updateUi(false, false);
        }
    }

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // On success the consumed SKU is matched case-insensitively against the six configured
        // SKUs and the matching amount is credited. On failure the user is told to reopen the
        // store; reopening reruns the inventory query, which consumes purchases that are still
        // owned.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            try {
                Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                String sku = null;
                if (result.isSuccess()) {
                    sku = purchase.getSku();
                    if (sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku100())) {
                        onFinishConsumingCredits(100);
                    } else if (sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku250())) {
                        onFinishConsumingCredits(250);
                    } else if (sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku500())) {
                        onFinishConsumingCredits(500);
                    } else if (sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku1000())) {
                        onFinishConsumingCredits(1000);
                    } else if (sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku2000())) {
                        onFinishConsumingCredits(2000);
                    } else if (sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku3000())) {
                        onFinishConsumingCredits(3000);
                    } else {
                        Log.e(true, TAG, "Finished consumption of an unknown SKU: " + sku);
                    }
                } else {
                    // The log text calls purchase.getSku(), so this branch expects a non-null
                    // purchase.
                    complain("Could not complete the purchase successfully.\n\nPlease close and reopen the store to try again\n\n" + result,
                            "Error while consuming SKU: " + purchase.getSku() + ". Result code: " + result.getResponse() + " . Result message: "
                                    + result.getMessage());
                }

                // Update UI with the new amount of credits
                // We want to animate this one
                updateUi(true, false);

                // Dismisses the wait dialog left up by the purchase or inventory path that started
                // this consumption; when several consumptions run, the first to finish dismisses
                // it.
                setWaitScreen(false);
                Log.d(TAG, "End consumption flow.");
            } catch (Exception ex) {
                Log.e(true, TAG, "Caught an Exception in onConsumeFinished", ex);
                setWaitScreen(false);
                updateUi(false, false);
            }
        }

        // Reads the balance before adding so analytics gets both values. For example, with 40
        // credits left and an amount of 250, the store event reports 40 before and 290 after, and
        // the GoogleAnalyticsReporter label reads "Credits before raise: 40".
        private void onFinishConsumingCredits(int amount) {
            final int creditsBeforeRaise = TeltevikStoreManager.getUserCreditsLeft();
            // This is the only place in the class that raises the balance, and it runs only after
            // a consumption has succeeded.
            TeltevikStoreManager.addUserCreditsAvailable(amount);
            GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, CREDITS_PURCHASE_CATEGORY, "Finish Consumption Flow", "Credits before raise: " + Integer.toString(creditsBeforeRaise), amount);
            AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.finishedConsumptionFlow, mStoreSessionId, creditsBeforeRaise, creditsBeforeRaise + amount, amount, mStartedFollowingIconUnlock, mIconTryingToUnlock, mSource, null, null);
            Log.i(TAG, "Finished consumption flow of " + amount + " credits");

            // Play a sound!
            try {
                // MediaPlayer.create returns null when the sound cannot be prepared. The player is
                // released in its completion listener, so it lives only until the sound ends.
                MediaPlayer mp = MediaPlayer.create(TeltevikCreditsStoreActivity.this, R.raw.teltevik_bought_credits_sound);
                if (null == mp) {
                    Log.e(true, TAG, "Failed to create media player for the bought credits sound");
                } else {
                    mp.start();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            try {
                                mp.release();
                            } catch (Exception ex) {
                                Log.e(true, TAG, "Caught Exception while completing playing a sound");
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                Log.e(true, TAG, "Caught exception while creating media player for the bought credits sound");
            }
        }

    };

    /**
     * The developer payload is not checked; every purchase is accepted.
     * */
    private boolean verifyDeveloperPayload(Purchase p) {
        // Both callers, the inventory check and the purchase listener, therefore never take their
        // verification-failed branch.
        return true;
    }


    @Override
    protected void onStop() {
        super.onStop();
        // sIsRunning is static, so it reflects the last instance to resume or stop; it turns false
        // in onStop, not in onPause.
        sIsRunning = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        sIsRunning = true;
    }


    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Checks run in order: null result, failure, payload, null purchase, then known SKU. Each
        // early exit dismisses the wait dialog and redraws. Only a known credit SKU leaves the
        // dialog up and hands the purchase to consumeAsync, whose listener adds the credits.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            try {
                Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

                // sku becomes the string "null" when purchase is null, so the log messages can be
                // built before the purchase itself is checked.
                String sku = (purchase == null ? "null" : purchase.getSku());

                if (result == null) {
                    complain("Failed to purchase credits.\n\nPlease try again later.", "Error purchasing credits. Result is null. SKU was: " + sku);
                    setWaitScreen(false);
                    updateUi(false, false);
                    return;
                }

                if (result.isFailure()) {
                    Log.e(true, TAG, "Credits purchase completed with Failure. SKU was: " + sku + ". result code: " + result.getResponse()
                            + " . Result message: " + result.getMessage());

                    // Did the failure occurred because the user cancelled the purchase?
                    if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                        // user cancelled, so do nothing
                    } else {
                        // Any failure other than a user cancel shows the helper's message in an
                        // alert.
                        complain("Failed to purchase credits. Reason is: " + result.getMessage() + "\n\nPlease try again later.", null);
                    }
                    setWaitScreen(false);
                    updateUi(false, false);
                    return;
                }

                // verifyDeveloperPayload ignores its argument, so reaching it with a null purchase
                // does not throw; the null check that follows handles that case.
                if (!verifyDeveloperPayload(purchase)) {
                    complain("Error purchasing credits. Authenticity verification failed.\n\nPlease try again later.",
                            "Credits purchase completed with Failure to verify developer payload. SKU was: " + sku + ". result code: " + result.getResponse()
                                    + " . Result message: " + result.getMessage() + ". Payload was: " + purchase == null ? "null" : purchase.getDeveloperPayload());
                    setWaitScreen(false);
                    updateUi(false, false);
                    return;
                }

                // According to the Billing API v3, purchase cannot be null if the transaction succeeded.
                if (purchase == null) {
                    complain("Error purchasing credits. Reason is: " + result.getMessage() + "\n\nPlease try again later.", "Purchase is null although credits purchase did not completed with Failure. SKU was: " + sku
                            + ". result code: " + result.getResponse() + " . Result message: " + result.getMessage());
                    setWaitScreen(false);
                    updateUi(false, false);
                    return;
                }

                Log.d(TAG, "Purchase successful.");

                // The comparison is case-insensitive against the six configured SKUs. The reports
                // below use getCreditsSkuToPrice, which reads the cached price fields, so the
                // price is NOT_AVAILABLE if the inventory query never succeeded.
                if (sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku100()) || sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku250())
                        || sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku500()) || sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku1000())
                        || sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku2000()) || sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku3000())) {
                    // bought credits, so consume them.
                    Log.d(TAG, "Purchase is credits. Starting credits consumption.");
                    GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Billing, CREDITS_PURCHASE_CATEGORY, "Credits Purchased", getCreditsSkuToPrice(sku), getCreditsSkuToAmount(sku));
                    AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.creditsPurchased, mStoreSessionId, 0, 0, getCreditsSkuToAmount(sku), mStartedFollowingIconUnlock, mIconTryingToUnlock, mSource, sku, getCreditsSkuToPrice(sku));
                    GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, CREDITS_PURCHASE_CATEGORY, "Start Consumption Flow After Purchase", sku, getCreditsSkuToAmount(sku));
                    AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.startConsumptionFlowAfterPurchase, mStoreSessionId, 0, 0, getCreditsSkuToAmount(sku), mStartedFollowingIconUnlock, mIconTryingToUnlock, mSource, sku, getCreditsSkuToPrice(sku));
                    // Returning without dismissing keeps the wait dialog up until
                    // mConsumeFinishedListener finishes.
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    return;
                } else {
                    Log.e(true, TAG, "Finished purchase of an unknown SKU: " + sku);
                    // An unknown SKU is neither consumed nor credited here.
                    setWaitScreen(false);
                    updateUi(false, false);
                }
            } catch (Exception ex) {
                Log.e(true, TAG, "Caught an Exception in onIabPurchaseFinished", ex);
                setWaitScreen(false);
                updateUi(false, false);
            }
        }
    };

    private void onCloseButtonClicked(View view) {
        try {
            // finish() leads to onDestroy, where the helper is disposed.
            finish();
        } catch (Exception ex) {
            Log.e(true, TAG, "Caught Exception while closing Credit Store Activity", ex);
        }
    }

    @Override
    public void onDestroy() {
        // The helper is disposed and cleared so no further billing call uses it; the null check
        // covers an onCreate that failed before the helper was built.
        super.onDestroy();
        try {
                Log.d(TAG, "Destroying helper.");
                if (mHelper != null) {
                    mHelper.dispose();
                }
                mHelper = null;
        } catch (Exception ex) {
            Log.e(true, TAG, "Caught an Exception in onDestroy", ex);
        }
    }

    // updates UI to reflect model
    private void updateUi(final boolean animateCredits, final boolean animatePrices) {

        // We want to animate the change of the credits balance
        if (animateCredits) {
            // false lets each child keep its own interpolator instead of sharing the set's.
            final AnimationSet showAndHideAnimation = new AnimationSet(false);

            // Fade In animation
            final Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            // Both fades last 600 ms and start at offset 0. The balance text is replaced in the
            // fade-out's onAnimationEnd, so the new value appears once 600 ms have passed.
            fadeInAnimation.setDuration(600);
            // No delay before it starts
            fadeInAnimation.setStartOffset(0l);
            fadeInAnimation.setInterpolator(new AccelerateInterpolator());

            // Fade Out animation
            final Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            // All the work we do on this listener is updating ther text as soon
            // as this animation ends
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // The balance is read from TeltevikStoreManager at the moment the fade ends,
                    // so a change made in the meantime is shown as well.
                    try {
                        // Change the texts now
                        ((TextView) findViewById(R.id.teltevik_credits_store_credits_balance)).setText(Integer
                                .toString(TeltevikStoreManager.getUserCreditsLeft()));
                    } catch (Exception ex) {
                        Log.e(true, TAG, "Caught an Exception in onAnimationEnd", ex);
                    }
                }
            });
            fadeOutAnimation.setDuration(600);
            fadeOutAnimation.setStartOffset(0l);
            fadeOutAnimation.setInterpolator(new DecelerateInterpolator());

            // Put aniamtions in a set
            showAndHideAnimation.addAnimation(fadeOutAnimation);
            showAndHideAnimation.addAnimation(fadeInAnimation);
            showAndHideAnimation.setRepeatCount(0);
            // Run the animations
            ((TextView) findViewById(R.id.teltevik_credits_store_credits_balance)).startAnimation(showAndHideAnimation);
        }
        // We don't want to animate the change
        else {
            ((TextView) findViewById(R.id.teltevik_credits_store_credits_balance)).setText(Integer
                    .toString(TeltevikStoreManager.getUserCreditsLeft()));
        }

        ((Button) findViewById(R.id.teltevik_credits_store_100_coins_button)).setText(mCreditsPrice100);
        ((Button) findViewById(R.id.teltevik_credits_store_250_coins_button)).setText(mCreditsPrice250);
        ((Button) findViewById(R.id.teltevik_credits_store_500_coins_button)).setText(mCreditsPrice500);
        ((Button) findViewById(R.id.teltevik_credits_store_1000_coins_button)).setText(mCreditsPrice1000);
        ((Button) findViewById(R.id.teltevik_credits_store_2000_coins_button)).setText(mCreditsPrice2000);
        ((Button) findViewById(R.id.teltevik_credits_store_3000_coins_button)).setText(mCreditsPrice3000);

        // Only when the data has finished loading, show the great reveal animation
        if (animatePrices) {
            // Animate the alpha
            final AlphaAnimation alphaAnimation = new AlphaAnimation(TeltevikPrivateConfig.getInstance().getLockedIconAlpha(), 1.0f);
            // The buttons fade over 1200 ms from the locked-icon alpha in TeltevikPrivateConfig up
            // to fully opaque; a single animation object is shared by all six buttons so they move
            // together.
            alphaAnimation.setDuration(1200);
            alphaAnimation.setStartOffset(0l);
            alphaAnimation.setInterpolator(new AccelerateInterpolator());
            ((Button) findViewById(R.id.teltevik_credits_store_100_coins_button)).startAnimation(alphaAnimation);
            ((Button) findViewById(R.id.teltevik_credits_store_250_coins_button)).startAnimation(alphaAnimation);
            ((Button) findViewById(R.id.teltevik_credits_store_500_coins_button)).startAnimation(alphaAnimation);
            ((Button) findViewById(R.id.teltevik_credits_store_1000_coins_button)).startAnimation(alphaAnimation);
            ((Button) findViewById(R.id.teltevik_credits_store_2000_coins_button)).startAnimation(alphaAnimation);
            ((Button) findViewById(R.id.teltevik_credits_store_3000_coins_button)).startAnimation(alphaAnimation);
        }
    }

    // Enables or disables the "please wait" screen.
    void setWaitScreen(boolean set) {

        // The dialog is created on first use and reused for every later show and dismiss.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle("Connecting to Google Play");
            mProgressDialog.setMessage("Please wait..");
            // This setting, together with a key listener that consumes every key, keeps the dialog
            // from being dismissed by a touch or key. Back is the one key with an effect: it
            // closes the whole store.
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    try {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // Back finishes the activity and also dismisses the dialog, so no
                            // showing dialog is left attached to the finishing activity.
                            finish();
                            mProgressDialog.dismiss();
                        }
                    } catch (Exception ex) {
                        Log.e(true, TAG, "Caught an Exception in onBack of the wait dialog", ex);
                    }
                    // Returning true for every key, Back included, stops the dialog's own key
                    // handling, which would otherwise cancel it.
                    return true;
                }
            });
        }
        // Showing is unconditional, while hiding happens only if the dialog is showing, so
        // setWaitScreen(false) may be called from any path, even twice in a row.
        if (set) {
            Log.i(TAG, "Setting wait screen");
            mProgressDialog.show();
        } else if (mProgressDialog.isShowing()) {
            Log.i(TAG, "Removing wait screen");
            mProgressDialog.dismiss();
        }
    }

    /**
     * A null messageForLogs means the alert is shown with no error log entry, as for the
     * no-connection and install-Google-Play messages.
     */
    void complain(String message, String messageForLogs) {
        if (null != messageForLogs) {
            Log.e(true, TAG, messageForLogs);
        }

        alert(message);
    }

    void alert(String message) {
        // Each call builds a new dialog; the OK button has a null listener, so pressing it simply
        // closes the alert.
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setTitle("Error");
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Maps a SKU to its credit count by case-insensitive comparison against the six configured
     * SKUs; an unknown SKU is logged and yields 0.
     */
    private int getCreditsSkuToAmount(String sku) {
        if (sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku100())) {
            return 100;
        } else if (sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku250())) {
            return 250;
        } else if (sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku500())) {
            return 500;
        } else if (sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku1000())) {
            return 1000;
        } else if (sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku2000())) {
            return 2000;
        } else if (sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku3000())) {
            return 3000;
        }

        Log.e(true, TAG, "Unknown SKU: " + sku);

        return 0;
    }

    /**
     * Returns the cached price string for the SKU, which stays NOT_AVAILABLE until a successful
     * inventory query sets it; an unknown SKU is logged and yields "0".
     */
    private String getCreditsSkuToPrice(String sku) {
        if (sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku100())) {
            return mCreditsPrice100;
        } else if (sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku250())) {
            return mCreditsPrice250;
        } else if (sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku500())) {
            return mCreditsPrice500;
        } else if (sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku1000())) {
            return mCreditsPrice1000;
        } else if (sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku2000())) {
            return mCreditsPrice2000;
        } else if (sku.equalsIgnoreCase(TeltevikConfiguration.getCreditsSku3000())) {
            return mCreditsPrice3000;
        }

        Log.e(true, TAG, "Unknown SKU: " + sku);

        return "0";
    }

    // The "please wait" dialog, shown during the operations that require connection to Google's servers
    private ProgressDialog mProgressDialog;

    // Shown in place of a price that could not be fetched
    protected static final String NOT_AVAILABLE = "N/A";
    /**
     * Written by mGotInventoryListener on a successful query, and read by updateUi for the button
     * labels and by getCreditsSkuToPrice for analytics.
     */
    private String mCreditsPrice100 = NOT_AVAILABLE;
    private String mCreditsPrice250 = NOT_AVAILABLE;
    private String mCreditsPrice500 = NOT_AVAILABLE;
    private String mCreditsPrice1000 = NOT_AVAILABLE;
    private String mCreditsPrice2000 = NOT_AVAILABLE;
    private String mCreditsPrice3000 = NOT_AVAILABLE;

    /**
     * Copied from the starting intent in onCreate and sent with each store analytics event.
     */
    private boolean mStartedFollowingIconUnlock;
    private String  mIconTryingToUnlock;
    private String  mSource;
    private String  mStoreSessionId;

    /**
     * Queries all six credit SKUs in one call, with results going to mGotInventoryListener. The
     * flag is handed on to queryInventoryAsync. The listener's parameter of the same name decides
     * whether a no-connection failure raises an alert. The setup callback passes false for the
     * first query and the retry runnable passes true.
     */
    private void startQueryInventory(boolean noNeedToComplainIfThereIsNoConnection) {
        List<String> allSkus = new ArrayList<String>();
        allSkus.add(TeltevikConfiguration.getCreditsSku100());
        allSkus.add(TeltevikConfiguration.getCreditsSku250());
        allSkus.add(TeltevikConfiguration.getCreditsSku500());
        allSkus.add(TeltevikConfiguration.getCreditsSku1000());
        allSkus.add(TeltevikConfiguration.getCreditsSku2000());
        allSkus.add(TeltevikConfiguration.getCreditsSku3000());

        Log.i(TAG, "Starting to query inventory");
        mHelper.queryInventoryAsync(true, allSkus, mGotInventoryListener, noNeedToComplainIfThereIsNoConnection);
    }
}
