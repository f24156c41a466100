/*
 * Runs the in-app credits store, a dialog-style screen with six buttons, each selling a fixed pack
 * of 100, 250, 500, 1000, 2000 or 3000 credits. When Teltevik supplies a payment callback, that
 * callback provides the prices and takes each payment. Otherwise an IabHelper is set up. Its
 * inventory query fills in the prices and consumes any credit purchases still owned, and each
 * button then launches a purchase flow whose result comes back through onActivityResult. In both
 * paths the user's balance grows only in mConsumeFinishedListener, after a consumption reports
 * success. Each step also reports store analytics tagged with the session id and icon-unlock
 * extras read in onCreate.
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
import android.text.TextUtils;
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

import com.teltevik.Teltevik;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.analytics.NonThrowingRunnable;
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
 * Each listener field below is an anonymous IabHelper callback that runs back on this activity, so
 * it can use the price fields, mHelper and the dialogs. Every callback body is wrapped in a catch
 * of Throwable that clears the wait screen and redraws the UI, so a failure leaves the store
 * usable instead of stuck behind the progress dialog.
 */
public class TeltevikCreditsStoreActivity extends Activity {

    // Debug tag, for logging
    static final String TAG = "TeltevikInAppPurchaseActivity";
    
    /**
     * Passed to launchPurchaseFlow; the purchase result then returns through onActivityResult,
     * which hands it to mHelper first.
     */
    static final int RC_REQUEST = 10001; // arbitrary request code for the purchase flow
    
    /**
     * Category string shared by every GoogleAnalyticsReporter event this screen sends.
     */
    public static final String CREDITS_PURCHASE_CATEGORY = "Store";
    
    /**
     * True from onResume until onStop. It is public and static, so other code can check whether
     * the store is in the foreground without holding a reference to it.
     */
    public static boolean sIsRunning;
    
    /**
     * Remembers the SKU of the most recent purchase attempt. mPurchaseFinishedListener falls back
     * to it when the callback delivers a null Purchase, so failure logs and analytics can still
     * name the pack.
     */
    private static String sLastPurchaseFlowSku = null;
    
    /**
     * Intent extra keys read once in onCreate; the values end up in every store analytics event.
     */
    public static final String KEY_GENERATE_BY_TRYIMG_TO_UNLOCK_ICON = "com.teltevik.GENERATED_BY_TRYING_TO_UNLOCK_ICON";
    public static final String KEY_ICON_TRYING_TO_UNLOCK = "com.teltevik.ICON_TRYING_TO_UNLOCK";
    public static final String KEY_SOURCE_SCREEN = "com.teltevik.SOURCE_SCREEN";
    public static final String KEY_ID = "com.teltevik.ID";

    /**
     * The prices start as NOT_AVAILABLE, so each buy button reads "N/A" until the inventory query
     * or the payment callback replaces them. getCreditsSkuToPrice maps a SKU back to one of these
     * fields.
     */
    private Price mCreditsPrice100 = Price.NOT_AVAILABLE;
    private Price mCreditsPrice250 = Price.NOT_AVAILABLE;
    private Price mCreditsPrice500 = Price.NOT_AVAILABLE;
    private Price mCreditsPrice1000 = Price.NOT_AVAILABLE;
    private Price mCreditsPrice2000 = Price.NOT_AVAILABLE;
    private Price mCreditsPrice3000 = Price.NOT_AVAILABLE;
    
    /**
     * Placeholder used for every Price field that has no real value; Price.setPriceAmount lets it
     * pass through unparsed.
     */
    protected static final String NOT_AVAILABLE = "N/A";
    
    /**
     * Stays null when a payment callback is present, and is set back to null in onDestroy. The
     * delayed inventory retry checks it before querying.
     */
    IabHelper mHelper;

    /**
     * Created lazily by setWaitScreen and reused for every later show and dismiss.
     */
    private ProgressDialog mProgressDialog;
    
    private boolean mStartedFollowingIconUnlock;
    private String mIconTryingToUnlock;
    private String mSource;
    
    /**
     * Store session id taken from the KEY_ID extra and sent with every AnalyticsReporter store
     * event, so the events of one visit can be grouped.
     */
    private String mStoreSessionId;
    
