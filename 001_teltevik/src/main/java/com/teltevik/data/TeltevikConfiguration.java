package com.teltevik.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Pair;

import com.teltevik.Log;
import com.teltevik.Utils;

/**
 * Holds the configuration needed to interact with Teltevik.
 * <p/>
 * Values are read in {@link #init(android.content.Context)} from the application's resources
 * (string, integer and bool resources named "teltevik_..."). A value that is not found keeps its default.
 * The upgrade url ("teltevik_upgradeUrl") is mandatory.
 * <p/>
 * Some of the values can also be changed in code via their public setters.
 */
public class TeltevikConfiguration {

    /**
     * Verbosity of logs
     */
    public static enum Verbosity {
        Verbose,

        Debug,

        Statistical,

        Info,

        Warning,

        Error,

        Billing,

        Off
    }

    /**
     * These defaults are in dp and apply when the matching "teltevik_icon..." integer resource is
     * absent.
     */
    private static int sIconInTextViewSize = 60;
    private static int sIconInEditTextSize = 60;
    private static int sIconInSuggestionPopupSize = 80;
    private static boolean sUseSmallerIconsInIconsOnDemendPopup = false;
    private static boolean sUseEditTextTutorial = true;
    private static boolean sUseTextViewTutorial = false;
    private static int sMaxTimesToShowTutorial = 3;
    private static int sNumberOfWordsRequiredToShowTutorialAgain = 7;
    private static int sWordHighlightColor = Color.GREEN;

    private static boolean sCreditsStoreEnabled = true;
    private static int sCreditsStoreInitialCredits = 100;
    private static String sCreditsSku100 = "teltevik_100_credits";
    private static String sCreditsSku250 = "teltevik_250_credits";
    private static String sCreditsSku500 = "teltevik_500_credits";
    private static String sCreditsSku1000 = "teltevik_1000_credits";
    private static String sCreditsSku2000 = "teltevik_2000_credits";
    private static String sCreditsSku3000 = "teltevik_3000_credits";

    private final static String DEFAULT_PUBLIC_KEY = "!!MUST REPLACE THIS with your app's public key";
    /**
     * This is replaced only when "teltevik_app_public_key_for_credits_store" is present and valid.
     * Otherwise getAppPublicKeyForCreditsStore returns DEFAULT_PUBLIC_KEY itself.
     */
    private static String sAppPublicKeyForCreditsStore = DEFAULT_PUBLIC_KEY;

    /**
     * This is kept in the same form setUpgradeMessage produces: two leading newlines and a
     * trailing space.
     */
    private static String upgradeMessage = "\n\nThis message contains emoticons which you can see after upgrading to the latest version from: ";
    /**
     * After a successful init this default is always replaced, because the url resource is
     * mandatory and setUpgradeUrl either stores it or throws.
     */
    private static String upgradeUrl = "http://www.teltevik.com/index.html";
    private final static String TAG = "Teltevik Configuration";

    private static Context sContext;

    private static boolean sDisableBackgroundThread = false;

    @SuppressLint("NewApi")
    public static void init(Context context) {
        // A null context throws before sContext is touched.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        } else {
            // The application context is kept instead of the given one, so this static field never
            // holds on to an Activity.
            sContext = context.getApplicationContext();
        }

