package com.teltevik.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.teltevik.Log;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.Phrase;

import java.util.HashMap;
import java.util.Map;

/**
 * Static entry point for analytics. Each report method filters by the configured verbosity where
 * it can. It then posts a runnable to sHandler, and that runnable starts an AsyncTask that does
 * the sending off the main thread.
 */
public class AnalyticsReporter {

    private static final String TAG = "AnalyticsReporter";

    /*
     * Accumulated sample count, time sum and value sum of statistical timing events, and the last time each was reported, keyed by category and name.
     */
    static Map<String, Pair<Integer, Pair<Long, Integer>>> sStatisticalEvents = new HashMap<String, Pair<Integer, Pair<Long, Integer>>>();
    static Map<String, Long> sStatisticalEventsLastReportTime = new HashMap<String, Long>();

    /*
     * The handler which is used to run the report runnables
     */
    private static Handler sHandler;

    /*
     * Wrapper function to call forceInit functions in the GoogleAnalyticsReporter, TeltevikAnalyticsReporter and AirbreakReporter
     *
     * @param applicationContext
     *
     * @param trackingId
     *
     * @param isBackendService
     */
    public static void forceInit(Context applicationContext, String trackingId, boolean isBackendService) {
        // init GoogleAnalyticsReporter
        GoogleAnalyticsReporter.forceInit(applicationContext, trackingId, isBackendService);

        // Bound to the main looper so every runnable, and so every AsyncTask.execute() call, runs
        // on the main thread whatever thread reported. It is set only here, so forceInit must run
        // before any report method. An exception from the Google Analytics init above leaves it
        // unset.
        sHandler = new Handler(applicationContext.getMainLooper());

        // init TeltevikAnalyticsReporter
        try {
            // Failures here and in the Airbreak init are logged and swallowed, so the remaining
            // reporters still get initialized.
            TeltevikAnalyticsReporter.initialize(applicationContext);
        } catch (Exception e) {
            Log.eToGaOnly(true, TAG, "Caught exception while initializing Teltevik analytics", e);
        }

        // init AirbreakReporter
        try {
            AirbreakReporter.forceInit(applicationContext);
        } catch (Exception e) {
            Log.eToGaOnly(true, TAG, "Caught exception while initializing Airbreak", e);
        }
    }

    /*
     * Wrapper function for checking if all reporters are initialized.
     *
     * @return true iff all reporters are initialized.
     */
    public static boolean isInitialized() {
        return GoogleAnalyticsReporter.isInitialized() && TeltevikAnalyticsReporter.isInitialized() && AirbreakReporter.isInit();
    }

    /*
     * Starts a new session in the reporters.
     */
    public static void reportNewSession() {
        GoogleAnalyticsReporter.reportNewSession();
        // Sessions are started in Google Analytics and Teltevik analytics; Airbreak has no session
        // call here.
        TeltevikAnalyticsReporter.startNewSession();
    }

    /*
     * This calculates the time that passed between the "startTime" parameter and the current time, and reports it.
     */
    public static void ReportTiming(Verbosity verbosity, long startTime, String category, String variableName, String variableValueString, String whatToCallTime,
            String labelName) {
        // Verbosity rule used throughout: an event passes when the configured level's ordinal is
        // at or below the event's ordinal. A timing passes this check if either the GA or the
        // Teltevik timing threshold accepts it. When both reject it, nothing is measured or logged.
        if (TeltevikPrivateConfig.getInstance().getGaTimingEventsVerbosity().ordinal() <= verbosity.ordinal()
                || TeltevikPrivateConfig.getInstance().getTimingEventsVerbosity().ordinal() <= verbosity.ordinal()) {
            // Both values are milliseconds from System.currentTimeMillis; a start 250 ms ago gives
            // measuredTime 250.
            long measuredTime = System.currentTimeMillis() - startTime;
            ReportTimingNoCalc(verbosity, measuredTime, category, variableName, variableValueString, whatToCallTime, labelName);
        }
    }

