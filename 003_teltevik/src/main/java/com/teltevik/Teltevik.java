/*
 * Static entry point to the SDK. init stores the caller's context once per process, skips any
 * process whose name ends in ":TeltevikService", and passes the contexts to TeltevikStatics. Most
 * public methods call makeSureTeltevikIsInitialized, hand off to the icon converter, the popup
 * classes or the emoticons button maker, catch any Throwable and return a fallback value.
 * Configuration stores the suggestion flags as booleans in SharedPreferences, reports each change
 * to analytics, and posts a config re-parse to the main thread. setPrivateConfigProperties copies
 * the stored flags onto a TeltevikPrivateConfig.
 */
package com.teltevik;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.billing.ITeltevikPaymentCallback;
import com.teltevik.data.TeltevikBackendSyncChecker;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.emoticons.button.TeltevikEmoticonsButtonMaker;
import com.teltevik.quick.action.QuickAction;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.security.InvalidParameterException;
import java.util.List;

public class Teltevik {

	private static final String TAG = "Teltevik";

	/**
	 * Set to true only at the end of an init call that gets past the service-process check and
	 * TeltevikStatics.init.
	 */
	private static boolean isInit = false;
	/**
	 * Read by encodeMessage and decodeMessage; it stays null until init has stored it.
	 */
	private static Context sApplicationContext;
	private static Configuration sConfiguration;
	/**
	 * The context passed to init, as given; the config re-parse posted by
	 * Configuration.updatePrivateConfig reads it.
	 */
	static Context sContext;

                /**
                 * makeButtonTeltevikEmoticonsButton passes this listener unchanged to
                 * TeltevikEmoticonsButtonMaker.
                 */
                public static interface OnTeltevikEmoticonsKeyboardListener {
		public void onShow();
		public void onHide();
	}

                /**
                 * Synchronized on the class, so two concurrent first calls cannot both pass the
                 * isInit check and both initialize.
                 */
                public static synchronized void init(Context context) {
		
                                if(isInit()) {
                                               Log.i(TAG, "Not initializing Teltevik because it is already initialized");
                                               return;
                                }

		// If the lookup below fails, processName stays empty, the service check does not match,
		// and init goes on.
		String processName = "";
		try {
			int pid = android.os.Process.myPid();
			ActivityManager manager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
			List<ActivityManager.RunningAppProcessInfo> appProcesses = manager.getRunningAppProcesses();
			// The loop does not break, so the last entry matching this pid sets the name.
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses){
				if (appProcess.pid == pid){
					processName = appProcess.processName;
				}
			}

		} 
		catch (Throwable tr) {
			android.util.Log.e(TAG, "Caught an Exception in closeAllOpenedPopups", tr);
			tr.printStackTrace();
		}

                               // Calls made from a process whose name ends in ":TeltevikService"
                               // return without initializing, and isInit stays false there.
                               if(processName != null && processName.endsWith(":TeltevikService")) {
                                               Log.i(TAG, "Not initializing Teltevik because it is called from the Teltevik Service");
                                               return;
                               }

                               android.util.Log.i(TAG, "Initializing Teltevik version " + TeltevikServiceUtils.SDK_VERSION);
		
