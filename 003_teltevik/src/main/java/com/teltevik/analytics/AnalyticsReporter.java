/*
 * Sends app analytics to Google Analytics (GA) and to the Teltevik server reporter, and sends
 * errors to an ErrorReporter. forceInit must run before any report method that posts work, because
 * it creates the looper thread whose handler receives those jobs. Most report methods check a
 * verbosity threshold from TeltevikPrivateConfig on the caller's thread. They then capture a UTC
 * timestamp and post a NonThrowingRunnable that builds EventProperties and hands them to
 * TeltevikAnalyticsReporter's track, screen, timing, trackError or trackLog. Statistical timing
 * samples are averaged per category and name in two static maps, which are read and written only
 * inside jobs on that thread.
 */
package com.teltevik.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.teltevik.BugsnagReporter;
import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.analytics.utils.LooperThreadWithHandler;
import com.teltevik.billing.TeltevikCreditsStoreActivity;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.Phrase;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * All members are static. The shared state is the analytics thread and the two statistical-timing
 * maps, so callers never hold an instance.
 */
public class AnalyticsReporter {

    private static final String TAG = "TeltevikAnalyticsReporter";

    /**
     * Created and started by forceInit. Every method that posts a job dereferences its handler, so
     * those methods depend on forceInit having run first.
     */
    private static LooperThreadWithHandler sThread;

    /**
     * GA is initialized first and without a guard, so an exception there propagates before the
     * thread exists. The Teltevik reporter and ErrorReporter steps each catch Throwable, so a
     * failure in one does not stop the next. The application context goes to GA and Teltevik; the
     * other context is given to BugsnagReporter.
     */
    public static void forceInit(Context applicationContext, Context context) {
        GoogleAnalyticsReporter.forceInit(applicationContext);

        // The thread is started before the guarded steps, so it exists and can queue reports even
        // if Teltevik or ErrorReporter setup then fails.
        sThread = new LooperThreadWithHandler("TeltevikAnalyticsThread");
        sThread.start();

        try {
            TeltevikAnalyticsReporter.initialize(applicationContext);
        } catch (Throwable t) {
            // The failure is logged and not rethrown, so the ErrorReporter setup below still runs
            // and forceInit returns normally.
            com.teltevik.Log.eToGaOnly(true, TAG, "Caught exception while initializing Teltevik analytics", t);
        }

        try {
            ErrorReporter.setReporter(new BugsnagReporter(context));
        } catch (Throwable t) {
            com.teltevik.Log.eToGaOnly(true, TAG, "Caught exception while initializing ErrorReporter", t);
        }
    }