    /*
     * This reports an already calculated timing and logs it.
     */
    @SuppressLint("NewApi")
    public static void ReportTimingNoCalc(Verbosity verbosity, long measuredTime, String category, String variableName, String variableValueString, String whatToCallTime,
            String labelName) {
        if (TeltevikPrivateConfig.getInstance().getGaTimingEventsVerbosity().ordinal() <= verbosity.ordinal()
                || TeltevikPrivateConfig.getInstance().getTimingEventsVerbosity().ordinal() <= verbosity.ordinal()) {
            // For Statistical verbosity, variableValueString must parse as an int, because
            // TimingTask averages it. The Teltevik timing threshold is checked again in TimingTask.
            sHandler.post(new TimingRunnable(verbosity, variableValueString, category, variableName, measuredTime));
        }

        // This verbose log is written even when both thresholds filter the timing out.
        Log.v(whatToCallTime, category + " -- " + variableName + " time: " + measuredTime + " " + labelName + ": " + variableValueString);
    }

    /**
     * The constant name is sent as the "action" property, so renaming a constant changes the
     * reported value.
     */
    public enum PhrasesEventAction {
        suggested, tapped, selected, sent, switched, backspaceDelete, popupDelete, displayInfo
    }

    /*
     * This reports a Phrases event (according to PhrasesEventAction).
     */
    public static void reportPhrasesEvent(PhrasesEventAction action, long messageId, Phrase phrase, String[] iconNames, String previousIconName, boolean fromButton,
            boolean isFromGenious, String tabName, String FamilyName, int pageNumber) {
        // Phrase events are Info level and are dropped when the configured analytics verbosity
        // ordinal is above Info. The same gate is repeated in the methods below.
        if (TeltevikPrivateConfig.getInstance().getAnalyticsEventsVerbosity().ordinal() > Verbosity.Info.ordinal()) {
            return;
        }

        sHandler.post(new PhrasesEventRunnable(messageId, action, phrase, iconNames, previousIconName, fromButton, isFromGenious, tabName, FamilyName, pageNumber));
    }

    /*
     * This reports an event of sync request from the backend.
     */
    public static void reportRequestBackendSync(long intervalFromLastSuccessfulAlarm) {
        if (TeltevikPrivateConfig.getInstance().getAnalyticsEventsVerbosity().ordinal() > Verbosity.Info.ordinal()) {
            return;
        }
        EventProperties props = new EventProperties();
        props.put("intervalFromLastSuccessfulAlarm", intervalFromLastSuccessfulAlarm);
        reportStatistics("Request backend sync", props);
    }

    /*
     * This reports an event of new keywords version.
     */
    public static void reportUpdatedKeywordsVersion(String from, String to) {
        if (TeltevikPrivateConfig.getInstance().getAnalyticsEventsVerbosity().ordinal() > Verbosity.Info.ordinal()) {
            return;
        }
        EventProperties props = new EventProperties();
        props.put("from", from);
        props.put("to", to);
        reportStatistics("Updated keywords version", props);
    }

    /*
     * This reports an event of new config version.
     */
    public static void reportUpdatedConfigVersion(String from, String to) {
        if (TeltevikPrivateConfig.getInstance().getAnalyticsEventsVerbosity().ordinal() > Verbosity.Info.ordinal()) {
            return;
        }
        EventProperties props = new EventProperties();
        props.put("from", from);
        props.put("to", to);
        reportStatistics("Updated config version", props);
    }

    /*
     * This reports that a major new version was discovered.
     */
    public static void reportDiscoveredMajorNewVersion(String newVersion, String currVer) {
        if (TeltevikPrivateConfig.getInstance().getAnalyticsEventsVerbosity().ordinal() > Verbosity.Info.ordinal()) {
            return;
        }
        try {
            EventProperties props = new EventProperties();
            props.put("newVer", newVersion);
            props.put("currVer", currVer);
            reportStatistics("Discovered major new version", props);
        } catch (Exception e) {
            Log.eToGaOnly(true, TAG, "Caught exception while reporting a major new version event", e);
        }
    }

