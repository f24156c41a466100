/*
 * Keeps two numbers per named statistic: how many updates arrived and the sum of their values. The
 * map is touched only inside the synchronized update, so threads may report at the same time.
 */
package com.teltevik.analytics.stats;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts and sums of what the analytics did, by name.
 */
public class AnalyticsStatistics {

	/** name -> { number of updates, sum of values } */
	private final Map<String, double[]> stats = new HashMap<String, double[]>();

	/**
	 * Each public method feeds one fixed name; long and int values are widened to double.
	 */
	public void updateIdentifies(double value) { update("Identifies", value); }

	public void updateTracks(double value) { update("Tracks", value); }

	public void updateScreens(double value) { update("Screens", value); }

	public void updateTiming(double value) { update("Timing", value); }

	public void updateAlias(double value) { update("Alias", value); }

	public void updateInsertAttempts(double value) { update("Insert Attempts", value); }

	public void updateFlushAttempts(double value) { update("Flush Attempts", value); }

	public void updateRequestTime(long value) { update("Request Time", value); }

	public void updateInsertTime(long value) { update("Insert Time", value); }

	public void updateFlushTime(long value) { update("Flush Time", value); }

	public void updateFailed(int value) { update("Failed", value); }

	public void updateSuccessful(int value) { update("Successful", value); }

	private synchronized void update(String name, double value) {
		double[] stat = stats.get(name);
		// A name's first update creates its pair. Each call then adds 1 to the count and the value
		// to the sum, so updates of 3 and 5 leave { 2, 8 }.
		if (stat == null) {
			stat = new double[2];
			stats.put(name, stat);
		}
		stat[0]++;
		stat[1] += value;
	}
}