		// With a null context, getSystemService above already threw inside the try and was caught,
		// so execution reaches this point with processName empty and throws here; isInit stays
		// false.
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null");
		}

		sContext = context;
		sApplicationContext = context.getApplicationContext();
		// Configuration's constructor calls this same init with true as the last argument, not
		// false.
		TeltevikStatics.init(sApplicationContext, sContext, false);
                                // Set last, so if TeltevikStatics.init throws, isInit stays false
                                // and a later call tries again.
                                isInit = true;
	}
	
               public static boolean isInit() {
		return isInit;
	}
	
	/**
	 * Returns true if either kind of popup reported a dismissal, and false if an exception was
	 * caught.
	 */
	public static boolean closeAllOpenedPopups() {
		TeltevikStatics.makeSureTeltevikIsInitialized(false);
		try {
			// Non-short-circuit OR so that both kinds of popups are always dismissed
			return QuickAction.dismissAllOpenedQuickActions() | TeltevikEmoticonsButtonMaker.dismissAllOpenedButtonPopups();
		} catch (Throwable tr) {
			Log.e(true, TAG, "Caught an Exception in closeAllOpenedPopups", tr);
		}
		return false;
	}

	/**
	 * Returns the message in its original form
	 * @param textWithIcons the text to be converted. If null, an empty string is used
	 * @return the original string
	 */
	public static String getOriginalString(Context context, Spannable textWithIcons) {

		TeltevikStatics.makeSureTeltevikIsInitialized(false);

		// Replacing null with an empty Editable gives the converter a non-null input, so the
		// fallback below returns "".
		if (textWithIcons == null) {
			textWithIcons = Editable.Factory.getInstance().newEditable("");
		}


		try {
			return TeltevikIconConverter.getOriginalString(context, textWithIcons);			
		}
		catch (Throwable tr) {
			Log.e(true, TAG, "Caught an Exception in getOriginalString", tr);
		}
		// Reached only when the converter throws. toString returns the plain characters without
		// the icon spans.
		return textWithIcons.toString();
	}
	
	/**
	 * Used to encode a spannable object with Teltevik icons
	 * to a string that can be sent as a normal non spannable string.
	 * @param textWithIcons the text to be encoded
	 * @return the encoded string, or null if textWithIcons is null
	 */
	public static String encodeMessage(Spannable textWithIcons) {
		// This check comes before makeSureTeltevikIsInitialized, so a null message returns null
		// without touching initialization.
		if (textWithIcons == null) {
			Log.w(false, TAG, "Trying to encode a null message. Returning null");
			return null;
		}
		

		TeltevikStatics.makeSureTeltevikIsInitialized(false);
		
		try {
			// Uses sApplicationContext, which only init sets, not a context from the caller.
			return TeltevikIconConverter.encodeMessage(textWithIcons, sApplicationContext, true, null, false);
		} catch (Throwable tr) {
			Log.e(true, TAG, "Caught exception while encoding message. Returning original message", tr);
		}
		
		return textWithIcons.toString();
	}
	



	/**
	 * Decodes the input string and replaces Teltevik icons keywords with the image
	 * @param text - Text containing Teltevik icons keywords
	 * @return spannable with the string with all the icons replaced
	 */
	public static Editable decodeMessage(CharSequence text, IIconInfoDisplayer iconInfoDisplayer, ITeltevikTextContainer textContainer, boolean smallImages) {
		
		TeltevikStatics.makeSureTeltevikIsInitialized(false);
		
		if(text == null)
			text = "";
		
		// Decoding edits this fresh copy in place, so the caller's CharSequence is never changed.
		// If the converter throws, e is returned with whatever edits were made before the failure.
		Editable e = Editable.Factory.getInstance().newEditable(text.toString());

		try {
			TeltevikIconConverter.decodeMessage(sApplicationContext, e, null, iconInfoDisplayer, textContainer, TeltevikPhraseReplacementData.getDataParser(), null, smallImages);
		} catch (Throwable tr) {
			Log.e(true, TAG, "Caught an Exception in decodeMessage", tr);
		}
		
		return e;
	}


	/**
	 * The placeholder may be null; the five-argument overload passes null. Returns false if the
	 * maker throws.
	 */
	public static boolean makeButtonTeltevikEmoticonsButton(View teltevikEmoticonsButton, LinearLayout teltevikEmoticonsButtonPlaceholder, ViewGroup contentRoot, TeltevikEditText teltevikEditText, OnTeltevikEmoticonsKeyboardListener onShowListener, boolean usePadding) {
		TeltevikStatics.makeSureTeltevikIsInitialized(false);
		
		try {
			return new TeltevikEmoticonsButtonMaker().makeButtonTeltevikEmoticonsButton(teltevikEmoticonsButton, teltevikEmoticonsButtonPlaceholder, contentRoot, teltevikEditText, onShowListener, usePadding);
		}
		catch (Throwable tr) {
			Log.e(true, TAG, "Caught an Exception in makeButtonTeltevikEmoticonsButton", tr);
		}
		return false;
	}
	
	/**
	 * Makes a View clickable to open the Teltevik Emoticons keyboard
	 * @param teltevikEmoticonsButton the button that will open the Teltevik Emoticons keyboard
	 * @param contentRoot the root of the view containing the input views that the keyboard will be attached to
	 * @param teltevikEditText the EditText that will be used for receiving the keyboard input
	 * @return true on success
	 */
	public static boolean makeButtonTeltevikEmoticonsButton(View teltevikEmoticonsButton, ViewGroup contentRoot, TeltevikEditText teltevikEditText, OnTeltevikEmoticonsKeyboardListener onShowListener, boolean usePadding) {
		TeltevikStatics.makeSureTeltevikIsInitialized(false);
		return makeButtonTeltevikEmoticonsButton(teltevikEmoticonsButton, null, contentRoot, teltevikEditText, onShowListener, usePadding);
	}

	/**
	 * A single public slot: each register call replaces the previous callback, and
	 * getPaymentCallback returns null until a callback is registered.
	 */
	public static ITeltevikPaymentCallback mPaymentCallback;
	public static void registerPaymentCallback(ITeltevikPaymentCallback callback) {
		mPaymentCallback = callback;
	}
	public static ITeltevikPaymentCallback getPaymentCallback() {
		return mPaymentCallback;
	}


	
	public static class Configuration {
		
		/**
		 * These keys live in the TeltevikServiceUtils.SHARED_PREFERENCES file.
		 * setPrivateConfigProperties reads the same keys back.
		 */
		private static final String KEY_CONTEXTUAL_ICON_SUGGESTIONS = "com.teltevik.CONTEXTUAL_ICON_SUGGESTIONS";
		private static final String KEY_CONTEXTUAL_ANIMATIONS_SUGGESTIONS = "com.teltevik.CONTEXTUAL_ANIMATIONS_SUGGESTIONS";
		private static final String KEY_CONTEXTUAL_MUSIC_SUGGESTIONS = "com.teltevik.CONTEXTUAL_MUSIC_SUGGESTIONS";
		private static final String KEY_CONTEXTUAL_LOCATION_BASED_SUGGESTIONS = "com.teltevik.CONTEXTUAL_LOCATION_BASED_SUGGESTIONS";
		private static final String KEY_CONTEXTUAL_CONTENT_SUGGESTIONS = "com.teltevik.CONTEXTUAL_CONTENT_SUGGESTIONS";
		private static final String KEY_CONTEXTUAL_SUGGESTIONS = "com.teltevik.CONTEXTUAL_SUGGESTIONS";
		private Context mContext;
		/**
		 * mPerformUpdate gates the sync, as the javadoc on setConfigProperty explains.
		 * mValueUpdated is set on every write and cleared only when a sync starts, so a write made
		 * by a nested call is seen by the outer call's check.
		 */
		private boolean mPerformUpdate = true;
		private boolean mValueUpdated = false;
		
                                /**
                                 * context must not be null, because getApplicationContext is
                                 * called on it; getConfiguration checks for null before it gets
                                 * here.
                                 */
                                public Configuration(Context context) {
			mContext = context.getApplicationContext();
			TeltevikStatics.init(mContext, context, true);
		}
                                
                                public static void suspendNetworkUse() {
                                }
                                
                                public static void resumeNetworkUse() {
                                }

		public void enableContextualIconSuggestions(boolean enable) {
			Log.i(TAG, "enableContextualIconSuggestions called with param: " + enable);
			try {
				setConfigProperty(KEY_CONTEXTUAL_ICON_SUGGESTIONS, enable, null);
			}
			catch (Throwable tr) {
				Log.e(true, TAG, "Caught exception in enableContextualIconSuggestions. Value: " + enable, tr);
			}
		}

		public void enableContextualAnimationsSuggestions(boolean enable) {
			Log.i(TAG, "enableContextualAnimationsSuggestions called with param: " + enable);
			setConfigProperty(KEY_CONTEXTUAL_ANIMATIONS_SUGGESTIONS, enable, null);
		}

		public void enableContextualMusicSuggestions(boolean enable) {
			Log.i(TAG, "enableContextualMusicSuggestions called with param: " + enable);
			setConfigProperty(KEY_CONTEXTUAL_MUSIC_SUGGESTIONS, enable, null);
		}

		public void enableContextualLocationBasedSuggestions(boolean enable) {
			Log.i(TAG, "enableContextualLocationBasedSuggestions called with param: " + enable);
			setConfigProperty(KEY_CONTEXTUAL_LOCATION_BASED_SUGGESTIONS, enable, null);
		}

		public void enableContextualContentSuggestions(boolean enable) {
			Log.i(TAG, "enableContextualContentSuggestions called with param: " + enable);
			setConfigProperty(KEY_CONTEXTUAL_CONTENT_SUGGESTIONS, enable, new Runnable() {
				
				@Override
				public void run() {
				}
			});
		}

		public void enableContextualSuggestions(boolean enable) {
			Log.i(TAG, "enableContextualSuggestions called with param: " + enable);
			setConfigProperty(KEY_CONTEXTUAL_SUGGESTIONS, enable, new Runnable() {
				
				@Override
				public void run() {
				}
			});
		}
		
		
		// Get
		public boolean isContextualIconSuggestionsEnabled() {
			// The getters read the in-memory TeltevikPrivateConfig field, not SharedPreferences,
			// and return true if reading it throws.
			try {
				boolean value = TeltevikPrivateConfig.getInstance().contextualIconSuggestionsEnabled;
				Log.i(TAG, "isContextualIconSuggestionsEnabled called. Returning:  false");
				return value;
			} catch (Throwable tr) {
				Log.e(true, TAG, "Caught exception in isContextualIconSuggestionsEnabled", tr);
				return true;
			}
		}

		public boolean isContextualAnimationSuggestionsEnabled() {
			try {
				boolean value = TeltevikPrivateConfig.getInstance().contextualAnimationsSuggestionsEnabled;
				Log.i(TAG, "isContextualAnimationSuggestionsEnabled called. Returning:  false");
				return value;
			} catch (Throwable tr) {
				Log.e(true, TAG, "Caught exception in isContextualAnimationSuggestionsEnabled", tr);
				return true;
			}
		}

		public boolean isContextualMusicSuggestionsEnabled() {
			try {
				boolean value = TeltevikPrivateConfig.getInstance().contextualMusicSuggestionsEnabled;
				Log.i(TAG, "isContextualMusicSuggestionsEnabled called. Returning:  false");
				return value;
			} catch (Throwable tr) {
				Log.e(true, TAG, "Caught exception in isContextualMusicSuggestionsEnabled", tr);
				return true;
			}
		}

		public boolean isContextualLocationBasedSuggestionsEnabled() {
			try {
				boolean value = TeltevikPrivateConfig.getInstance().contextualLocationBasedSuggestionsEnabled;
				Log.i(TAG, "isContextualLocationBasedSuggestionsEnabled called. Returning:  false");
				return value;
			} catch (Throwable tr) {
				Log.e(true, TAG, "Caught exception in isContextualLocationBasedSuggestionsEnabled", tr);
				return true;
			}
		}

		public boolean isContextualContentSuggestionsEnabled() {
			try {
				boolean value = TeltevikPrivateConfig.getInstance().contextualContentSuggestionsEnabled;
				Log.i(TAG, "isContextualContentSuggestionsEnabled called. Returning:  false");
				return value;
			} catch (Throwable tr) {
				Log.e(true, TAG, "Caught exception in isContextualContentSuggestionsEnabled", tr);
				return true;
			}
		}

		public boolean isContextualSuggestionsEnabled(boolean enable) {
			try {
				boolean value = TeltevikPrivateConfig.getInstance().contextualSuggestionsEnabled;
				Log.i(TAG, "isContextualSuggestionsEnabled called. Returning:  false");
				return value;
			} catch (Throwable tr) {
				Log.e(true, TAG, "Caught exception in isContextualSuggestionsEnabled", tr);
				return true;
			}
		}
		
		private void updatePrivateConfig() {
			// Posting to the main looper runs the parse later on the main thread, after
			// setConfigProperty has returned and released its lock.
			Handler h = new Handler(Looper.getMainLooper());

			h.post(new NonThrowingRunnable(Teltevik.TAG,"Teltevik config parsing","") {
				@SuppressLint("NewApi")
				@Override
				public void innerRun() {
					TeltevikBackendSyncChecker.parseConfingAndKeywordsIfNecessary(sContext, true, true);
				}
			});


		}
		
		/**
		 * Not reentrant-safe on its own: mPerformUpdate is cleared on entry so a propertyChanged
		 * callback that calls another setter on this instance (the lock is reentrant) records its
		 * change without starting a second sync. Only a call that saw the flag true can run the
		 * sync, only when a change was recorded, and each call puts the flag back as it found it.
		 */
		private synchronized void setConfigProperty(String key, boolean newValue, Runnable propertyChanged) {
			// Example: an outer call finds the flag true and the value changed, so it writes and
			// sets mValueUpdated. A nested setter called from propertyChanged sees the flag false
			// and writes without syncing. The outer call then starts exactly one sync. A call
			// whose value matches the stored one writes nothing and syncs only if mValueUpdated
			// was already true.
			boolean performUpdate = mPerformUpdate;
			try {
				mPerformUpdate = false;
				Boolean currentValue = getConfigProperty(key);
				// currentValue is null when the key has never been stored, so the first set always
				// writes, even a value equal to the default. Null is tested first, so unboxing it
				// for the comparison cannot throw.
				if(currentValue == null || newValue != currentValue) {
					SharedPreferences prefs = mContext.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean(key, newValue);
					
					// commit writes synchronously, so the new value is stored before the re-parse
					// is posted.
					edit.commit();
					
					mValueUpdated = true;
					
					AnalyticsReporter.reportUserConfigChanged(key, currentValue, newValue);
					
					if(propertyChanged != null) {
						propertyChanged.run();
					}
				}

				// Only the outermost call (the one that found mPerformUpdate true) triggers the sync
				if(performUpdate && mValueUpdated) {
					// The finally block then sets mPerformUpdate back to performUpdate, which is
					// true on this path.
					mPerformUpdate = true;
					mValueUpdated = false;
					updatePrivateConfig();
				}

			} 
			catch (Throwable tr) {
				Log.e(true, TAG, "Caught exception in setConfigProperty. Key: " + key + ". Value: " + newValue, tr);				
			}
			finally {
				mPerformUpdate = performUpdate;
			}
		}
		
		/**
		 * Returns null for a key that was never stored, which setConfigProperty treats as
		 * "changed". The default of true is never used, because contains is checked first.
		 */
		private synchronized Boolean getConfigProperty(String key) {
			SharedPreferences prefs = mContext.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
			if(!prefs.contains(key)) {
				return null;
			}

			return prefs.getBoolean(key, true);
		}
		
		/**
		 * Static synchronized locks Configuration.class, not the instance lock held by
		 * setConfigProperty.
		 */
		private synchronized static boolean getConfigProperty(Context c, String key, boolean defaultValue) {
			SharedPreferences prefs = c.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
			return prefs.getBoolean(key, defaultValue);
		}
		
		/**
		 * Each flag passes its current config value as the default, so only keys that were stored
		 * override it. If a read throws partway, the fields read before it keep their new values.
		 */
		public static void setPrivateConfigProperties(Context context, TeltevikPrivateConfig config) {
			try {
				config.contextualIconSuggestionsEnabled = getConfigProperty(context, KEY_CONTEXTUAL_ICON_SUGGESTIONS, config.contextualIconSuggestionsEnabled); 
				config.contextualAnimationsSuggestionsEnabled = getConfigProperty(context, KEY_CONTEXTUAL_ANIMATIONS_SUGGESTIONS, config.contextualAnimationsSuggestionsEnabled); 
				config.contextualMusicSuggestionsEnabled = getConfigProperty(context, KEY_CONTEXTUAL_MUSIC_SUGGESTIONS, config.contextualMusicSuggestionsEnabled); 
				config.contextualLocationBasedSuggestionsEnabled = getConfigProperty(context, KEY_CONTEXTUAL_LOCATION_BASED_SUGGESTIONS, config.contextualLocationBasedSuggestionsEnabled); 
				config.contextualContentSuggestionsEnabled = getConfigProperty(context, KEY_CONTEXTUAL_CONTENT_SUGGESTIONS, config.contextualContentSuggestionsEnabled); 
				config.contextualSuggestionsEnabled = getConfigProperty(context, KEY_CONTEXTUAL_SUGGESTIONS, config.contextualSuggestionsEnabled); 
				
			}
			catch (Throwable tr) {
				Log.e(true, TAG, "Caught exception while parsing user config", tr);
			}
		}
		
	}
	
	/**
	 * Not synchronized. The first non-null context creates the single shared instance, and later
	 * contexts only pass the null check.
	 */
	public static Configuration getConfiguration(Context context) {
		if (context == null) {
			throw new InvalidParameterException("ctx must not be null");
		}
		
		if (sConfiguration == null) {
			sConfiguration = new Configuration(context);
		} 
		
		return sConfiguration;
	}
}
