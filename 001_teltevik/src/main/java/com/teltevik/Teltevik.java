package com.teltevik;

import android.content.Context;
import android.text.Spannable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.emoticons.button.TeltevikEmoticonsButtonMaker;
import com.teltevik.quick.action.QuickAction;
import com.teltevik.service.utils.TeltevikServiceUtils;

/**
 * An {@link Teltevik} object is the "adapter" between the user of Teltevik and the Teltevik code inside the library. In order to use
 * Teltevik, the user needs to initialize Teltevik using {@link Teltevik#init(Context)} function and then use the {@link TeltevikEditText}
 * and {@link TeltevikTextView} controls instead of the standard EditText and TextView. <br>
 * <br>
 * Watch the documentation of {@link TeltevikEditText} and {@link TeltevikTextView} for further instructions about how to use them
 * 
 */
public class Teltevik {

	private static final String	TAG	= "Teltevik";

	/**
	 * Initializes Teltevik and its configuration. Does nothing if Teltevik is already initialized.
	 * 
	 */
	public static void init(Context context) {
		// The already-initialized check comes before the null check, so a repeated call with a
		// null context returns quietly instead of throwing.
		if (isInit())
			return;

		if (context == null)
			throw new IllegalArgumentException("Context cannot be null");

		Log.i(TAG, "Initializing Teltevik version " + TeltevikServiceUtils.SDK_VERSION);

		TeltevikConfiguration.init(context);
	}

	/**
	 * Determine whether Teltevik is initialized in this android app context
	 * 
	 * @return true if Teltevik is initialized and false otherwise
	 */
	public static boolean isInit() {
		return TeltevikConfiguration.isInit();
	}

	/**
	 * Closes all the opened popups (quick action popups and emoticons button popups). You should run this function when the popups are
	 * opened, for example when the user clicks the back button or when you move this activity view to the background.
	 * 
	 * @return true if any popup was opened and false otherwise
	 */
	public static boolean closeAllOpenedPopups() {
		TeltevikStatics.makeSureTeltevikIsInitialized(false);

		try {
			// The non-short-circuit | makes sure button popups are dismissed even when a quick
			// action was already closed. If either call throws, the exception is logged and false
			// is returned, and any remaining dismiss call is skipped.
			return QuickAction.dismissAllOpenedQuickActions() | TeltevikEmoticonsButtonMaker.dismissAllOpenedButtonPopups();
		} catch (Exception e) {
			Log.e(true, TAG, "Caught an Exception in closeAllOpenedPopups", e);
			return false;
		}
	}

	/**
	 * Removes the Teltevik encoding from a message and returns the original text, e.g. before sending it to a web server which doesn't
	 * support Teltevik.
	 * 
	 * @param context
	 *            Some string operations requires a context to operate against. This argument holds a reference to a Context object to do so
	 * @param text
	 *            the text to be changed to the original text
	 * @return the text after replace its Teltevik content to the original text
	 */
	public static String getOriginalString(Context context, String text) {
		TeltevikStatics.makeSureTeltevikIsInitialized(false);

		return TeltevikIconConverter.getOriginalString(context, text);
	}

	/**
	 * Takes a text with the Teltevik icons in it and returns encoded text in which all the Teltevik icons are replaced with text representing
	 * them.
	 * 
	 * @param input
	 *            the text to be encoded (including the Teltevik icons as they appear in the box with their representing text)
	 * @return the encoded text
	 */
	public static String encodeMessage(Spannable input) {
		TeltevikStatics.makeSureTeltevikIsInitialized(false);

		return TeltevikIconConverter.replaceTeltevikIconsWithText(input);
	}

	/**
	 * Same as makeTeltevikEmoticonsButton(ImageView imageView, ... ), for callers that pass an ImageButton.
	 */
	public static boolean makeTeltevikEmoticonsButton(ImageButton imageButton, LinearLayout popupLocation, LinearLayout rootLayout,
			TeltevikEditText teltevikEditText) {
		// The cast is needed: without it, overload resolution picks this ImageButton overload
		// again, and the method recurses until the stack overflows.
		return makeTeltevikEmoticonsButton((ImageView) imageButton, popupLocation, rootLayout, teltevikEditText);
	}

	/**
	 * Turn an ImageView into an Teltevik emoticon button
	 * 
	 * @param imageView
	 *            an Teltevik emoticon button
	 * @param popupLocation
	 *            the emoticons view will position itself above the bounds rectangle of this view
	 * @param rootLayout
	 *            the view that the emoticon popup should cover (minus the popup location)
	 * @param teltevikEditText
	 *            the {@link TeltevikEditText} instance that will receive the emoticon when one is selected
	 */
	public static boolean makeTeltevikEmoticonsButton(ImageView imageView, LinearLayout popupLocation, LinearLayout rootLayout,
			TeltevikEditText teltevikEditText) {
		TeltevikStatics.makeSureTeltevikIsInitialized(false);

		// A new maker is created on every call; this class keeps no reference to it.
		TeltevikEmoticonsButtonMaker teltevikEmoticonsButtonMaker = new TeltevikEmoticonsButtonMaker();
		return teltevikEmoticonsButtonMaker.makeButtonTeltevikEmoticonsButton(imageView, popupLocation, rootLayout, teltevikEditText);
	}

}
