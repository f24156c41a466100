/*
 * Holds one timing sample posted by AnalyticsReporter.ReportTimingNoCalc after its combined
 * GA-or-Teltevik threshold check. run() passes it to a new TimingTask and executes it.
 * labelValueString carries the caller's variableValueString.
 */
package com.teltevik.analytics;

import com.teltevik.data.TeltevikConfiguration.Verbosity;

class TimingRunnable implements Runnable {
	private final Verbosity verbosity;
	private final String labelValueString;
	private final String category;
	private final String name;
	private final long measuredTime;

	TimingRunnable(Verbosity verbosity, String labelValueString,
			String category, String name, long measuredTime) {
		super();
		this.verbosity = verbosity;
		this.labelValueString = labelValueString;
		this.category = category;
		this.name = name;
		this.measuredTime = measuredTime;
	}

	@Override
	public void run() {
		new TimingTask(this, verbosity, labelValueString, category, name,
				measuredTime).execute();
	}

}
