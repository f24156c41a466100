package com.teltevik.data;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.Teltevik;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration.Verbosity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * The backend configuration of the SDK. Gson target for the config JSON, so field names must match
 * the JSON keys. Fields missing from the JSON keep the defaults below, which work on their own.
 * Sizes are in pixels, intervals in milliseconds.
 */
public class TeltevikPrivateConfig {
	private static final String TAG = "TeltevikPrivateConfig";

	public enum IconEncodingMethod { Invisible, ViralLink }

	public enum SuggestionMode { Manual, AutoDisplaySuggestions, AutoReplacePhrases }

	/** Selects which of the analytics URLs below the batches are posted to. */
	public enum AnalyticsCloud { Primary, Backup }

	private static volatile TeltevikPrivateConfig sInstance = new TeltevikPrivateConfig();
	private static Context sContext;

	/** The JSON holds the pattern as a regular expression string. */
	private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Pattern.class, new JsonDeserializer<Pattern>() {
		@Override
		public Pattern deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			return Pattern.compile(json.getAsString());
		}
	}).create();

	public String version = "0.0";
	public String versionName = "default";
	public String appId = "com.teltevik";
	public Verbosity logsVerbosity = Verbosity.Info;

	// Servers
	public String baseApiUrl = "https://api.teltevik.com/v1/";
	public String iconBaseUrl = "https://cdn.teltevik.com/icons/";
	public String analyticsUrl = "https://analytics.teltevik.com/batch";
	public String analyticsBackupUrl = "https://analytics-backup.teltevik.com/batch";
	public String errorHandlerUrl = "https://analytics.teltevik.com/errors";
	public AnalyticsCloud analyticsCloud = AnalyticsCloud.Primary;

	// Syncing with the backend
	public long backendSyncRequestInterval = 30 * 60 * 1000L;
	public long shortIntervalBetweenBackendSyncMillis = 30 * 1000L;
	public long longIntervalBetweenBackendSyncMillis = 30 * 60 * 1000L;
	public boolean forceUpdate = false;
	public long timeFromLastMessageBeforeStopSyncing = 14 * 24 * 60 * 60 * 1000L;
	public long syncAlarmScheduleInterval = 6 * 60 * 60 * 1000L;
	public long syncAlarmScheduleIntervalRestricted = 24 * 60 * 60 * 1000L;
	public boolean restrictDataUsage = false;
	public long analyticsFlushInterval = 60 * 1000L;
	public long analyticsFlushIntervalRestricted = 6 * 60 * 60 * 1000L;

	// Icons
	public boolean usePreInstalledIcons = true;
	public boolean tryUsingExternalStorageForIconCaching = false;
	public int maxInSampleSize = 8;
	public int lowMemoryDeviceMaxHeapMb = 32;
	public int smallIconTextWidth = 30;
	public int smallIconTextHeight = 30;
	public HashSet<String> smallIconFamilies = new HashSet<String>();
	public int iconInEditTextWidth = 60;
	public int iconInEditTextHeight = 60;
	public int iconInTextViewWidth = 60;
	public int iconInTextViewHeight = 60;
	public int iconInSuggestionPopupWidth = 80;
	public int iconInSuggestionPopupHeight = 80;
	public boolean useSmallerIconsInIconsOnDemendPopup = false;
	public int maxIconsInRecentsTab = 24;

	// Encoding and decoding
	public IconEncodingMethod iconEncodingMethod = IconEncodingMethod.Invisible;
	public boolean useOnlyConfiguredEncodingMethodForDecoding = false;
	public int decoderRadix = 4;
	public int decoderChunkSize = 4;
	/** One invisible char per digit of the radix; none of them is a digit char. */
	public String[] decoderCodepointStrings = { "\u200B", "\u200C", "\u2061", "\u2062" };
	public String delimiterString = "\u2063";
	public boolean encodeEmojisWithEmojiUnicode = true;
	public boolean encodeIconsWithEmojiReplacementWithEmojiUnicode = false;
	public boolean makeNonTeltevikIconsSmart = false;
	public int viralLinkImageId = 999999;
	public String viralMessage = "\n\nSent with Teltevik icons: ";
	public String viralUrl = "http://www.teltevik.com/index.html";
	public boolean autoReplaceKeyPhrasesOnEncode = false;

	// Suggestions and tutorial
	public boolean contextualIconSuggestionsEnabled = true;
	public boolean contextualAnimationsSuggestionsEnabled = true;
	public boolean contextualMusicSuggestionsEnabled = true;
	public boolean contextualLocationBasedSuggestionsEnabled = true;
	public boolean contextualContentSuggestionsEnabled = true;
	public boolean contextualSuggestionsEnabled = true;
	public SuggestionMode suggestionMode = SuggestionMode.Manual;
	/** Null turns auto-replacing off. */
	public Pattern autoreplacePattern = null;
	public HashSet<String> autoreplaceIgnorePhrases = new HashSet<String>();
	public String autoReplaceEmoticonsInTextViewDefaultIconsFamily = "Faces";
	public int maxWordsInPhrase = 3;
	public boolean useEditTextTutorial = true;
	public int maxTimesToShowTutorial = 3;
	public int numberOfWordsRequiredToShowTutorialAgain = 7;
	public boolean closeTutorialOnClickAnywhere = false;
	public boolean debugPerformance = false;

	// Credits store
	public boolean creditsStoreEnabled = true;
	public int creditsStoreInitialCredits = 100;
	public int iconPriceInCredits = 10;
	public String creditsSku100 = "teltevik_100_credits";
	public String creditsSku250 = "teltevik_250_credits";
	public String creditsSku500 = "teltevik_500_credits";
	public String creditsSku1000 = "teltevik_1000_credits";
	public String creditsSku2000 = "teltevik_2000_credits";
	public String creditsSku3000 = "teltevik_3000_credits";
	public String appPublicKeyForCreditsStore = "";
	public float lockedIconAlpha = 0.5f;

	// Analytics and errors
	public Verbosity analyticsEventsVerbosity = Verbosity.Info;
	public Verbosity timingEventsVerbosity = Verbosity.Info;
	public Verbosity gaTimingEventsVerbosity = Verbosity.Info;
	public Verbosity screenEventsVerbosity = Verbosity.Info;
	public Verbosity gaScreenEventsVerbosity = Verbosity.Info;
	public Verbosity googleAnalyticsEventsVerbosity = Verbosity.Info;
	public Verbosity errorHandlingVerbosity = Verbosity.Error;
	public long statisticalEventsInterval = 60 * 60 * 1000L;
	public boolean doNotSendMessageIdInAnalytics = false;
	public boolean doNotSendMessagesInAnalytics = true;
	public boolean sendErrorsToTeltevikServer = true;
	public boolean sendErrorsToGoogleAnalytics = true;
	public String errorHandlingAPIKey = "teltevik-error-handling-key";
	public String googleAnalyticsId = "UA-00000000-1";
	public int gaDispatchPeriod = 120;
	public boolean gaDebug = false;
	public int analyticsMaxEventsInDb = 1000;
	public int analyticsMaxEventsBeforeFlush = 20;
	public int emptyAnalyticsFlushIntervalsBeforeKillingService = 3;

	/** The loaded config, or the defaults while none is loaded. */
	public static TeltevikPrivateConfig getInstance() {
		return sInstance;
	}

	/** Never throws, also before init and with a config that has no logs verbosity. */
	public static Verbosity getLogsVerbosity() {
		Verbosity verbosity = sInstance.logsVerbosity;
		return verbosity == null ? Verbosity.Info : verbosity;
	}

	/** Loads the newest of the bundled, downloaded and loaded config now, on this thread. */
	public static void forceInit(Context applicationContext) {
		sContext = applicationContext;
		TeltevikBackendSyncChecker.parseConfingAndKeywordsIfNecessary(applicationContext, true, false);
	}

	/** Initializes the SDK for the application or for its service, which loads the config. */
	public static void init(Context context, boolean isService) {
		TeltevikStatics.init(context, context, isService);
	}

	public static boolean isInit(boolean isService) {
		return TeltevikStatics.isInit(isService);
	}

	/** Returns null when the JSON can't be parsed. */
	public static TeltevikPrivateConfig createNewInstance(InputStream inputStream) {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			byte[] bytes = new byte[4096];
			int len;
			while ((len = inputStream.read(bytes)) > 0) {
				byteStream.write(bytes, 0, len);
			}
			return GSON.fromJson(new String(byteStream.toByteArray(), "UTF-8"), TeltevikPrivateConfig.class);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Could not parse config JSON", ex);
			return null;
		}
	}

	/**
	 * Lays the app's stored choices over the new config and makes it the instance; once analytics
	 * run, Google Analytics takes up the new settings and the version change is reported.
	 */
	public static void setNewInstance(TeltevikPrivateConfig newConfig) {
		if (newConfig == null) {
			Log.e(true, TAG, "Received no config, keeping version: " + sInstance.version);
			return;
		}
		String oldVersion = sInstance.version;
		if (sContext != null) {
			Teltevik.Configuration.setPrivateConfigProperties(sContext, newConfig);
		}
		sInstance = newConfig;
		Log.i(TAG, "Config version " + oldVersion + " replaced by " + newConfig.version);
		if (sContext != null && AnalyticsReporter.isInitialized()) {
			GoogleAnalyticsReporter.onConfigChange(newConfig, sContext);
			AnalyticsReporter.reportUpdatedConfigVersion(oldVersion, newConfig.version);
		}
	}

	public boolean isLowMemoryDevice() {
		return Runtime.getRuntime().maxMemory() <= lowMemoryDeviceMaxHeapMb * 1024L * 1024L;
	}

	/** Ends in "/<file name of the icon>": the image cache reads the icon from the last segment. */
	public String getIconUrl(IconData icon) {
		return iconBaseUrl + icon.getFileName();
	}

	public boolean useSmallIcon(IconData icon) {
		return icon.family != null && smallIconFamilies.contains(icon.family);
	}

	/** The largest size the icon is shown at, so one cached bitmap serves every place. */
	public int getMaxWidthForCache(IconData icon) {
		return useSmallIcon(icon) ? smallIconTextWidth : Math.max(iconInSuggestionPopupWidth, Math.max(iconInEditTextWidth, iconInTextViewWidth));
	}

	public int getMaxHeightForCache(IconData icon) {
		return useSmallIcon(icon) ? smallIconTextHeight : Math.max(iconInSuggestionPopupHeight, Math.max(iconInEditTextHeight, iconInTextViewHeight));
	}

	public int getIconPriceInCredits(IconData icon) {
		return iconPriceInCredits;
	}

	public boolean isGoogleAnalyticsDisabled() {
		return googleAnalyticsEventsVerbosity == Verbosity.Off || Utils.isStringEmpty(googleAnalyticsId);
	}

	public boolean isAnalyticsDisabled() {
		return analyticsEventsVerbosity == Verbosity.Off;
	}

	public String getVersion() { return version; }

	public String getAppId() { return appId; }

	public boolean getTryUsingExternalStorageForIconCaching() { return tryUsingExternalStorageForIconCaching; }

	public int getIconInSuggestionPopupWidth() { return iconInSuggestionPopupWidth; }

	public int getIconInSuggestionPopupHeight() { return iconInSuggestionPopupHeight; }

	public int getMaxIconsInRecentsTab() { return maxIconsInRecentsTab; }

	public int getEmptyAnalyticsFlushIntervalsBeforeKillingService() { return emptyAnalyticsFlushIntervalsBeforeKillingService; }

	public int getAnalyticsMaxEventsBeforeFlush() { return analyticsMaxEventsBeforeFlush; }
}