        // All resources are read before any value is applied. A missing "teltevik_upgradeUrl"
        // throws here, from verifyMandatoryResourceId, so none of the steps below run and every
        // setting keeps its previous value. Only sContext has already been replaced by then.
        Pair<Boolean, String> upgradeUrlConfig = getResourceString("teltevik_upgradeUrl", true, sContext);
        Pair<Boolean, String> upgradeMessageConfig = getResourceString("teltevik_upgradeMessage", false, sContext);
        Pair<Boolean, Integer> iconInEditTextSize = getResourceInt("teltevik_iconInEditTextSize", false, sContext);
        Pair<Boolean, Integer> iconInTextViewSize = getResourceInt("teltevik_iconInTextViewSize", false, sContext);
        Pair<Boolean, Integer> iconInSuggestionPopupSize = getResourceInt("teltevik_iconInSuggestionPopupSize", false, sContext);
        Pair<Boolean, Boolean> useSmallerIconsInIconsOnDemendPopup = getResourceBoolean("teltevik_useSmallerIconsInIconsOnDemendPopup", false, sContext);
        Pair<Boolean, Integer> numberOfWordsRequiredToShowTutorialAgain = getResourceInt("teltevik_numberOfWordsRequiredToShowTutorialAgain", false, sContext);
        Pair<Boolean, Integer> maxTimesToShowTutorial = getResourceInt("teltevik_maxTimesToShowTutorial", false, sContext);
        Pair<Boolean, Boolean> useEditTextTutorial = getResourceBoolean("teltevik_useEditTextTutorial", false, sContext);
        Pair<Boolean, Boolean> useTextViewTutorial = getResourceBoolean("teltevik_useTextViewTutorial", false, sContext);
        // This is looked up with type "integer", so the highlight color must be declared as an
        // integer resource holding the ARGB value. A color resource with this name is not found,
        // and green stays in effect.
        Pair<Boolean, Integer> wordHighlightColor = getResourceInt("teltevik_wordHighlightColor", false, sContext);
        Pair<Boolean, Boolean> disableBackgroundThread = getResourceBoolean("teltevik_disableBackgroundThread", false, sContext);

        Pair<Boolean, Boolean> creditsStoreEnabled = getResourceBoolean("teltevik_enable_credits_store", false, sContext);
        Pair<Boolean, String> appPublicKeyForCreditsStore = getResourceString("teltevik_app_public_key_for_credits_store", false, sContext);
        Pair<Boolean, Integer> creditsStoreInitialCredits = getResourceInt("teltevik_store_initial_credits", false, sContext);
        Pair<Boolean, String> creditsSku100 = getResourceString("teltevik_100_credits_sku", false, sContext);
        Pair<Boolean, String> creditsSku250 = getResourceString("teltevik_250_credits_sku", false, sContext);
        Pair<Boolean, String> creditsSku500 = getResourceString("teltevik_500_credits_sku", false, sContext);
        Pair<Boolean, String> creditsSku1000 = getResourceString("teltevik_1000_credits_sku", false, sContext);
        Pair<Boolean, String> creditsSku2000 = getResourceString("teltevik_2000_credits_sku", false, sContext);
        Pair<Boolean, String> creditsSku3000 = getResourceString("teltevik_3000_credits_sku", false, sContext);

        // Most setters validate and may throw IllegalArgumentException. A bad value, such as an
        // icon size of 0 or an empty sku string, stops init partway. Settings applied before it
        // keep their new values, and those after it keep their old ones.
        if (disableBackgroundThread.first) {
            setDisableBackgroundThread(disableBackgroundThread.second);
        }
        if (iconInEditTextSize.first) {
            setIconInEditTextSize(iconInEditTextSize.second);
        }
        if (iconInSuggestionPopupSize.first) {
            setIconInSuggestionPopupSize(iconInSuggestionPopupSize.second);
        }
        if (iconInTextViewSize.first) {
            setIconInTextViewSize(iconInTextViewSize.second);
        }
        if (useSmallerIconsInIconsOnDemendPopup.first) {
            setUseSmallerIconsInIconsOnDemendPopup(useSmallerIconsInIconsOnDemendPopup.second);
        }


        // None of the setters applied above this call invoke
        // TeltevikStatics.makeSureTeltevikIsInitialized, and every setter below does. Moving one of
        // them above this line changes when that check runs relative to the private config's init.
        TeltevikPrivateConfig.init(sContext, false);


        //The upgrade url is mandatory, so it is always set
        setUpgradeUrl(upgradeUrlConfig.second);