    /*
     * This reports an event of finished processing a keywords version.
     */
    public static void reportFinishedProcessingKeywordsVersion(String oldVer, String newVer) {
        if (TeltevikPrivateConfig.getInstance().getAnalyticsEventsVerbosity().ordinal() > Verbosity.Info.ordinal()) {
            return;
        }
        EventProperties props = new EventProperties();
        props.put("oldVer", oldVer);
        props.put("newVer", newVer);
        // Unlike reportStatistics, this goes through LogTask and is sent with trackLog.
        reportLog("Finished processing keywords version", props);
    }

    /*
     * This reports an event of finished processing a config version.
     */
    public static void reportFinishedProcessingConfigVersion(String oldVer, String newVer) {
        if (TeltevikPrivateConfig.getInstance().getAnalyticsEventsVerbosity().ordinal() > Verbosity.Info.ordinal()) {
            return;
        }
        EventProperties props = new EventProperties();
        props.put("oldVer", oldVer);
        props.put("newVer", newVer);
        reportLog("Finished processing config version", props);
    }

    /**
     * Uses the same Info gate as phrase events. A null text is left out of the event.
     */
    public static void reportMessageSentEvent(long messageId, String text) {
        if (TeltevikPrivateConfig.getInstance().getAnalyticsEventsVerbosity().ordinal() > Verbosity.Info.ordinal()) {
            return;
        }
        sHandler.post(new MessageSentRunnable(messageId, text));
    }

    public enum EditTextTutorialAction {
        opened, cancelled, phraseClicked
    }

    /*
     * This reports an event of the edit text tutorial.
     */
    public static void reportEditTextTutorialEvent(EditTextTutorialAction action, long msgid, Phrase phrase, int howManyTimesShown) {
        // No verbosity check here; EditTextTutorialTask filters when it runs. howManyTimesShown
        // becomes the runnable's tutorialNumber and appears in the GA view name.
        sHandler.post(new EditTextTutorialRunnable(action, howManyTimesShown, msgid, phrase));
    }

    public enum StoreEventAction {
        /**
         * Constant names are sent as the "action" property for every action except openedStore,
         * which is reported as a screen view.
         */
        finishedConsumptionFlow, startConsumptionFlowFromInventoryQuery, startPurchseCredits, creditsPurchased, startConsumptionFlowAfterPurchase, openedStore, launchingStore, unlockIcon
    }

    /*
     * This reports an event of the store.
     */
    public static void reportStoreEvent(StoreEventAction action, String storeSessionId, int remainingCredits, int newCredits, int amount, boolean openedFollowingTryingToUnlockIcon,
            String iconTryingToUnlock, String source, String sku, String price) {
        // Filtering is done in StoreEventTask, so purchases can still be sent under a level that
        // drops other store events.
        sHandler.post(new StoreEventRunnable(action, openedFollowingTryingToUnlockIcon, storeSessionId, remainingCredits, iconTryingToUnlock, source, sku, price, newCredits, amount));

    }

    /*
     * This reports a view of the icons-on-demand screen. Gets the specific screen parameters
     */
    public static void reportIconsOnDemandScreenView(String tabName, String categoryName, int viewPageNumber) {
        // The GA view is always reported; IodScreenViewTask gates only the Teltevik screen event.
        sHandler.post(new IodScreenViewRunnable(tabName, categoryName, viewPageNumber));
    }

    /*
     * This reports an event of an error.
     */
    public static void reportError(Verbosity severity, String tag, String message, Throwable e, boolean toGaOnly, boolean isFatal) {
        // Severity is both the event's level and what each destination's threshold is compared
        // against. toGaOnly keeps the error away from the Teltevik server and Airbreak.
        sHandler.post(new ErrorRunnable(message, toGaOnly, severity, e, tag));
    }

    /*
     * This reports an event of statistics.
     */
    private static void reportStatistics(String action, EventProperties props) {
        // A null props is replaced with an empty set, because StatisticsTask writes category and
        // action into it.
        if (props == null) {
            props = new EventProperties();
        }
        sHandler.post(new StatisticsRunnable(props, action));

    }

    /**
     * Same as reportStatistics, but LogTask sends the event with trackLog.
     */
    private static void reportLog(String action, EventProperties props) {
        if (props == null) {
            props = new EventProperties();
        }
        sHandler.post(new LogRunnable(props, action));

    }
}