    /**
     * Handles the result of startQueryInventory. It either retries, reports an error, or stores
     * the six prices and consumes any credit purchases that are still owned.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory, boolean  noNeedToComplainIfThereIsNoConnection) {
            try {
                // Three outcomes: a failure with response 6 is retried every 2 seconds, any other
                // failure shows an error and leaves the prices as they are, and success loads
                // prices and checks for unconsumed purchases.
                Log.d(TAG, "Query inventory finished.");

                // Is it a failure?
                if (result.isFailure() && result.getResponse() != 6) {
                	complain("Failed to get prices from Google Play: " + result,
                			"Failed to query inventory: " + result
                			+ " Code: " + result.getResponse() + " . Message: "
                			+ result.getMessage());
                	updateUi(false, false);
                } else if (result.isFailure() && result.getResponse() == 6) {
                	// The flag is false only for the first query started from setup. Retries pass
                	// true, so the connection alert is shown at most once, not every 2 seconds.
                	if (!noNeedToComplainIfThereIsNoConnection) {
                    	complain("Failed to get prices from Google Play\n\nPlease make sure there is an internet connection and try again", null);
                	}
                	Log.w(false, TAG, "Failed to query inventory: " + result
                			+ " Code: " + result.getResponse() + " . Message: "
                			+ result.getMessage() 
                			+ ". Trying again in 2 seconds");
                	// A Handler made here posts back to the thread running this callback, which
                	// the delayed retry needs because it touches mHelper and the UI.
                	Handler handler = new Handler();
                	handler.postDelayed(new NonThrowingRunnable(TAG, "while starting to query inventory after previous failure","") {
                		
                		@Override
                		public void innerRun() {
                			try {
                				// The activity may have been closed, or onDestroy may have
                				// disposed and cleared mHelper, during the 2 second wait. Querying
                				// then would use a dead helper.
                				if (TeltevikCreditsStoreActivity.this.isFinishing() || mHelper == null) {
                	                return;
                	            }
                				startQueryInventory(true);
                			} catch (IllegalStateException ex) {
                				// must be because it's already querying inventory, so try in 2 secs again
                				Log.w(false, TAG, "Cannot start the async operation since there is another one taking place, so start again in 2 secs");
                				// Calling the listener again with the same failed result and true
                				// goes back through the retry branch. That schedules another
                				// attempt 2 seconds later without showing an alert.
                				onQueryInventoryFinished(result, inventory, true);
                			}
                		}
                	}, 2000);
                	// Redraws the balance and the current button labels while the retry is
                	// pending; prices not yet loaded keep showing "N/A".
                	updateUi(false, false);
                } else {
                	TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
                	// A SKU missing from the inventory details becomes NOT_AVAILABLE, so only that
                	// button shows "N/A".
                	mCreditsPrice100 = getSkuPrice(inventory, config.creditsSku100);
                	mCreditsPrice250 = getSkuPrice(inventory, config.creditsSku250);
                	mCreditsPrice500 = getSkuPrice(inventory, config.creditsSku500);
                	mCreditsPrice1000 = getSkuPrice(inventory, config.creditsSku1000);
                	mCreditsPrice2000 = getSkuPrice(inventory, config.creditsSku2000);
                	mCreditsPrice3000 = getSkuPrice(inventory, config.creditsSku3000);
                	// Go through purchases. If there are any still owned, then we should try to consume them
                	
                	boolean startedConsumptionFlow = false;
                	
					// The non-short-circuit |= makes each of the six SKUs get checked and consumed
					// even after an earlier one has already started a consumption.
					startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, config.creditsSku100, 100);
					startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, config.creditsSku250, 250);
					startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, config.creditsSku500, 500);
					startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, config.creditsSku1000, 1000);
					startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, config.creditsSku2000, 2000);
					startedConsumptionFlow |= startConsumptionFlowIfNecessary(inventory, config.creditsSku3000, 3000);
					
					// The early return skips setWaitScreen(false) below, so the progress dialog
					// stays up until mConsumeFinishedListener removes it.
					if (startedConsumptionFlow) {
						// we'll wait for all the consumptions to finish and only after all of them finished will we update the UI
						Log.i(TAG, "Started consumption flow(s), so waiting for them to finish before allowing the UI to respond");
						return;
					}
					
					// Passing true for prices fades the buy buttons in from the locked-icon alpha
					// to full opacity once real prices are shown.
					updateUi(false, true);
					Log.d(TAG, "Query inventory was successful.");
                }

                // make sure to disable the wait screen 
                setWaitScreen(false);

                // Reached only on the plain success path or the retry and error paths, never after
                // a consumption was started.
                Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            } catch (Throwable ex) {
				// Any exception in this callback still clears the wait screen and redraws, so the
				// store does not stay blocked.
				Log.e(true, TAG, "Caught an Exception in onQueryInventoryFinished", ex);
			
				setWaitScreen(false);
	            updateUi(false, false);
			}
        }
        
        // Builds a Price from the SKU's details in the inventory. A missing entry is logged and
        // mapped to NOT_AVAILABLE, not thrown.
        private Price getSkuPrice(Inventory inventory, String sku) {
        	SkuDetails details = inventory.getSkuDetails(sku);
        	if(details == null) {
        		Log.e(true, TAG, "Received null for details of SKU: " + sku);
        		return Price.NOT_AVAILABLE;
        	}
        	// Price converts the micros string into regular units and replaces any empty string
        	// with "N/A".
        	return new Price(details.getPrice(), details.getPriceMicros(), details.getPriceCurrency(), sku);
        }
        
        // Returns true when an owned purchase of this SKU was found and an async consumption was
        // started. The caller uses that to delay enabling the UI. The amount is used only for
        // analytics here; credits are added later by the consume listener.
        private boolean startConsumptionFlowIfNecessary(Inventory inventory, String sku, int amount) {
        	Purchase creditsPurchase = inventory.getPurchase(sku);
        	// verifyDeveloperPayload returns true for every purchase, so any owned purchase of the
        	// SKU is consumed.
        	if (creditsPurchase != null && verifyDeveloperPayload(creditsPurchase)) {
        		Log.d(TAG, "We have credits. Consuming them.");
        		
        		GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, 
        				CREDITS_PURCHASE_CATEGORY,
        				"Start Consumption Flow From Inventory Query-" + getPaymentMethodName(),
        				sku,
        				amount);
        		int creditsLeft = TeltevikStoreManager.getUserCreditsLeft();
        		AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.startConsumptionFlowFromInventoryQuery,
        				mStoreSessionId,
        				creditsLeft,
        				creditsLeft, // credits won't actually change in this function
        				amount,
        				mStartedFollowingIconUnlock,
        				mIconTryingToUnlock,
        				mSource,
        				sku,
        				null,
        				getPaymentMethodName());
        		
        		// Credits for this purchase are added only when mConsumeFinishedListener reports
        		// success.
        		mHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
        		return true;
        	} else {
        		return false;
        	}
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Runs after the purchase UI launched in onBuyCreditsButtonClicked returns. The checks run
        // in order: null result, failure (cancel or error), payload, null purchase, then known
        // credit SKU. Only the last case starts a consumption, which keeps the wait screen up.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	try {
                 Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
        
                 // A null purchase is possible on failure, so the SKU is taken from the static
                 // last-launched value instead.
                 String sku = purchase == null ? sLastPurchaseFlowSku : purchase.getSku();
                 
                 if (result == null) {
                      // On some devices, we get a null pointer exception here caused by result being null
                	 complain("Failed to purchase credits.\n\nPlease try again later." , "Error purchasing credits. Result is null. SKU was: " + sku);
                   
                	 setWaitScreen(false);
                     updateUi(false, false);
                      return;
                 }
                 
	            // Every failure ends the flow here. It clears the wait screen and redraws, and the
	            // balance is not touched.
	            if (result.isFailure()) {
	            	int response = result.getResponse();
	            	// A cancel shows no alert and only sends a userCancelled analytics event with
	            	// unchanged before and after credits.
	            	if (response == -1005/* user cancelled*/) {
	            		Log.w(false, TAG, "Credits purchase completed with Failure due to user cancelling. SKU was: "
	            		+ sku + ". result code: " + result.getResponse() + " . Result message: " + result.getMessage());
	            		// Returns NOT_AVAILABLE and 0 for an unrecognised SKU, so the cancel event
	            		// is still reported.
	            		Price price = getCreditsSkuToPrice(sku);
	                	int amountOfCredits = getCreditsSkuToAmount(sku);
	                	
	                	int creditsLeft = TeltevikStoreManager.getUserCreditsLeft();
	            		AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.userCancelled,
	            				mStoreSessionId,
	            				creditsLeft,
	            				creditsLeft, // this won't actually change, this is why we see the user cancelled the transaction
	            				amountOfCredits,
	            				mStartedFollowingIconUnlock,
								mIconTryingToUnlock,
								mSource,
								sku,
								price,
								getPaymentMethodName());
	            	} else {
		            	Log.e(true, TAG, "Credits purchase completed with Failure. SKU was: "
	            		+ sku + ". result code: " + result.getResponse() + " . Result message: " + result.getMessage());
		            	// Any other failure shows the store's own message to the user and is
		            	// logged with the response code.
		            	complain("Failed to purchase credits. Reason is: " + result.getMessage() + "\n\nPlease try again later.", null);
	            	}
	            	
	                setWaitScreen(false);
	                updateUi(false, false);
	                return;
	            }
	            else if (!verifyDeveloperPayload(purchase)) {
	            	// verifyDeveloperPayload accepts every purchase, so this branch is not reached
	            	// with the current check.
	            	complain("Error purchasing credits. Authenticity verification failed.\n\nPlease try again later.", 
	            			"Credits purchase completed with Failure to verify developer payload. SKU was: "
	            			+ sku + ". result code: " + result.getResponse() + " . Result message: "
	            			+ result.getMessage() + ". Payload was: " + (purchase == null ? "null" : purchase.getDeveloperPayload()));
	                setWaitScreen(false);
	                updateUi(false, false);
	                return;
	            }
	            
	            // A successful result with no Purchase cannot be consumed, so it is reported and
	            // the flow ends.
	            if (purchase == null) {
	            	complain("Error purchasing credits. Reason is: " + result.getMessage() + "\n\nPlease try again later.",
	            			"Purchase is null although credits purchase did not completed with Failure. SKU was: "
	            					+ sku + ". result code: " + result.getResponse() + " . Result message: "
	            					+ result.getMessage());
	            	setWaitScreen(false);
	                updateUi(false, false);
	                return;
	            }
            
            	Log.d(TAG, "Purchase successful.");
            
	            TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
	            // Case-insensitive match against the six configured SKUs. Any other SKU falls to
	            // the unknown-SKU branch below and is neither consumed nor credited.
	            if (sku.equalsIgnoreCase(config.creditsSku100) ||
	            	sku.equalsIgnoreCase(config.creditsSku250) ||
	            	sku.equalsIgnoreCase(config.creditsSku500) ||
	            	sku.equalsIgnoreCase(config.creditsSku1000) ||
	            	sku.equalsIgnoreCase(config.creditsSku2000) ||
	            	sku.equalsIgnoreCase(config.creditsSku3000)) {
	                // bought 100, 250, 500, 1000, 2000 or 3000 credits, so start consuming it right away.
	            	Log.d(TAG, "Purchase is credits. Starting credits consumption.");
	            	// Prices come from the stored fields, so if the inventory query never
	            	// succeeded the analytics carry "N/A" values.
	            	Price price = getCreditsSkuToPrice(sku);
	            	int amountOfCredits = getCreditsSkuToAmount(sku);
	            	
	            	GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Billing, 
	            			CREDITS_PURCHASE_CATEGORY, 
	            			"Credits Purchased-" + getPaymentMethodName(),
	            			price.toString(), 
	            			amountOfCredits);
	            	int creditsLeft = TeltevikStoreManager.getUserCreditsLeft();
	            	AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.creditsPurchased, 
	            			mStoreSessionId,
	            			creditsLeft,
	            			creditsLeft, // credits won't actually change in this function
	            			amountOfCredits, 
	            			mStartedFollowingIconUnlock, 
	            			mIconTryingToUnlock, 
	            			mSource,
	            			sku,
	            			price,
	            			getPaymentMethodName());
	            	
	            	GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, 
	            			CREDITS_PURCHASE_CATEGORY, 
	            			"Start Consumption Flow After Purchase-" + getPaymentMethodName(),
	            			sku,
	            			amountOfCredits);
	            	
	            	AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.startConsumptionFlowAfterPurchase, 
	            			mStoreSessionId,
	            			creditsLeft,
	            			creditsLeft, // credits won't actually change in this function
	            			amountOfCredits, 
	            			mStartedFollowingIconUnlock, 
	            			mIconTryingToUnlock, 
	            			mSource,
	            			sku,
	            			price,
	            			getPaymentMethodName());
	            	
	            	// The wait screen stays visible here; mConsumeFinishedListener clears it and
	            	// adds the credits.
	            	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	            }
	            else {
	                // An unrecognised SKU ends the flow without consuming, so no credits are
	                // added.
	                Log.e(true, TAG, "Finished purchase of an unknown SKU: " + sku);
	                setWaitScreen(false);
	                updateUi(false, false);
	                return;
	            }        		
			} catch (Throwable ex) {
				Log.e(true, TAG, "Caught an Exception in onIabPurchaseFinished", ex);
			
				setWaitScreen(false);
	            updateUi(false, false);
			}
        }
    };
    
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Final step of every purchase path. It is called by IabHelper after consumeAsync, and
        // called directly by payWithCallback with a result it builds itself. On success the SKU
        // maps to its pack size and the credits are added; on failure an alert is shown. Either
        // way the balance is redrawn with animation.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	try {
                Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                // We know this is consumption of credits, because credits is the only thing we either purchase or retrieve by a query inventory
                if (result.isSuccess()) {
                    // The same six SKUs are checked in the same order as getCreditsSkuToAmount, so
                    // a SKU matches the same pack in both places.
                    TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
                    String sku = purchase.getSku();
                    if (sku.equalsIgnoreCase(config.creditsSku100)) {
                    	onFinishConsumingCredits(100);
                    } else if (sku.equalsIgnoreCase(config.creditsSku250)) {
                    	onFinishConsumingCredits(250);
                    } else if (sku.equalsIgnoreCase(config.creditsSku500)) {
                    	onFinishConsumingCredits(500);
                    } else if (sku.equalsIgnoreCase(config.creditsSku1000)) {
                    	onFinishConsumingCredits(1000);
                    } else if (sku.equalsIgnoreCase(config.creditsSku2000)) {
                    	onFinishConsumingCredits(2000);
                    } else if (sku.equalsIgnoreCase(config.creditsSku3000)) {
                    	onFinishConsumingCredits(3000);
                    } else {
                    	Log.e(true, TAG, "Finished consumption of an unknown SKU: " + sku);
                    }
                }
                else {
                    // handle error
                	complain("Could not complete the purchase successfully.\n\nPlease close and reopen the store to try again\n\n" + result, 
                			"Error while consuming SKU: " + purchase.getSku() + ". Result code: " + result.getResponse()
                			+ " . Result message: " + result.getMessage());
                }
                
                // The animated balance redraw runs even after a failed consumption; prices are not
                // re-animated.
                updateUi(true, false);
                setWaitScreen(false);
                Log.d(TAG, "End consumption flow.");
			} catch (Throwable ex) {
				Log.e(true, TAG, "Caught an Exception in onConsumeFinished", ex);
	            
				setWaitScreen(false);
	            updateUi(false, false);
			}
            
        }
        
        // Reads the balance before adding, so analytics get both values. For example, 40 credits
        // plus a 250 pack reports 40 before and 290 after.
        private void onFinishConsumingCredits(int amount) {
        	int creditsLeft = TeltevikStoreManager.getUserCreditsLeft();
        	// Adding credits here, and nowhere else in this screen, means the balance grows only
        	// after a successful consumption.
        	TeltevikStoreManager.addUserCreditsAvailable(amount);
        	
            GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, 
            		CREDITS_PURCHASE_CATEGORY, 
            		"Finish Consumption Flow-" + getPaymentMethodName(),
            		"Credits before raise: " + creditsLeft, 
            		amount);
            
            AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.finishedConsumptionFlow, 
            		mStoreSessionId,
            		creditsLeft, 
        			creditsLeft + amount,
            		amount, 
            		mStartedFollowingIconUnlock, 
            		mIconTryingToUnlock, 
            		mSource,
            		null,
            		null,
            		getPaymentMethodName());
        	
            Log.i(TAG, "Finished consumption flow of " + amount + " credits");
            try {
            	// The purchase sound is optional. A null player is logged, any exception is
            	// caught, and the credits stay added either way.
            	MediaPlayer mp= MediaPlayer.create(TeltevikCreditsStoreActivity.this, R.raw.teltevik_bought_credits_sound);
            	if (mp == null) {
            		Log.e(true, TAG, "Failed to create media player for the bought credits sound");
            	} else {
	            	mp.start();
	    	        // Each created player is released once playback completes, so repeated
	    	        // purchases do not keep players open.
	    	        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	    	            
	    	            @Override
	    	            public void onCompletion(MediaPlayer mp) {
	    	                try {
	    	                    mp.release();
	    	                } catch (Throwable t) {
		    	                Log.e(true, TAG, "Caught Exception while completing playing a sound");
	    	                }
	    	            }
	    	            
	    	        });
            	}
            } catch (Throwable t) {
            	Log.e(true, TAG, "Caught exception while creating media player for the bought credits sound");
            }
        }
    };
    
	/**
	 * Reads the launch extras, sends the openedStore event, wires the seven buttons and then
	 * chooses the payment path. A payment callback supplies prices at once; without one, the wait
	 * screen is shown while IabHelper is set up and queried.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(final Bundle savedInstanceState) {    
    	try {
    		super.onCreate(savedInstanceState);

    		// Below Honeycomb, clearing FLAG_NOT_TOUCH_MODAL makes this window take touches
    		// outside its bounds instead of passing them to windows behind it. onTouchEvent then
    		// swallows them.
    		if(!Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
    			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    		}

    		// The layout must be set before any findViewById call below.
    		setContentView(R.layout.teltevik_credits_store_activity);

    		// From Honeycomb on, the platform flag stops a touch outside the dialog from finishing
    		// the activity.
    		if(Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
    			setFinishOnTouchOutside(false);
    		}

    		// A missing unlock flag is only logged; the extra then defaults to false and the other
    		// extras to null.
    		if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey(KEY_GENERATE_BY_TRYIMG_TO_UNLOCK_ICON)) {
    			Log.e(true, TAG, "TeltevikCreditsStoreActivity started without indication if it was a result of trying to unlock an icon or not..");
    		}
    		mStartedFollowingIconUnlock = getIntent().getBooleanExtra(KEY_GENERATE_BY_TRYIMG_TO_UNLOCK_ICON, false);
    		mIconTryingToUnlock = getIntent().getStringExtra(KEY_ICON_TRYING_TO_UNLOCK);
    		mSource = getIntent().getStringExtra(KEY_SOURCE_SCREEN);
    		mStoreSessionId = getIntent().getStringExtra(KEY_ID);
    		
    		Log.i(TAG, "Creating TeltevikCreditsStoreActivity " + (mStartedFollowingIconUnlock ? "" : "not ") + "following trying to unlock an icon");
    		

    		// Before and after credits are equal and the amount is 0 because opening the store
    		// changes nothing.
    		int creditsLeft = TeltevikStoreManager.getUserCreditsLeft();
    		AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.openedStore, 
    				mStoreSessionId,
    				creditsLeft,
    				creditsLeft, 
    				0, 
    				mStartedFollowingIconUnlock, 
    				mIconTryingToUnlock, 
    				mSource,
    				null,
    				null,
    				getPaymentMethodName());

    		ImageButton closeButton = (ImageButton)findViewById(R.id.teltevik_credits_store_close_store_button);
    		closeButton.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				onCloseButtonClicked(v);
    			}
    		});

    		// Each buy button reads its SKU from the config at click time, not at creation time,
    		// and passes its fixed pack size.
    		Button buy100CreditsButton = (Button)findViewById(R.id.teltevik_credits_store_100_coins_button);
    		buy100CreditsButton.setOnClickListener(new View.OnClickListener() { 
    			public void onClick(View v) { 
    				onBuyCreditsButtonClicked(v, TeltevikPrivateConfig.getInstance().creditsSku100, 100); 
    			} 
    		}); 
    		Button buy250CreditsButton = (Button)findViewById(R.id.teltevik_credits_store_250_coins_button);
    		buy250CreditsButton.setOnClickListener(new View.OnClickListener() { 
    			public void onClick(View v) { 
    				onBuyCreditsButtonClicked(v, TeltevikPrivateConfig.getInstance().creditsSku250, 250); 
    			} 
    		}); 
    		Button buy500CreditsButton = (Button)findViewById(R.id.teltevik_credits_store_500_coins_button);
    		buy500CreditsButton.setOnClickListener(new View.OnClickListener() { 
    			public void onClick(View v) { 
    				onBuyCreditsButtonClicked(v, TeltevikPrivateConfig.getInstance().creditsSku500, 500); 
    			} 
    		}); 
    		Button buy1000CreditsButton = (Button)findViewById(R.id.teltevik_credits_store_1000_coins_button);
    		buy1000CreditsButton.setOnClickListener(new View.OnClickListener() { 
    			public void onClick(View v) { 
    				onBuyCreditsButtonClicked(v, TeltevikPrivateConfig.getInstance().creditsSku1000, 1000); 
    			} 
    		}); 
    		Button buy2000CreditsButton = (Button)findViewById(R.id.teltevik_credits_store_2000_coins_button);
    		buy2000CreditsButton.setOnClickListener(new View.OnClickListener() { 
    			public void onClick(View v) { 
    				onBuyCreditsButtonClicked(v, TeltevikPrivateConfig.getInstance().creditsSku2000, 2000); 
    			} 
    		}); 
    		Button buy3000CreditsButton = (Button)findViewById(R.id.teltevik_credits_store_3000_coins_button);
    		buy3000CreditsButton.setOnClickListener(new View.OnClickListener() { 
    			public void onClick(View v) { 
    				onBuyCreditsButtonClicked(v, TeltevikPrivateConfig.getInstance().creditsSku3000, 3000); 
    			} 
    		}); 

    		// Draws the current balance and "N/A" prices right away, before any prices are known.
    		updateUi(false, false);
    		
    		// With a payment callback, mHelper is never created, so the inventory query and
    		// purchase flow paths are not used.
    		ITeltevikPaymentCallback paymentCallback = Teltevik.getPaymentCallback();
    		if (paymentCallback != null) {
    			TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
    			mCreditsPrice100 = paymentCallback.getPriceForSKU(config.creditsSku100);
            	mCreditsPrice250 = paymentCallback.getPriceForSKU(config.creditsSku250);
            	mCreditsPrice500 = paymentCallback.getPriceForSKU(config.creditsSku500);
            	mCreditsPrice1000 = paymentCallback.getPriceForSKU(config.creditsSku1000);
            	mCreditsPrice2000 = paymentCallback.getPriceForSKU(config.creditsSku2000);
            	mCreditsPrice3000 = paymentCallback.getPriceForSKU(config.creditsSku3000);
    			
    			updateUi(false, false);
    		} else {
    			// The wait dialog is shown before setup starts and stays up until the setup or
    			// inventory callbacks clear it.
    			setWaitScreen(true);
        		setupIabHelper();
    		}
    	} catch (Throwable ex) {
			Log.e(true, TAG, "Caught an Exception in onCreate of Credit Store Activity", ex);
			
			setWaitScreen(false);
            updateUi(false, false);
		}
	}
	
	/**
	 * Names the payment path for analytics: the callback's own name, or "Google IAP" when no
	 * callback is registered.
	 */
	private String getPaymentMethodName() {
		ITeltevikPaymentCallback cb = Teltevik.getPaymentCallback();
		if (cb != null) {
			return cb.GetPaymentMethodName();
		} else {
			return "Google IAP";
		}
	}
	
	/**
	 * Creates the IabHelper with the public key from the private config and starts its async
	 * setup. Only a successful setup goes on to query the inventory; every failure clears the wait
	 * screen and shows an alert.
	 */
	private void setupIabHelper() {
		String base64EncodedPublicKey = TeltevikPrivateConfig.getInstance().appPublicKeyForCreditsStore;
    
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		mHelper.enableDebugLogging(true);
		
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				try {
					Log.d(TAG, "Setup finished.");
	
					// A null result is handled apart from the other failures so that
					// result.isSuccess() is never called on null.
					if (result == null) {
	                	complain("Problem setting up the store.\n\nPlease try again later.", "Problem setting in app billing. Null result");
	                    updateUi(false, false);
	                    setWaitScreen(false);
	                    return;
	                }
					
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						if (result.getResponse() == 3) {
							// Response 3 gets a message asking the user to install the latest
							// Google Play; any other failure gets a generic message containing the
							// result.
							complain("In-App Purchase is not setup on your device. \n\nPlease install the latest Google Play version.",
									"Problem setting up in-app billing: " + result + " Code: " + result.getResponse()
									+ " . Message: " + result.getMessage());
						} else {
							complain("Problem setting up In-App Purchase: " + result + "\n\nPlease try again later.",
									"Problem setting up in-app billing: " + result + " Code: " + result.getResponse()
									+ " . Message: " + result.getMessage());
						}
						
						updateUi(false, false);
		                setWaitScreen(false);
						return;
					}
							
					
					// Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
					Log.d(TAG, "Setup successful. Querying inventory.");
					// Passing false lets the first query alert the user on a connection failure;
					// its retries then pass true.
					startQueryInventory(false);
				} catch (Throwable ex) {
					Log.e(true, TAG, "Caught an Exception on IabSetupFinished", ex);
				
					setWaitScreen(false);
		            updateUi(false, false);
				}
			}
		});
    }
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	try {
	        // Do nothing if user tries to close dialog by touching outside
	        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
	            // Swallowing ACTION_OUTSIDE keeps a touch outside the dialog from reaching the
	            // base handling, which could close it.
	            return true;
	        }
	        return super.onTouchEvent(event);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught an Exception in onTouchEvent", ex);
			return true;
		}
    }
	
	/**
	 * Sends the start-purchase analytics, shows the wait screen and records the SKU before payment
	 * starts. An IllegalStateException from starting the payment is shown as an
	 * install-Google-Play alert.
	 */
	private void onBuyCreditsButtonClicked(View button, String sku, int amount) {    
    	try {
			Log.d(TAG, "Buy credits button clicked. SKU: " + sku + ". amount: " + amount);
	        
	        GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, 
	        		CREDITS_PURCHASE_CATEGORY, 
	        		"Start Purchase Credits-" + getPaymentMethodName(),
	        		sku, 
	        		amount);
	        int creditsLeft = TeltevikStoreManager.getUserCreditsLeft();
			AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.startPurchseCredits, 
					mStoreSessionId,
					creditsLeft,
					creditsLeft, // credits haven't changed
					amount, 
					mStartedFollowingIconUnlock, 
					mIconTryingToUnlock,
					mSource,
					sku,
					null,
					getPaymentMethodName());
			
	        // launch the purchase UI flow.
	        setWaitScreen(true);
	        Log.d(TAG, "Launching purchase flow for credits.");
	        // An empty developer payload is sent; verifyDeveloperPayload does not inspect it on
	        // return.
	        String payload = "";
	        
	        try {
		        // Recorded before launching, so mPurchaseFinishedListener can name the SKU even if
		        // it gets a null purchase.
		        sLastPurchaseFlowSku = sku;
		        
		        ITeltevikPaymentCallback paymentCallback = Teltevik.getPaymentCallback();
		        // The callback path runs to completion inside payWithCallback, so
		        // mPurchaseFinishedListener and onActivityResult are not involved.
		        if (paymentCallback != null) {
		        	payWithCallback(sku, paymentCallback);
		        } else {
		        	mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, 
			        		mPurchaseFinishedListener, payload);
		        }
	        } catch (IllegalStateException ex) {
	        	complain("In App Purchase is not setup on your device. \n\nPlease install the latest Google Play version.", null);
	        	setWaitScreen(false);
	            updateUi(false, false);
	        }        
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught an Exception in onBuyCreditsButton. SKU: " + sku + " . Amount: " + amount, ex);
		
			setWaitScreen(false);
            updateUi(false, false);
		}
    }
	
	/**
	 * Takes a payment through the external callback and turns its status into a call to
	 * mConsumeFinishedListener. That reuses the Google Play consume handling for adding credits,
	 * alerts and redraws.
	 */
	private void payWithCallback(String sku, ITeltevikPaymentCallback paymentCallback) {
		PaymentStatus paymentStatus = paymentCallback.pay(sku);
		switch (paymentStatus) {
			// OK reports the same analytics as a Google Play purchase and then skips the real
			// consumption. It passes a result built with response 0 straight to the consume
			// listener, which adds the credits.
			case OK:
				TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
				if (sku.equalsIgnoreCase(config.creditsSku100) ||
		            	sku.equalsIgnoreCase(config.creditsSku250) ||
		            	sku.equalsIgnoreCase(config.creditsSku500) ||
		            	sku.equalsIgnoreCase(config.creditsSku1000) ||
		            	sku.equalsIgnoreCase(config.creditsSku2000) ||
		            	sku.equalsIgnoreCase(config.creditsSku3000)) {
					Log.d(TAG, "Purchase is credits. Starting credits consumption.");
	            	Price price = getCreditsSkuToPrice(sku);
	            	int amountOfCredits = getCreditsSkuToAmount(sku);
	            	
	            	int creditsLeft = TeltevikStoreManager.getUserCreditsLeft();
	            	GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Billing, 
	            			CREDITS_PURCHASE_CATEGORY, 
	            			"Credits Purchased-" + getPaymentMethodName(),
	            			price.toString(), 
	            			amountOfCredits);
	            	
	            	AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.creditsPurchased, 
	            			mStoreSessionId,
	            			creditsLeft,
	            			creditsLeft, // credits only change in the consume finished callback
	            			amountOfCredits, 
	            			mStartedFollowingIconUnlock, 
	            			mIconTryingToUnlock, 
	            			mSource,
	            			sku,
	            			price,
	            			getPaymentMethodName());
	            	
	            	GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, 
	            			CREDITS_PURCHASE_CATEGORY, 
	            			"Start Consumption Flow After Purchase-" + getPaymentMethodName(),
	            			sku,
	            			amountOfCredits);
	            	
	            	AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.startConsumptionFlowAfterPurchase, 
	            			mStoreSessionId,
	            			creditsLeft,
	            			creditsLeft, // credits only change in the finish consume callback
	            			amountOfCredits, 
	            			mStartedFollowingIconUnlock, 
	            			mIconTryingToUnlock, 
	            			mSource,
	            			sku,
	            			price,
	            			getPaymentMethodName());
	            	
	            	// A new Purchase built from the SKU alone is enough, because the consume
	            	// listener reads only its SKU.
	            	mConsumeFinishedListener.onConsumeFinished(new Purchase(sku), new IabResult(0, "Inventory refresh successful."));
				}
				break;
			case Rejected:
				Log.e(true, TAG, "Payment rejected for: " + sku);
				// Rejected and Error pass results with responses 3 and 6. The consume listener
				// treats them as failures, shows its alert and clears the wait screen.
				mConsumeFinishedListener.onConsumeFinished(new Purchase(sku), new IabResult(3, "Rejected."));
			break;
			case Error:
				Log.e(true, TAG, "Error paying for: " + sku);
				mConsumeFinishedListener.onConsumeFinished(new Purchase(sku), new IabResult(6, "Error."));
			break;
			// Any other status leaves the wait screen up and adds no credits.
			default:
			break;
		}
	}

	
	/**
	 * Results of the purchase flow launched with RC_REQUEST reach mPurchaseFinishedListener
	 * through mHelper.handleActivityResult. Results it does not handle go to the normal Activity
	 * handling.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	try {
	        Log.d(TAG, "onActivityResult(" + requestCode + ","
	        		+ resultCode + "," + data);
	        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) { 
	            super.onActivityResult(requestCode, resultCode, data);
	        } else {
		        Log.d(TAG, "onActivityResult handled by IABUtil.");
	        }
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught an Exception in onActivityResult", ex);
		
			setWaitScreen(false);
            updateUi(false, false);
		}
    }

    /** Accepts every purchase; the developer payload is not checked. */
    private boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }

    @Override
	protected void onStop() {
		super.onStop();
		
		// Cleared in onStop rather than onPause, so the flag stays true while the activity is
		// paused but still visible.
		sIsRunning = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		sIsRunning = true;
	}
	
	/**
	 * finish() then leads to onDestroy, which disposes the helper.
	 */
	private void onCloseButtonClicked(View view) {
		try {
			finish();
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught Exception while closing Credit Store Activity", ex);
		}
	}
	
	/**
	 * super.onDestroy() runs first. Disposing and nulling mHelper afterwards makes the pending
	 * inventory retry see null and return.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			Log.d(TAG, "Destroying helper.");
			if (mHelper != null) mHelper.dispose();
			mHelper = null;
		} catch(Throwable ex) {
			Log.e(true, TAG, "Caught an Exception in onDestroy", ex);
		}
	}
	
	/**
	 * animateCredits fades the balance text and writes the new number only when the fade-out ends.
	 * Otherwise the number is written at once. Button labels always come from the current price
	 * fields, and animatePrices adds a fade-in on all six buttons.
	 */
	private void updateUi(boolean animateCredits, boolean animatePrices) {
		if (animateCredits) {
			// false means each child animation keeps its own interpolator instead of sharing the
			// set's.
			AnimationSet creditsBalanceAnimation = new AnimationSet(false);
			
			// fade in
			AlphaAnimation creditsBalancefadeInAnimation = new AlphaAnimation(0, 1);
	        creditsBalancefadeInAnimation.setDuration(600);
	        creditsBalancefadeInAnimation.setStartOffset(0);
	        creditsBalancefadeInAnimation.setInterpolator(new AccelerateInterpolator());

			// fade out
			AlphaAnimation creditsBalanceFadeOutAnimation = new AlphaAnimation(1, 0);
			// The balance is re-read when the fade-out ends, so the number shown is the one stored
			// after onFinishConsumingCredits added the credits.
			creditsBalanceFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) { }
				
				@Override
				public void onAnimationRepeat(Animation animation) { }
				
				@Override
				public void onAnimationEnd(Animation animation) {
					try {
						TextView creditsBalance = (TextView)findViewById(R.id.teltevik_credits_store_credits_balance);
						creditsBalance.setText(Integer.toString(TeltevikStoreManager.getUserCreditsLeft()));
					} catch (Throwable ex) {
						Log.e(true, TAG, "Caught an Exception in onAnimationEnd", ex);
					}
				}
			});
			creditsBalanceFadeOutAnimation.setDuration(600);
			creditsBalanceFadeOutAnimation.setStartOffset(0);
			creditsBalanceFadeOutAnimation.setInterpolator(new DecelerateInterpolator());
			
			// Both children use start offset 0 and 600 ms, so they cover the same interval.
			creditsBalanceAnimation.addAnimation(creditsBalanceFadeOutAnimation);
			creditsBalanceAnimation.addAnimation(creditsBalancefadeInAnimation);
			creditsBalanceAnimation.setRepeatCount(0);
			
			TextView creditsBalance = (TextView)findViewById(R.id.teltevik_credits_store_credits_balance);
			creditsBalance.startAnimation(creditsBalanceAnimation);
		} else {
			TextView creditsBalance = (TextView)findViewById(R.id.teltevik_credits_store_credits_balance);
			creditsBalance.setText(Integer.toString(TeltevikStoreManager.getUserCreditsLeft()));
		}
		
		// Labels always come from the price fields, so they show "N/A" until prices are loaded.
		Button buy100CreditsButton = (Button)findViewById(R.id.teltevik_credits_store_100_coins_button);
		buy100CreditsButton.setText(mCreditsPrice100.readablePrice);
		
		Button buy250CreditsButton = (Button)findViewById(R.id.teltevik_credits_store_250_coins_button);
		buy250CreditsButton.setText(mCreditsPrice250.readablePrice);

		Button buy500CreditsButton = (Button)findViewById(R.id.teltevik_credits_store_500_coins_button);
		buy500CreditsButton.setText(mCreditsPrice500.readablePrice);

		Button buy1000CreditsButton = (Button)findViewById(R.id.teltevik_credits_store_1000_coins_button);
		buy1000CreditsButton.setText(mCreditsPrice1000.readablePrice);

		Button buy2000CreditsButton = (Button)findViewById(R.id.teltevik_credits_store_2000_coins_button);
		buy2000CreditsButton.setText(mCreditsPrice2000.readablePrice);

		Button buy3000CreditsButton = (Button)findViewById(R.id.teltevik_credits_store_3000_coins_button);
		buy3000CreditsButton.setText(mCreditsPrice3000.readablePrice);
	
		if (animatePrices) {
			// The buttons start at the config's locked-icon alpha and fade to 1 over 1200 ms.
			final float INITIAL_ENABLED_PRICE_BUTTON_ALPHA = TeltevikPrivateConfig.getInstance().lockedIconAlpha; // the price buttons start greyish and fade in
			
			AlphaAnimation fadeInAnimation = new AlphaAnimation(INITIAL_ENABLED_PRICE_BUTTON_ALPHA, 1);
			fadeInAnimation.setDuration(1200);
			fadeInAnimation.setStartOffset(0);
			fadeInAnimation.setInterpolator(new AccelerateInterpolator());
			
			// The same AlphaAnimation instance is started on all six buttons.
			buy100CreditsButton.startAnimation(fadeInAnimation);
			buy250CreditsButton.startAnimation(fadeInAnimation);
			buy500CreditsButton.startAnimation(fadeInAnimation);
			buy1000CreditsButton.startAnimation(fadeInAnimation);
			buy2000CreditsButton.startAnimation(fadeInAnimation);
			buy3000CreditsButton.startAnimation(fadeInAnimation);
		}
	}
	
	/**
	 * Shows or hides one lazily built progress dialog. Hiding is skipped when it is not showing,
	 * so callers may clear it repeatedly, and every error path does.
	 */
	void setWaitScreen(boolean set) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle("Connecting to Google Play");
			mProgressDialog.setMessage("Please wait..");
			mProgressDialog.setCanceledOnTouchOutside(false);		
			
			// Back finishes the store and closes the dialog. Returning true for every key consumes
			// all key events while the dialog is up.
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					try {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							// exit the store
							finish();
							mProgressDialog.dismiss();
						}
					} catch (Throwable ex) {
						Log.e(true, TAG, "Caught an Exception in onBack of the wait dialog", ex);
					}
					
					return true;
				}
			});
		}
		
		if (set) {
			Log.i(TAG, "Setting wait screen");
			mProgressDialog.show();
		} else if(mProgressDialog.isShowing()) {
			// Dismissing only a dialog that is showing keeps repeated clears from doing anything.
			Log.i(TAG, "Removing wait screen");
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Always shows message to the user in an alert. messageForLogs is logged as an error only when
	 * non-null, and callers pass null when the alert text is enough.
	 */
	void complain(String message, String messageForLogs) {
	    if (messageForLogs != null) {
	    	Log.e(true, TAG, messageForLogs);
	    }
	    alert(message);
	}

	void alert(String message) {
	    AlertDialog.Builder bld = new AlertDialog.Builder(this);
	    bld.setTitle("Error");
	    bld.setMessage(message);
	    // A null listener on the OK button just closes the dialog.
	    bld.setNeutralButton("OK", null);
	    Log.d(TAG, "Showing alert dialog: " + message);
	    bld.create().show();
	}
	
	/**
	 * Maps a configured credit SKU to its pack size, ignoring case. Unknown SKUs are logged and
	 * give 0, which flows into analytics as the amount.
	 */
	private int getCreditsSkuToAmount(String sku) {
		int amount;
        TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
        // Checked in order from 100 upward; if two configured SKUs matched the same string
        // ignoring case, the smaller pack would win.
        if (sku.equalsIgnoreCase(config.creditsSku100)) {
        	amount = 100;
        } else if (sku.equalsIgnoreCase(config.creditsSku250)) {
        	amount = 250;
        } else if (sku.equalsIgnoreCase(config.creditsSku500)) {
        	amount = 500;
        } else if (sku.equalsIgnoreCase(config.creditsSku1000)) {
        	amount = 1000;
        } else if (sku.equalsIgnoreCase(config.creditsSku2000)) {
        	amount = 2000;
        } else if (sku.equalsIgnoreCase(config.creditsSku3000)) {
        	amount = 3000;
        } else {
        	Log.e(true, TAG, "Unknown SKU: " + sku);
        	return 0;
        }
        return amount;
	}
	/**
	 * Same lookup as getCreditsSkuToAmount, but returns the stored Price, so the result reflects
	 * whatever the last inventory query or payment callback set.
	 */
	private Price getCreditsSkuToPrice(String sku) {
        TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
        if (sku.equalsIgnoreCase(config.creditsSku100)) {
        	return mCreditsPrice100;
        } else if (sku.equalsIgnoreCase(config.creditsSku250)) {
        	return mCreditsPrice250;
        } else if (sku.equalsIgnoreCase(config.creditsSku500)) {
        	return mCreditsPrice500;
        } else if (sku.equalsIgnoreCase(config.creditsSku1000)) {
        	return mCreditsPrice1000;
        } else if (sku.equalsIgnoreCase(config.creditsSku2000)) {
        	return mCreditsPrice2000;
        } else if (sku.equalsIgnoreCase(config.creditsSku3000)) {
        	return mCreditsPrice3000;
        } 
        
        // Unknown SKUs give NOT_AVAILABLE instead of null, so callers can call price.toString()
        // without a null check.
        Log.e(true, TAG, "Unknown SKU: " + sku);
    	return Price.NOT_AVAILABLE;
	}
	
	/**
	 * Queries the owned purchases and details for all six configured SKUs; the result arrives in
	 * mGotInventoryListener. The flag rides along to that listener and decides whether a
	 * connection failure shows an alert.
	 */
	private void startQueryInventory(boolean noNeedToComplainIfThereIsNoConnection) {
		List<String> allSkus = new ArrayList<String>();
    	TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
    	allSkus.add(config.creditsSku100);
    	allSkus.add(config.creditsSku250);
    	allSkus.add(config.creditsSku500);
    	allSkus.add(config.creditsSku1000);
    	allSkus.add(config.creditsSku2000);
    	allSkus.add(config.creditsSku3000);
    	Log.i(TAG, "Starting to query inventory");
    	// Throws IllegalStateException while another async operation is running; the retry path in
    	// mGotInventoryListener catches that and tries again.
    	mHelper.queryInventoryAsync(true, allSkus, mGotInventoryListener, noNeedToComplainIfThereIsNoConnection);
	}
	
	/**
	 * Holds one SKU's display price, its amount in regular units and its currency code, all as
	 * strings. Empty inputs become "N/A" with an error log, so each field is either a real value
	 * or "N/A" and never empty.
	 */
	public static class Price {
		
		/**
		 * Shared sentinel with every field set to "N/A"; the price fields start as this instance,
		 * and lookups return it on failure.
		 */
		protected static final Price NOT_AVAILABLE = new Price(TeltevikCreditsStoreActivity.NOT_AVAILABLE, TeltevikCreditsStoreActivity.NOT_AVAILABLE, TeltevikCreditsStoreActivity.NOT_AVAILABLE, TeltevikCreditsStoreActivity.NOT_AVAILABLE);
		
		/**
		 * The sku and the other strings should never be empty! (only null or NOT_AVAILABLE)
		 * If one of them is empty we won't blow up, but we will try to replace an empty string with NOT_AVAILABLE
		 * and log a REALLY loud error
		 * @param readablePrice
		 * @param priceMicros
		 * @param priceCurrency
		 * @param sku
		 */
		public Price(String readablePrice, String priceMicros, String priceCurrency, String sku) {
			// sku is set first because the setters below include it in their error logs.
			this.sku = sku;
			
			setReadablePrice(readablePrice);
			setPriceAmount(priceMicros);
			setPriceCurrency(priceCurrency);
		}
		
		/**
		 * Public and mutable; updateUi shows readablePrice as the button label, and toString
		 * includes the first three fields.
		 */
		public String readablePrice;
		public String priceAmount;
		public String priceCurrency;
		public String sku; //sku is the identifier for the purchase
		
		/**
		 * Replaces a null or empty display price with "N/A" so a button label is never blank.
		 */
		private void setReadablePrice(String readablePrice) {
			if (TextUtils.isEmpty(readablePrice)) {
				Log.e(true, TAG, "Readable price empty for SKU: " + sku);
				readablePrice = TeltevikCreditsStoreActivity.NOT_AVAILABLE;
			}
			
			this.readablePrice = readablePrice;
		}
		
		/**
		 * Turns a micros string into regular units. Empty becomes "N/A", "N/A" passes through
		 * unchanged, and an unparsable string is logged and becomes "N/A".
		 */
		private void setPriceAmount(String priceMicros) {
			if (TextUtils.isEmpty(priceMicros)) {
				Log.e(true, TAG, "Price amount empty for SKU: " + sku);
				priceAmount = TeltevikCreditsStoreActivity.NOT_AVAILABLE;
			} else {
				try {
					// The sentinel is checked first so that building NOT_AVAILABLE never reaches
					// Double.parseDouble.
					if (TeltevikCreditsStoreActivity.NOT_AVAILABLE.equals(priceMicros)) {
						priceAmount = priceMicros;
					} else {
						//we want regular units, not micros
						double priceAmountRegualrUnits = Double.parseDouble(priceMicros) / 1000000.0d;
						// For example, "1990000" parses to 1990000.0, divides to 1.99 and is
						// stored as "1.99".
						this.priceAmount = Double.toString(priceAmountRegualrUnits);
					}
				} catch(Exception ex) {
				 	Log.e(true, TAG, "Error converting price micros: " + priceMicros + ". for SKU: " + sku, ex);
					priceAmount = TeltevikCreditsStoreActivity.NOT_AVAILABLE;
				}
			}
		}
		
		/**
		 * Public, unlike the other setters; like them it replaces null or empty with "N/A".
		 */
		public void setPriceCurrency(String priceCurrency) {
			if (TextUtils.isEmpty(priceCurrency)) {
				Log.e(true, TAG, "Price currency empty for SKU: " + sku);
				priceCurrency = TeltevikCreditsStoreActivity.NOT_AVAILABLE;
			}
			
			this.priceCurrency = priceCurrency;
		}
		
		/**
		 * Used in the "Credits Purchased" analytics event as its label; the SKU is not included.
		 */
		@Override
		public String toString() {
			return "Readable price: " + readablePrice + ". PriceAmount: "
					+ priceAmount + " PriceCurrency: " + priceCurrency;
		}
	}
}