    /**
     * True only when both the GA and the Teltevik reporters are initialized. forceInit swallows
     * Teltevik init failures, so this can be false after it.
     */
    public static boolean isInitialized() {
        if (GoogleAnalyticsReporter.isInitialized() &&
                TeltevikAnalyticsReporter.isInitialized()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs synchronously on the caller's thread rather than being posted, so both reporters see
     * the new session before any later queued event.
     */
    public static void reportNewSession() {
        GoogleAnalyticsReporter.reportNewSession();
        TeltevikAnalyticsReporter.startNewSession();
    }

    /**
     * startTime is a System.currentTimeMillis() value taken by the caller. For example, a start
     * 250 ms before this call yields a measuredTime of 250, which is then handled exactly like a
     * ReportTimingNoCalc call.
     */
    public static void ReportTiming(final Verbosity verbosity,
                                    final long startTime,
                                    final String category,
                                    final String name,
                                    final String labelValueString,
                                    final String tag,
                                    final String labelName) {

        // Verbosity enum order is the scale here: an event passes a back end when its verbosity is
        // declared at or after that back end's threshold. Passing either the GA or the Teltevik
        // threshold is enough.
        if (TeltevikPrivateConfig.getInstance().gaTimingEventsVerbosity.ordinal() <=
                verbosity.ordinal() ||
                TeltevikPrivateConfig.getInstance().timingEventsVerbosity.ordinal() <=
                        verbosity.ordinal()) {
            // Measured on the caller's thread, so queueing delay on the analytics thread does not
            // inflate the time. The verbosity check is repeated here to skip the work when neither
            // GA nor Teltevik wants the event.
            final long measuredTime = System.currentTimeMillis() - startTime;
            ReportTimingNoCalc(verbosity, measuredTime, category, name, labelValueString, tag, labelName);
        }
    }

    /**
     * Keyed by category concatenated with name. The value holds the sample count and a pair of the
     * summed measured time and the summed integer label. Android Pair fields are final, so every
     * update stores a new pair.
     */
    private static Map<String, Pair<Integer, Pair<Long, Integer>>> sStatisticalEvents = new HashMap<String, Pair<Integer, Pair<Long, Integer>>>();
    /**
     * Per-key time of the last flush, in epoch milliseconds. It is set on a key's first sample,
     * refreshed on each flush and never removed.
     */
    private static Map<String, Long> sStatisticalEventsLastReportTime = new HashMap<String, Long>();

    /**
     * Used by callers that already have a duration. Inside the job the GA call is not checked
     * against gaTimingEventsVerbosity again; only the Teltevik call checks timingEventsVerbosity.
     */
    public static void ReportTimingNoCalc(final Verbosity verbosity,
                                          final long measuredTime,
                                          final String category,
                                          final String name,
                                          final String labelValueString,
                                          final String tag,
                                          final String labelName) {

        if (TeltevikPrivateConfig.getInstance().gaTimingEventsVerbosity.ordinal() <=
                verbosity.ordinal() ||
                TeltevikPrivateConfig.getInstance().timingEventsVerbosity.ordinal() <=
                        verbosity.ordinal()) {
            sThread.handler().post(new NonThrowingRunnable(TAG, "reportTiming", "category: " + category) {
                @Override
                public void innerRun() {
                    // Unlike most methods here, this timestamp is taken on the analytics thread
                    // when the job runs, so it includes any queue delay.
                    final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    // Statistical events are averaged and sent at most once per
                    // statisticalEventsInterval per key. Every other verbosity is forwarded at
                    // once.
                    if (verbosity == Verbosity.Statistical) {
                        int labelValue = 0;
                        try {
                            // The label must parse as an int. Otherwise the sample is logged and
                            // dropped, and the count and sums are left unchanged.
                            labelValue = Integer.parseInt(labelValueString);
                        } catch (NumberFormatException ex) {
                            Log.e(true, TAG, "Number format exception on statistical timing event. Category: " + category + " Name: " + name + " Label: " + labelValueString, ex);
                            return;
                        }
                        String key = category + name;


                        Pair<Integer, Pair<Long, Integer>> sums = sStatisticalEvents.get(key);

                        // The first sample for a key starts from a zero count and zero sums.
                        if (sums == null) {
                            Pair<Long, Integer> newSumValues = new Pair<Long, Integer>(0L, 0);
                            sums = new Pair<Integer, Pair<Long, Integer>>(0, newSumValues);
                            sStatisticalEvents.put(key, sums);
                        }

                        // The incremented count and sums are kept in locals. They are written back
                        // only if no flush happens; a flush discards them after sending the
                        // averages.
                        int numberOfSamples = sums.first.intValue();
                        numberOfSamples++;
                        Pair<Long, Integer> sumValues = sums.second;
                        long timeSum = sumValues.first.longValue();
                        timeSum += measuredTime;
                        int valueSum = sumValues.second.intValue();
                        valueSum += labelValue;

                        Long lastReportTime = sStatisticalEventsLastReportTime.get(key);
                        long nowMillis = System.currentTimeMillis();
                        // On a key's first sample the last report time becomes now, so the delta
                        // is 0 and the sample is accumulated. The first flush for a key therefore
                        // waits a full interval.
                        if (lastReportTime == null) {
                            lastReportTime = nowMillis;
                            sStatisticalEventsLastReportTime.put(key, nowMillis);
                        }
                        long reportTimeDelta = nowMillis - lastReportTime.longValue();
                        // Example with an interval of 60000: a 100 ms sample with label 2, then
                        // 61000 ms later a 300 ms sample with label 5. That gives count 2 and time
                        // sum 400, so the average is 200, and label sum 7 gives 7 / 2 = 3 by
                        // integer division. The sample that triggers the flush is included in the
                        // averages.
                        if (reportTimeDelta > TeltevikPrivateConfig.getInstance().statisticalEventsInterval) {
                            // GA gets the average label as a string; the Teltevik event below gets
                            // it as an int.
                            GoogleAnalyticsReporter.ReportTiming(verbosity, timeSum / numberOfSamples, category, name, String.valueOf(valueSum / numberOfSamples));
                            if (TeltevikPrivateConfig.getInstance().timingEventsVerbosity.ordinal() <= verbosity.ordinal()) {
                                EventProperties props = new EventProperties();
                                props.put("category", category);
                                props.put("name", name);
                                props.put("label", valueSum / numberOfSamples);
                                TeltevikAnalyticsReporter.timing(timeSum / numberOfSamples, props, now);
                            }
                            // After a flush the sums are cleared and the interval restarts from
                            // now. The next sample starts a fresh accumulation without waiting to
                            // re-seed the time.
                            sStatisticalEventsLastReportTime.put(key, nowMillis);
                            sStatisticalEvents.remove(key);
                        } else {
                            // No flush yet, so the updated totals replace the stored pair.
                            Pair<Long, Integer> newSumValues = new Pair<Long, Integer>(timeSum, valueSum);
                            sums = new Pair<Integer, Pair<Long, Integer>>(numberOfSamples, newSumValues);
                            sStatisticalEvents.put(key, sums);
                        }

                    } else {
                        // Non-statistical events are sent unaggregated with the raw label string.
                        GoogleAnalyticsReporter.ReportTiming(verbosity, measuredTime, category, name, labelValueString);
                        if (TeltevikPrivateConfig.getInstance().timingEventsVerbosity.ordinal() <= verbosity.ordinal()) {
                            EventProperties props = new EventProperties();
                            props.put("category", category);
                            props.put("name", name);
                            props.put("label", labelValueString);
                            TeltevikAnalyticsReporter.timing(measuredTime, props, now);
                        }
                    }
                    // Runs for both paths, including statistical samples that were only
                    // accumulated. It is skipped only when the label failed to parse.
                    Log.v(tag, category + " -- " + name + " time: " + measuredTime + " " + labelName + ": " + labelValueString);
                }
            });
        }
    }


    /**
     * Each constant's toString() is sent as the "action" property, so renaming a constant changes
     * the value reported to the server.
     */
    public static enum PhrasesEventAction {
        suggested,
        tapped,
        selected,
        sent,
        switched,
        backspaceDelete,
        popupDelete,
        displayInfo,
        displayExternalInfo,
    }

    /**
     * Passed into EventProperties as the enum value itself, only alongside non-empty externalData.
     */
    public static enum ExternalDataType {
        openApp,
        openGooglePlay,
        openGooglePlayBrowser,
        openWebsiteInBrowser,
    }

    /**
     * Which of these many positional arguments are sent depends on the action and the flags
     * checked inside the job. Unused ones can be passed as zero or null.
     */
    public static void reportPhrasesEvent(final PhrasesEventAction action,
                                          final UUID messageId,
                                          final Phrase phrase,
                                          final IconData[] icons,
                                          final boolean wasUnlocked,
                                          final IconData previousIcon,
                                          final boolean fromButton,
                                          final boolean fromApp,
                                          final boolean isFromGenious,
                                          final String tabName,
                                          final int tabNumber,
                                          final String FamilyName,
                                          final int familyNumber,
                                          final int pageNumber,
                                          final int position,
                                          final int outOf,
                                          final int row,
                                          final int column,
                                          final int numRows,
                                          final int numColumns,
                                          final int serialNumberInMessage,
                                          final String externalData,
                                          final ExternalDataType externalDataType) {
        // Dropped unless the Teltevik event threshold is at or below Info. It is checked before
        // posting, so no job is queued.
        if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
            return;
        }
        // The timestamp is taken before posting, so the event time reflects the call rather than
        // when the analytics thread gets to it.
        final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        sThread.handler().post(new NonThrowingRunnable(TAG, "reportPhrasesEvent", "action: " + action) {
            @Override
            public void innerRun() {
                EventProperties props = new EventProperties();
                // msgid is left out for displayInfo actions and whenever the config forbids
                // sending message ids.
                if (action != PhrasesEventAction.displayInfo && !TeltevikPrivateConfig.getInstance().doNotSendMessageIdInAnalytics) {
                    props.put("msgid", messageId);
                }
                props.put("category", "Phrases");
                props.put("action", action.toString());
                if (phrase != null) {
                    props.put("phraseName", phrase.getName());
                    props.put("partToReplace", phrase.getPartToReplace());
                }
                if (icons != null) {
                    props.put("iconNames", icons);
                }
                if (previousIcon != null) {
                    props.put("prevIconName", previousIcon);
                }
                props.put("fromButton", fromButton);
                props.put("fromApp", fromApp);
                // isFromGenious is meaningful only for button-originated events, so it is omitted
                // otherwise.
                if (fromButton) {
                    props.put("isFromGenious", isFromGenious);
                }

                // Position data is sent only for selected actions. The grid, tab, family and page
                // layout is added only when the selection came from the button with no previous
                // icon.
                if (action == PhrasesEventAction.selected) {
                    props.put("position", position);
                    props.put("outOf", outOf);
                    if (fromButton && previousIcon == null) {
                        props.put("row", row);
                        props.put("column", column);
                        props.put("numRows", numRows);
                        props.put("numColumns", numColumns);
                        if (tabName != null) {
                            props.put("tabName", tabName);
                        }
                        props.put("tabNumber", tabNumber);
                        if (FamilyName != null) {
                            props.put("FamilyName", FamilyName);
                        }
                        props.put("familyNumber", familyNumber);
                        props.put("pageNumber", pageNumber);
                    }
                }

                props.put("serialNumberInMessage", serialNumberInMessage);
                // wasUnlocked is omitted for tapped and suggested actions.
                if (!(action == PhrasesEventAction.tapped || action == PhrasesEventAction.suggested)) {
                    props.put("wasUnlocked", wasUnlocked);
                }

                // TextUtils.isEmpty is true for null and for the empty string. In either case both
                // external properties are left out, whatever externalDataType holds.
                if (!TextUtils.isEmpty(externalData)) {
                    props.put("externalData", externalData);
                    props.put("externalDataType", externalDataType);
                }
                TeltevikAnalyticsReporter.track(props, now);
            }
        });
    }

    /**
     * Sends a fixed "emojiKeyword" action under the Phrases category. The runnable's label is only
     * a name passed to NonThrowingRunnable.
     */
    public static void reportAppIcon(final IconData icon, final int serialNumberInMessage, final UUID messageId) {
        if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
            return;
        }
        final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        final String action = "emojiKeyword";
        sThread.handler().post(new NonThrowingRunnable(TAG, "reportUncoveredEmoji", "action: " + action) {
            @Override
            public void innerRun() {
                EventProperties props = new EventProperties();
                if (!TeltevikPrivateConfig.getInstance().doNotSendMessageIdInAnalytics) {
                    props.put("msgid", messageId);
                }
                props.put("category", "Phrases");
                props.put("action", action);
                if (icon != null) {
                    props.put("iconID", icon.id);
                    String unicodeRepresentation = icon.getUnicodeRepresentation();
                    props.put("emojiUnicode", unicodeRepresentation);
                    // Builds lowercase hex code points joined by "-". For example, U+0031 followed
                    // by U+20E3 gives "31-20e3", and the single code point U+1F44D, stored as two
                    // chars, gives "1f44d". A null representation leaves this as "".
                    String escapedUnicodeRepresentation = "";
                    if (unicodeRepresentation != null) {
                        int codepoint;
                        final int length = unicodeRepresentation.length();
                        // The loop advances by Character.charCount, so a surrogate pair counts as
                        // one code point rather than two halves.
                        for (int offset = 0; offset < length; offset += Character.charCount(codepoint)) {
                            codepoint = unicodeRepresentation.codePointAt(offset);
                            if (offset > 0) {
                                escapedUnicodeRepresentation += "-";
                            }
                            escapedUnicodeRepresentation += Integer.toHexString(codepoint);
                        }
                    }
                    props.put("escapedUnicodeRepresentation", escapedUnicodeRepresentation);
                }
                props.put("serialNumberInMessage", serialNumberInMessage);
                TeltevikAnalyticsReporter.track(props, now);
            }
        });
    }

