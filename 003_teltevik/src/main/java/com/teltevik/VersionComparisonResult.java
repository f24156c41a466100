package com.teltevik;

/**
 * Result of comparing two version strings: -1 when the first is older, 0 when equal, 1 when newer.
 */
public class VersionComparisonResult {
	public int result;

	public VersionComparisonResult(int result) {
		this.result = result;
	}
}
