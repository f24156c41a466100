/*
 * Reports one timing sample. A Statistical sample is added to a running count and sums, kept per
 * category-plus-name key in AnalyticsReporter's two static maps. Only once the statistical
 * interval has passed since that key's last report are the truncated averages sent and the key's
 * sums cleared. Any other verbosity sends the single sample straight away. Both paths send to
 * GoogleAnalyticsReporter.ReportTiming and, when the timing threshold allows, to Teltevik.
 */
package com.teltevik.analytics;

import android.os.AsyncTask;
import android.util.Pair;

import com.teltevik.Log;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPrivateConfig;

class TimingTask extends AsyncTask<Void, Void, Void> {
	final TimingRunnable runnable;
    private final Verbosity verbosity;
    private final String labelValueString;
    private final String category;
    private final String name;
    private final long measuredTime;
	 TimingTask(TimingRunnable runnable, Verbosity verbosity, String labelValueString, String category, String name,
			long measuredTime) {
		super();
		this.runnable = runnable;
		this.verbosity = verbosity;
		this.labelValueString = labelValueString;
		this.category = category;
		this.name = name;
		this.measuredTime = measuredTime;
	}
	@Override
	protected Void doInBackground(Void... params) {
		try {
            if (verbosity == Verbosity.Statistical) {
                // Parsed first, so a non-numeric or null label throws NumberFormatException before
                // either map is touched. The catch below logs it and the sample is dropped.
                int labelValue = Integer.parseInt(labelValueString);

                String key = category + name;
                Pair<Integer, Pair<Long, Integer>> sums = AnalyticsReporter.sStatisticalEvents.get(key);
                // First sample for a key: a zero entry is stored, so the sums below start from 0
                // samples, 0 ms and value 0.
                if (sums == null) {
                    Pair<Long, Integer> newSumValues = new Pair<Long, Integer>(0L, 0);
                    sums = new Pair<Integer, Pair<Long, Integer>>(0, newSumValues);
                    AnalyticsReporter.sStatisticalEvents.put(key, sums);
                }
                int numberOfSamples = sums.first;
                int newNumberOfSamples = numberOfSamples + 1;
                Pair<Long, Integer> sumValues = sums.second;
                long timeSum = sumValues.first + measuredTime;
                int valueSum = sumValues.second + labelValue;

                // Averages are reported at most once per statistical events interval (in seconds)
                long now = System.currentTimeMillis();
                Long lastReportTime = AnalyticsReporter.sStatisticalEventsLastReportTime.get(key);
                // A key with no report time yet gets now, so its delta is 0 and, for any
                // non-negative interval, its first sample is stored rather than reported.
                if (lastReportTime == null) {
                    lastReportTime = now;
                    AnalyticsReporter.sStatisticalEventsLastReportTime.put(key, now);
                }
                long reportTimeDelta = now - lastReportTime;
                // The interval is in seconds, hence the multiplication by 1000. Example: 2 stored
                // samples with 300 ms and value 10, plus a new sample of 151 ms and 5, give 3
                // samples, 451 ms and 15. If reported, the time is 451/3 = 150 and the label 15/3
                // = 5, as integer division truncates.
                if (reportTimeDelta > TeltevikPrivateConfig.getInstance().getStatisticalEventsInterval() * 1000) {
                    GoogleAnalyticsReporter.ReportTiming(verbosity, timeSum / newNumberOfSamples, category, name, String.valueOf(valueSum / newNumberOfSamples));
                    if (TeltevikPrivateConfig.getInstance().getTimingEventsVerbosity().ordinal() <= verbosity.ordinal()) {
                        EventProperties props = new EventProperties();
                        props.put("category", category);
                        props.put("name", name);
                        props.put("label", valueSum / newNumberOfSamples);
                        TeltevikAnalyticsReporter.timing(timeSum / newNumberOfSamples, props);
                    }
                    // The next interval is measured from this report and starts from zero sums.
                    AnalyticsReporter.sStatisticalEventsLastReportTime.put(key, now);
                    AnalyticsReporter.sStatisticalEvents.remove(key);
                } else {
                    // Within the interval, the new count and sums replace the entry. Pair fields
                    // are final, so new Pair objects are built instead of updating the old ones.
                    Pair<Long, Integer> newSumValues = new Pair<Long, Integer>(timeSum, valueSum);
                    Pair<Integer, Pair<Long, Integer>> newSums = new Pair<Integer, Pair<Long, Integer>>(newNumberOfSamples, newSumValues);
                    AnalyticsReporter.sStatisticalEvents.put(key, newSums);
                }
            } else {
                // Non-statistical samples always reach GoogleAnalyticsReporter.ReportTiming; the
                // Teltevik copy also needs the timing threshold.
                GoogleAnalyticsReporter.ReportTiming(verbosity, measuredTime, category, name, labelValueString);
                if (TeltevikPrivateConfig.getInstance().getTimingEventsVerbosity().ordinal() <= verbosity.ordinal()) {
                    EventProperties props = new EventProperties();
                    props.put("category", category);
                    props.put("name", name);
                    props.put("label", labelValueString);
                    TeltevikAnalyticsReporter.timing(measuredTime, props);
                }
            }
		} catch (NumberFormatException e) {
			// Logs the category, name and raw label so the bad value can be found.
			Log.e(true, "AnalyticsReporter", "Number format exception on statistical timing event. Category: " + category + " Name: " + name + " Label: " + labelValueString, e);
		}
		return null;
	}
}