        if (upgradeMessageConfig.first) {
            setUpgradeMessage(upgradeMessageConfig.second);
        }
        if (numberOfWordsRequiredToShowTutorialAgain.first) {
            setNumberOfWordsRequiredToShowTutorialAgain(numberOfWordsRequiredToShowTutorialAgain.second);
        }
        if (maxTimesToShowTutorial.first) {
            setMaxTimesToShowTutorial(maxTimesToShowTutorial.second);
        }
        if (useEditTextTutorial.first) {
            setUseEditTextTutorial(useEditTextTutorial.second);
        }
        if (useTextViewTutorial.first) {
            setUseTextViewTutorial(useTextViewTutorial.second);
        }
        if (wordHighlightColor.first) {
            setWordHighlightColor(wordHighlightColor.second);
        }
        if (creditsStoreEnabled.first) {
            setCreditsStoreEnabled(creditsStoreEnabled.second);
        }
        if (appPublicKeyForCreditsStore.first) {
            setAppPublicKeyForCreditsStore(appPublicKeyForCreditsStore.second);
        }
        if (creditsStoreInitialCredits.first) {
            setCreditsStoreInitialCredits(creditsStoreInitialCredits.second);
        }
        if (creditsSku100.first) {
            setCreditsSku100(creditsSku100.second);
        }
        if (creditsSku250.first) {
            setCreditsSku250(creditsSku250.second);
        }
        if (creditsSku500.first) {
            setCreditsSku500(creditsSku500.second);
        }
        if (creditsSku1000.first) {
            setCreditsSku1000(creditsSku1000.second);
        }
        if (creditsSku2000.first) {
            setCreditsSku2000(creditsSku2000.second);
        }
        if (creditsSku3000.first) {
            setCreditsSku3000(creditsSku3000.second);
        }


    }

    /**
     * This setter is private and only called from init, so the flag can only be set through the
     * "teltevik_disableBackgroundThread" bool resource.
     */
    private static void setDisableBackgroundThread(boolean disable) {
        sDisableBackgroundThread = disable;
    }

    /**
     * Unlike most getters here, this one skips makeSureTeltevikIsInitialized and returns the field
     * directly. It is false until init applies the resource.
     */
    public static boolean getDisableBackgroundThread() {
        return sDisableBackgroundThread;
    }


    /**
     * @return The size of the icon that will be displayed in the suggestion popup in dp
     */
    public static int getIconInSuggestionPopupSize() {
        return sIconInSuggestionPopupSize;
    }


    private static void setIconInSuggestionPopupSize(int size) {
        // Sizes are in dp according to the getter docs, and 0 or negative values throw. These size
        // setters are private, so the sizes can only come from resources read in init.
        if (size < 1) {
            throw new IllegalArgumentException("received size < 1 for icon. Size was: " + size);
        }

        sIconInSuggestionPopupSize = size;
    }

    /**
     * @return The size of the icon that will be displayed in edit text in dp
     */
    public static int getIconInEditTextSize() {
        return sIconInEditTextSize;
    }

    private static void setIconInEditTextSize(int size) {
        if (size < 1) {
            throw new IllegalArgumentException("received size < 1 for icon. Size was: " + size);
        }

        sIconInEditTextSize = size;
    }

    /**
     * @return The size of the icon that will be displayed in text view in dp
     */
    public static int getIconInTextViewSize() {
        return sIconInTextViewSize;
    }

    private static void setIconInTextViewSize(int size) {
        if (size < 1) {
            throw new IllegalArgumentException("received size < 1 for icon. Size was: " + size);
        }

        sIconInTextViewSize = size;
    }

    /**
     * @return False by default. If true, smaller icons are used in the icons on demand popup.
     */
    public static boolean getUseSmallerIconsInIconsOnDemendPopup() {
        return sUseSmallerIconsInIconsOnDemendPopup;
    }

    private static void setUseSmallerIconsInIconsOnDemendPopup(boolean use) {
        sUseSmallerIconsInIconsOnDemendPopup = use;
    }



    /**
     * @return True iff the edittext tutorial is used
     */
    public static boolean getUseEditTextTutorial() {
        // Each public accessor from here on calls makeSureTeltevikIsInitialized(false) before
        // touching its field. The icon-size and background-thread getters do not.
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return sUseEditTextTutorial;
    }

    /**
     * @param useIt if true sets the edit text tutorial to be used.
     */
    public static void setUseEditTextTutorial(boolean useIt) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);

        if (!useIt) {
            Log.w(false, TAG, "Turning off EditText tutorial. This means that the users will not learn to click on highlighted words.");
        }

        sUseEditTextTutorial = useIt;
    }

    /**
     * @return True iff the TextView tutorial is used
     */
    public static boolean getUseTextViewTutorial() {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return sUseTextViewTutorial;
    }

    /**
     * @param useIt if true sets the text view tutorial to be used.
     */
    public static void setUseTextViewTutorial(boolean useIt) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        sUseTextViewTutorial = useIt;
    }

    /**
     * @return The number of times the tutorial should be displayed.
     * The default is 3 times.
     */
    public static int getMaxTimesToShowTutorial() {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return sMaxTimesToShowTutorial;
    }

    /**
     * @param times Sets the number of times the tutorial should be displayed. Must not be negative.
     *              <p/>
     *              0 means not to show it at all. To do that rather set useTextViewTutorial
     *              and useEditTextTutorial to false via their setters or the xml file.
     */
    public static void setMaxTimesToShowTutorial(int times) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        // Only negative values throw. 0 is stored and only logs a warning. The doc recommends the
        // two use...Tutorial flags for turning the tutorial off.
        if (times < 0) {
            throw new IllegalArgumentException("received times to show tutorial < 0. Times was: " + times);
        } else if (times < 1) {
            Log.w(false, TAG, "Received max time to show tutorial < 1 ( " + times + "). If your intention is to turn off the " +
                    "tutorial then set useTextViewTutorial and useEditTextTutorial properties to false");
        }

        sMaxTimesToShowTutorial = times;

    }


    /**
     * Enables or disables the credits store.
     * <p/>
     * The default is true.
     */
    public static void setCreditsStoreEnabled(boolean isEnabled) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);

        sCreditsStoreEnabled = isEnabled;
    }

    /**
     * @return whether the credits store is enabled and used
     */
    public static boolean getCreditsStoreEnabled() {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return sCreditsStoreEnabled;
    }

    /**
     * @param key Set it to the application public key for the credits store.
     *            Get it from the google play site.
     */
    private static void setAppPublicKeyForCreditsStore(String key) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        // The comparison with DEFAULT_PUBLIC_KEY ignores case. init calls this only when the
        // resource exists, so a key that is present but empty or left unchanged is fatal. An
        // absent key leaves the getter returning the DEFAULT_PUBLIC_KEY text.
        if (key == null || Utils.isStringEmpty(key) || key.equalsIgnoreCase(DEFAULT_PUBLIC_KEY)) {
            Log.e(false, TAG, "Illegal app public key!! You must supply the application's public key. If the store is not enabled " +
                    "then remove this config value. If you would like to set it in code and not in the XML config then remove it from the XML");
            throw new IllegalArgumentException("Illegal app public key!! You must supply the application's public key. If the store is not enabled " +
                    "then remove this config value. If you would like to set it in code and not in the XML config then remove it from the XML");
        }

        sAppPublicKeyForCreditsStore = key;
    }

    /**
     * @return the application public key for the credits store.
     * Get it from the google play site.
     */
    public static String getAppPublicKeyForCreditsStore() {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return sAppPublicKeyForCreditsStore;
    }

    /**
     * @param amount Sets the number of credits each user starts with. Must not be negative.
     *               The default is 100. An amount below 10 (the minimum amount to unlock one icon) only logs a warning.
     */
    public static void setCreditsStoreInitialCredits(int amount) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        // Below 0 throws. 0 to 9 is stored with a warning. 10 and above is stored without a log.
        if (amount < 0) {
            throw new IllegalArgumentException("received initial store credits amount < 0. Amount was: " + amount);
        } else if (amount < 10) {
            Log.w(false, TAG, "Received initial store credits of " + amount + " which is smaller than 10 (the minimum amount to unlock one icon). " +
                    "\nWe recommend to set it to something like 100 to get the user used to using credits to unlocking icons " +
                    "and increase the chances that he she would buy credits later.");
        }

        sCreditsStoreInitialCredits = amount;
    }

    /**
     * @return The amount of credits each user starts with
     */
    public static int getCreditsStoreInitialCredits() {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return sCreditsStoreInitialCredits;
    }


    /**
     * @param sku Sets the sku of the product which sells 100 credits. Must not be null or empty.
     */
    public static void setCreditsSku100(String sku) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        // init calls this only when the resource exists, so an empty "teltevik_100_credits_sku"
        // string throws instead of falling back to "teltevik_100_credits". The other sku setters
        // behave the same way.
        if (sku == null || Utils.isStringEmpty(sku)) {
            throw new IllegalArgumentException("Received sku that is null or empty");
        }

        sCreditsSku100 = sku;
    }

    /**
     * @return the sku of the "100 credits" product
     */
    public static String getCreditsSku100() {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return sCreditsSku100;
    }

    /**
     * @param sku Sets the sku of the product which sells 250 credits. Must not be null or empty.
     */
    public static void setCreditsSku250(String sku) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        if (sku == null || Utils.isStringEmpty(sku)) {
            throw new IllegalArgumentException("Received sku that is null or empty");
        }

        sCreditsSku250 = sku;
    }

    /**
     * @return the sku of the "250 credits" product
     */
    public static String getCreditsSku250() {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return sCreditsSku250;
    }

    /**
     * @param sku Sets the sku of the product which sells 500 credits. Must not be null or empty.
     */
    public static void setCreditsSku500(String sku) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        if (sku == null || Utils.isStringEmpty(sku)) {
            throw new IllegalArgumentException("Received sku that is null or empty");
        }

        sCreditsSku500 = sku;
    }

    /**
     * @return the sku of the "500 credits" product
     */
    public static String getCreditsSku500() {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return sCreditsSku500;
    }


    /**
     * @param sku Sets the sku of the product which sells 1000 credits. Must not be null or empty.
     */
    public static void setCreditsSku1000(String sku) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        if (sku == null || Utils.isStringEmpty(sku)) {
            throw new IllegalArgumentException("Received sku that is null or empty");
        }

        sCreditsSku1000 = sku;
    }

    /**
     * @return the sku of the "1000 credits" product
     */
    public static String getCreditsSku1000() {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return sCreditsSku1000;
    }

    /**
     * @param sku Sets the sku of the product which sells 2000 credits. Must not be null or empty.
     */
    public static void setCreditsSku2000(String sku) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        if (sku == null || Utils.isStringEmpty(sku)) {
            throw new IllegalArgumentException("Received sku that is null or empty");
        }

        sCreditsSku2000 = sku;
    }

    /**
     * @return the sku of the "2000 credits" product
     */
    public static String getCreditsSku2000() {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return sCreditsSku2000;
    }


    /**
     * @param sku Sets the sku of the product which sells 3000 credits. Must not be null or empty.
     */
    public static void setCreditsSku3000(String sku) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        if (sku == null || Utils.isStringEmpty(sku)) {
            throw new IllegalArgumentException("Received sku that is null or empty");
        }

        sCreditsSku3000 = sku;
    }

    /**
     * @return the sku of the "3000 credits" product
     */
    public static String getCreditsSku3000() {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return sCreditsSku3000;
    }

    /**
     * @return The message that will be displayed to the user which explains what to do in order to use Teltevik
     * by default the message is "This message contains emoticons which you can see after upgrading to the latest version from: "
     */
    public static String getUpgradeMessage() {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return upgradeMessage;
    }

    /**
     * @param upgradeMessage Sets the message that will be displayed to the user which explains what to do in order to use Teltevik.
     *                       Make sure that it ends with a "." if it needs to be written in a new line.
     */
    public static void setUpgradeMessage(String upgradeMessage) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        // null is handled the same as an empty message.
        if (upgradeMessage == null) {
            upgradeMessage = "";
        }

        if (upgradeMessage.length() == 0) {
            Log.w(false, TAG, "The upgrade message is empty. This means that users without a version with Teltevik SDK will receive messages with the upgrade" +
                    " url as their suffix without an explenation");
        }

        // The message is stored as two newlines, the text, then one space. For example, "Get it
        // at:" becomes "\n\nGet it at: ", matching the form of the default. Empty input yields
        // "\n\n ". The class name is needed because the parameter shadows the field.
        TeltevikConfiguration.upgradeMessage = "\n\n" + upgradeMessage + " ";
    }

    /**
     * @return The url of the application in a hosting site like Itunes or Google play
     */
    public static String getUpgradeUrl() {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return upgradeUrl;
    }

    /**
     * @param upgradeUrl Sets the url of the application in a hosting site like Itunes or Google play.
     *                   It must begin with "http" and be a legal url.
     *                   <p/>
     *                   A link to a single app store only logs a warning; a link that redirects the user to the
     *                   relevant app store according to the device is preferred.
     */
    public static void setUpgradeUrl(String upgradeUrl) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        Uri uriCheck = upgradeUrl == null ? null : Uri.parse(upgradeUrl);
        if ((upgradeUrl == null)
                || (Utils.isStringEmpty(upgradeUrl))
                || (!upgradeUrl.startsWith("http"))
                || (uriCheck == null)
                || (uriCheck.getScheme() == null)
                || (uriCheck.getSchemeSpecificPart() == null)
                || (!uriCheck.isHierarchical())) {
            Log.e(false, TAG, "The given url: " + upgradeUrl + " is not a valid url. The url needs to begin with http and be legal");
            throw new IllegalArgumentException("The given url: " + upgradeUrl + " is not a valid url. The url needs to begin with http and be legal");
        }

        // The two store checks only log and do not exclude each other. A url containing both hosts
        // logs both warnings and is still stored.
        if (upgradeUrl.contains("itunes.apple.com")) {
            Log.w(false, TAG, "You set an upgrade url for the Apple app store. Uless your app is for Iphone only this is not recommended " +
                    "because a user with an Android which gets this link will have nothing to do with it. It is best " +
                    "to use a link which will redirect the user to the relevant app store according to the device he/she uses to access the site");
        }

        if (upgradeUrl.contains("play.google.com")) {
            Log.w(false, TAG, "You set an upgrade url for the Google app store. Uless your app is for Android only this is not recommended " +
                    "because a user with an Iphone which gets this link will have nothing to do with it. It is best " +
                    "to use a link which will redirect the user to the relevant app store according to the device he/she uses to access the site");
        }

        // The class name is needed because the parameter shadows the field.
        TeltevikConfiguration.upgradeUrl = upgradeUrl;
    }

    /**
     * {@linkplain #init(android.content.Context)} must be called before calling this function.
     *
     * @return True if and only if this component holds the a valid configuration; False otherwise.
     */
    public static boolean isInit() {
        // This delegates entirely to TeltevikPrivateConfig. init reaches TeltevikPrivateConfig.init
        // only after the background-thread flag and icon settings have been applied.
        return TeltevikPrivateConfig.isInit(false);
    }

    /**
     * @return The color in an ARGB form which is the color of highlighted text in EditTexts.
     * By default it is green
     */
    public static int getWordHighlightColor() {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return sWordHighlightColor;
    }

    /**
     * There is no validation: any int is stored and is meant to be read as an ARGB color.
     */
    public static void setWordHighlightColor(int color) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        sWordHighlightColor = color;
    }

    /**
     *
     * @return How many words need to be written without removing an icon for the tutorial to be displayed again
     */
    public static int getNumberOfWordsRequiredToShowTutorialAgain() {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return sNumberOfWordsRequiredToShowTutorialAgain;
    }

    /**
     *
     * @param number How many words need to be written without removing an icon for the tutorial to be displayed again
     */
    public static void setNumberOfWordsRequiredToShowTutorialAgain(int number) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        // Only negative values throw, and 0 is accepted.
        if (number < 0) {
            throw new IllegalArgumentException("received number to show tutorial again < 0. Number was: " + number);
        }

        sNumberOfWordsRequiredToShowTutorialAgain = number;
    }

    /**
     * @return Verbosity of the logs generated by Teltevik library
     */
    public static Verbosity getLogsVerbosity() {
        // The verbosity is not held in this class. It comes from TeltevikPrivateConfig, and there
        // is no setter here.
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return TeltevikPrivateConfig.getLogsVerbosity();
    }


    @SuppressLint("NewApi")
    static Pair<Boolean, String> getResourceString(String resourceName, boolean isMandatory, Context context) {
        int resourceId = getResourceId(resourceName, "string", context);
        if (isMandatory) {
            verifyMandatoryResourceId(resourceName, resourceId);
        }

        if (resourceId != 0) {
            String result = context.getResources().getString(resourceId);
            Log.i(TAG, "Found config value for " + resourceName + " in Teltevik.xml config file. Value is: " + result);
            return new Pair<Boolean, String>(true, result);
        } else {
            Log.i(TAG, "Did not find config value for " + resourceName + " in Teltevik.xml config file. Using default value");
            // The empty string is filler. init reads the second element only when the first is
            // true. For a mandatory name this branch is never reached, because
            // verifyMandatoryResourceId has already thrown.
            return new Pair<Boolean, String>(false, "");
        }
    }

    @SuppressLint("NewApi")
    private static Pair<Boolean, Integer> getResourceInt(String resourceName, boolean isMandatory, Context context) {
        int resourceId = getResourceId(resourceName, "integer", context);
        if (isMandatory) {
            verifyMandatoryResourceId(resourceName, resourceId);
        }

        if (resourceId != 0) {
            int result = context.getResources().getInteger(resourceId);
            Log.i(TAG, "Found config value for " + resourceName + " in Teltevik.xml config file. Value is: " + result);
            return new Pair<Boolean, Integer>(true, result);
        } else {
            Log.i(TAG, "Did not find config value for " + resourceName + " in Teltevik.xml config file. Using default value. Using default value");
            // The -1 is never applied, because getResourceInt is private and init checks the first
            // element before using the second.
            return new Pair<Boolean, Integer>(false, -1);
        }
    }

    @SuppressLint("NewApi")
    static Pair<Boolean, Boolean> getResourceBoolean(String resourceName, boolean isMandatory, Context context) {
        int resourceId = getResourceId(resourceName, "bool", context);
        if (isMandatory) {
            verifyMandatoryResourceId(resourceName, resourceId);
        }

        if (resourceId != 0) {
            boolean result = context.getResources().getBoolean(resourceId);
            Log.i(TAG, "Found config value for " + resourceName + " in Teltevik.xml config file. Value is: " + result);
            return new Pair<Boolean, Boolean>(true, result);
        } else {
            Log.i(TAG, "Did not find config value for " + resourceName + " in Teltevik.xml config file. Using default value. Using default value");
            // A missing resource and one configured as false share the same second element, so
            // only the first element tells them apart.
            return new Pair<Boolean, Boolean>(false, false);
        }
    }


    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the application's
     * own package. Every caller treats 0 as "not configured".
     */
    private static int getResourceId(String resourceName, String resourceType, Context context) {
        return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
    }

    /**
     * The message names the missing resource and is logged as an error before it is thrown.
     */
    private static void verifyMandatoryResourceId(String resourceName, int resourceId) {
        if (resourceId == 0) {
            String errorMessage = "Missing mandatory config value from teltevik xml: " + resourceName;
            Log.e(false, TAG, errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }

    public static boolean getTryUsingExternalStorageForIconCaching() {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);
        return TeltevikPrivateConfig.getInstance().getTryUsingExternalStorageForIconCaching();
    }
}
