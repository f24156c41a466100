/*
 * Holds the column names of the payload and error payload tables, which share one layout.
 */
package com.teltevik.analytics;

public class Constants {

	public static class Database {

		public static class PayloadTable {
			public static final String[] FIELD_NAMES = { "id", "payload" };
		}

		public static class ErrorsPayloadTable {
			public static final String[] FIELD_NAMES = { "id", "payload" };
		}
	}
}