    public static void reportUserConfigChanged(String name, Boolean oldValue, boolean newValue) {
        // The GA event goes out before the verbosity check, so GA gets every change whatever
        // analyticsEventsVerbosity is. A null old value reads "null" in GA and "Not set" in the
        // Teltevik event.
        GoogleAnalyticsReporter.reportEvent(Verbosity.Info, "User config Changed", name, "Old value: " + String.valueOf(oldValue) + ". New value: " + String.valueOf(newValue), 0L);
        if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
            return;
        }

        EventProperties props = new EventProperties();
        props.put("propertyName", name);
        props.put("oldValue", oldValue != null ? oldValue : "Not set");
        props.put("newValue", newValue);

        // The Teltevik event is queued; the GA event above was sent synchronously on the caller's
        // thread.
        reportStatistics("User config changed", props);
    }

    /**
     * This and the version events below are gated at Verbose instead of Info.
     */
    public static void reportRequestBackendSync(long fromLastSuccessfulAlarmMillis) {
        if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Verbose.ordinal()) {
            return;
        }
        EventProperties props = new EventProperties();
        props.put("intervalFromLastSuccessfulAlarm", fromLastSuccessfulAlarmMillis);
        reportStatistics("Request backend sync", props);
    }

    public static void reportUpdatedKeywordsVersion(String fromVersion, String toVersion) {
        if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Verbose.ordinal()) {
            return;
        }
        EventProperties props = new EventProperties();
        props.put("from", fromVersion);
        props.put("to", toVersion);
        reportStatistics("Updated keywords version", props);
    }

    public static void reportUpdatedConfigVersion(String fromVersion, String toVersion) {
        if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Verbose.ordinal()) {
            return;
        }
        EventProperties props = new EventProperties();
        props.put("from", fromVersion);
        props.put("to", toVersion);
        reportStatistics("Updated config version", props);
    }

    /**
     * Only this reporter wraps building and posting in a catch of Throwable, so any failure there
     * is logged and not thrown to the caller.
     */
    public static void reportDiscoveredMajorNewVersion(String newVersion, String currentVersion) {
        if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Verbose.ordinal()) {
            return;
        }
        try {
            EventProperties props = new EventProperties();
            props.put("newVer", newVersion);
            props.put("currVer", currentVersion);
            reportStatistics("Discovered major new version", props);
        } catch (Throwable t) {
            com.teltevik.Log.eToGaOnly(true, TAG, "Caught exception while reporting a major new version event", t);
        }
    }

    /**
     * Shares the "Statistics" category with reportStatistics but goes through reportLog, which
     * ends in trackLog instead of track.
     */
    public static void reportFinishedProcessingKeywordsVersion(String oldVer, String newVer) {
        if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Verbose.ordinal()) {
            return;
        }
        EventProperties props = new EventProperties();
        props.put("oldVer", oldVer);
        props.put("newVer", newVer);
        reportLog("Finished processing keywords version", props);
    }

    public static void reportFinishedProcessingConfigVersion(String oldVer, String newVer) {
        if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Verbose.ordinal()) {
            return;
        }
        EventProperties props = new EventProperties();
        props.put("oldVer", oldVer);
        props.put("newVer", newVer);
        reportLog("Finished processing config version", props);
    }

    public static void reportMessageSentEvent(final UUID messageId, final String text) {
        // One config instance is read on the caller's thread for the gate and then reused by the
        // job for both privacy flags.
        final TeltevikPrivateConfig teltevikPrivateConfig = TeltevikPrivateConfig.getInstance();
        if (teltevikPrivateConfig.analyticsEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
            return;
        }
        final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        sThread.handler().post(new NonThrowingRunnable(TAG, "reportMessagingEvent", "text: " + text) {
            @Override
            public void innerRun() {
                final EventProperties props = new EventProperties();
                if (!teltevikPrivateConfig.doNotSendMessageIdInAnalytics) {
                    props.put("msgid", messageId);
                }
                props.put("action", PhrasesEventAction.sent.toString());
                props.put("category", "Sent Message");
                // The text is sent only when present and when the config allows message contents.
                if (text != null && !teltevikPrivateConfig.doNotSendMessagesInAnalytics) {
                    props.put("text", text);
                }
                TeltevikAnalyticsReporter.track(props, now);
            }
        });
    }

    public static enum EditTextTutorialAction {
        opened,
        cancelled,
        phraseClicked,
    }

    /**
     * No check runs before posting. Every call queues a job, and the gating happens inside it.
     */
    public static void reportEditTextTutorialEvent(final EditTextTutorialAction action, final UUID messageId, final Phrase phrase, final int tutorialNumber) {
        final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        sThread.handler().post(new NonThrowingRunnable(TAG, "reportEditTextTutorialEvent", "action: " + action) {
            @Override
            public void innerRun() {
                EventProperties props = new EventProperties();
                if (!TeltevikPrivateConfig.getInstance().doNotSendMessageIdInAnalytics) {
                    props.put("msgid", messageId);
                }
                props.put("category", "EditText Tutorial");
                props.put("tutorialNumber", tutorialNumber);
                if (phrase != null) {
                    props.put("phraseName", phrase.getName());
                    props.put("partToReplace", phrase.getPartToReplace());
                }
                // The GA view is always sent for opened; only the Teltevik screen event is subject
                // to screenEventsVerbosity. The return only ends this job.
                if (action == EditTextTutorialAction.opened) {
                    GoogleAnalyticsReporter.reportView("Tutorial number: " + tutorialNumber);
                    if (TeltevikPrivateConfig.getInstance().screenEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
                        return;
                    }
                    TeltevikAnalyticsReporter.screen("Edit text tutorial", props, now);
                } else {
                    if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
                        return;
                    }
                    // "action" is added only for non-opened actions; opened is reported as a
                    // screen instead.
                    props.put("action", action.toString());
                    TeltevikAnalyticsReporter.track(props, now);
                }
            }
        });
    }

    public static enum StoreEventAction {
        finishedConsumptionFlow,
        startConsumptionFlowFromInventoryQuery,
        startPurchseCredits,
        creditsPurchased,
        startConsumptionFlowAfterPurchase,
        openedStore,
        launchingStore,
        unlockIcon,
        userCancelled,
    }

    /**
     * For openedStore, GA always gets a view and the Teltevik screen event is gated by
     * screenEventsVerbosity. Every other action must pass the Billing threshold. All actions
     * except creditsPurchased must also pass the Info threshold.
     */
    public static void reportStoreEvent(final StoreEventAction action, final String storeSessionId, final int remainingCredits, final int newCredits, final int amount, final boolean openedFollowingTryingToUnlockIcon, final String iconTryingToUnlock, final String source, final String sku, final TeltevikCreditsStoreActivity.Price price, final String paymentMethod) {
        final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        sThread.handler().post(new NonThrowingRunnable(TAG, "reportStoreEvent", "action:" + action) {
            @Override
            public void innerRun() {
                EventProperties props = new EventProperties();
                if (action == StoreEventAction.openedStore) {
                    GoogleAnalyticsReporter.reportView("Teltevik Credits Store " + (openedFollowingTryingToUnlockIcon ? " (following trying to unlock icon)" : "following click on store balance"));
                    if (TeltevikPrivateConfig.getInstance().screenEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
                        return;
                    }
                    // The opened-store screen carries session, balance and source data but no sku,
                    // price, newCredits or amount.
                    props.put("storeSessionId", storeSessionId);
                    props.put("category", "Store");
                    props.put("remainingCredits", remainingCredits);
                    props.put("openedFollowingTryingToUnlockIcon", openedFollowingTryingToUnlockIcon);
                    props.put("iconTryingToUnlock", iconTryingToUnlock);
                    props.put("source", source);
                    props.put("paymentMethod", paymentMethod);
                    TeltevikAnalyticsReporter.screen("Credits Store", props, now);
                } else {
                    if (TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Billing.ordinal()) {
                        return;
                    }
                    if (action != StoreEventAction.creditsPurchased && TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
                        return;
                    }
                    props.put("action", action.toString());
                    props.put("sku", sku);
                    // Price fields are added only when a price object is given.
                    if (price != null) {
                        props.put("price", price.readablePrice);
                        props.put("priceAmount", price.priceAmount);
                        props.put("priceCurrency", price.priceCurrency);
                    }
                    props.put("newCredits", newCredits);
                    props.put("amount", amount);
                    props.put("storeSessionId", storeSessionId);
                    props.put("category", "Store");
                    props.put("remainingCredits", remainingCredits);
                    props.put("openedFollowingTryingToUnlockIcon", openedFollowingTryingToUnlockIcon);
                    props.put("iconTryingToUnlock", iconTryingToUnlock);
                    props.put("source", source);
                    TeltevikAnalyticsReporter.track(props, now);
                }
            }
        });
    }

    /**
     * No check runs before posting, so the GA view is queued for every call.
     */
    public static void reportIconsOnDemandScreenView(final String tabName, final int tabNumber, final String familyName, final int familyNumber, final int pageNumber) {
        final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        sThread.handler().post(new NonThrowingRunnable(TAG, "reportIconsOnDemandScreenView", "tabName: " + tabName) {
            @Override
            public void innerRun() {
                // For example, tab "Faces", family "Smiles" and page 2 give
                // "TeltevikEmoticonsButton--Faces--Smiles--2"; a null name appears as "null". GA
                // always gets the view; the Teltevik screen event is gated below.
                final String screenView = "TeltevikEmoticonsButton--" + tabName + "--" + familyName + "--" + pageNumber;
                GoogleAnalyticsReporter.reportView(screenView);
                if (TeltevikPrivateConfig.getInstance().screenEventsVerbosity.ordinal() > Verbosity.Info.ordinal()) {
                    return;
                }
                EventProperties props = new EventProperties();
                props.put("tabName", tabName);
                props.put("tabNumber", tabNumber);
                props.put("familyName", familyName);
                props.put("familyNumber", familyNumber);
                props.put("pageNumber", pageNumber);
                TeltevikAnalyticsReporter.screen("IOD", props, now);
            }
        });
    }

    /**
     * Two sinks plus ErrorReporter are decided independently inside the job. Each has its own flag
     * and threshold, compared against the given verbosity.
     */
    public static void reportError(final Verbosity verbosity, final String tag, final String message, final Throwable exception, final boolean onlyGA, final boolean isFatal) {
        final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        sThread.handler().post(new NonThrowingRunnable(TAG, "reportError", message, true) {
            @Override
            public void innerRun() {
                // sThread exists here, but the GA or Teltevik reporter may have failed to
                // initialize in forceInit. The error is still passed on below.
                if (!AnalyticsReporter.isInitialized()) {
                    android.util.Log.e(TAG, "Report error event called before Teltevik was initialized!! Error: " + message);
                }
                // onlyGA keeps the error off the Teltevik server and away from ErrorReporter, but
                // GA can still receive it.
                boolean shouldSendToAnalytics = !onlyGA && TeltevikPrivateConfig.getInstance().sendErrorsToTeltevikServer &&
                        TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() <= verbosity.ordinal();
                boolean shouldSendToGaAnalytics = TeltevikPrivateConfig.getInstance().sendErrorsToGoogleAnalytics &&
                        TeltevikPrivateConfig.getInstance().googleAnalyticsEventsVerbosity.ordinal() <= verbosity.ordinal();

                // The stack trace and message text are built only when some sink will receive
                // them. Both stay empty strings when exception is null.
                if (shouldSendToAnalytics || shouldSendToGaAnalytics) {
                    String stackTrace = "";
                    String exceptionMessage = "";
                    if (exception != null) {
                        stackTrace = com.teltevik.Log.getStackTraceString(exception);
                        exceptionMessage = exception.toString();
                    }
                    if (shouldSendToGaAnalytics) {
                        StringBuilder gaRecordSb = new StringBuilder(message);
                        gaRecordSb.append("\n\nException message: \n").append(exceptionMessage)
                                .append("\n\nStack trace: \n")
                                .append(stackTrace);
                        // The GA event uses the verbosity name as category, the tag as action, and
                        // the message, exception text and stack trace joined into one label.
                        GoogleAnalyticsReporter.reportEvent(verbosity, verbosity.toString(), tag, gaRecordSb.toString(), 0L);
                    }
                    if (shouldSendToAnalytics) {
                        EventProperties props = new EventProperties();
                        props.put("category", "Errors");
                        props.put("tag", tag);
                        props.put("msg", message);
                        if (exception != null) {
                            props.put("exceptionMessage", exceptionMessage);
                            props.put("stackTrace", stackTrace);
                        }
                        // The verbosity is passed along so the Teltevik reporter receives the
                        // error's severity as well as its properties.
                        TeltevikAnalyticsReporter.trackError(verbosity, props, now);
                    }
                }
                // This is gated by errorHandlingVerbosity alone, independent of the two send flags
                // above.
                if (!onlyGA && TeltevikPrivateConfig.getInstance().errorHandlingVerbosity.ordinal() <= verbosity.ordinal()) {
                    ErrorReporter.notify(tag, message, exception);
                }
            }
        });
    }

    /**
     * A caller's props object is modified later on the analytics thread, when category and action
     * are added. Callers must not reuse or change it after passing it in. Null props becomes an
     * empty set.
     */
    private static void reportStatistics(final String action, EventProperties props) {
        final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        final EventProperties finalProps = props != null ? props : new EventProperties();
        sThread.handler().post(new NonThrowingRunnable(TAG, "reportStatistics", "Action: " + action) {
            @Override
            public void innerRun() {
                finalProps.put("category", "Statistics");
                finalProps.put("action", action);
                TeltevikAnalyticsReporter.track(finalProps, now);
            }
        });
    }

    /**
     * Same queuing and property handling as reportStatistics, but the event goes through trackLog.
     */
    private static void reportLog(final String action, EventProperties props) {
        final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        final EventProperties finalProps = props != null ? props : new EventProperties();
        sThread.handler().post(new NonThrowingRunnable(TAG, "reportLog", "Action: " + action) {
            @Override
            public void innerRun() {
                finalProps.put("category", "Statistics");
                finalProps.put("action", action);
                TeltevikAnalyticsReporter.trackLog(finalProps, now);
            }
        });
    }

}
