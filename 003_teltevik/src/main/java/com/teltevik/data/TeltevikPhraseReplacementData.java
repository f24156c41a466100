package com.teltevik.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.VersionComparisonResult;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the API to the word replacement module.
 */
public class TeltevikPhraseReplacementData {
	private static final String TAG = "TeltevikPhraseReplacementData";

	private static JsonParser sParser;
	private static boolean sInitCalled = false;

	private static List<IOnNonEmptyParserSetListener> sOnNonEmptyParserSetListeners;

	public static final String EMPTY_PARSER_VERSION = "0.0";
	private static Context sContext;

	/**
	 * This is an internal function that should only be called through the
	 * {@link TeltevikStatics}
	 * 
	 * @param context
	 */
	static void forceInit(Context context) {
		// A repeat call only logs a warning. It then replaces the context and the parser, and
		// drops every listener registered so far.
		if (sParser != null) {
			Log.w(true, TAG, "Calling init of TeltevikWordReplacementData more than once");
		}

		sInitCalled = true;
		sContext = context;
		sOnNonEmptyParserSetListeners = new ArrayList<IOnNonEmptyParserSetListener>();
		sParser = new JsonParser();
	}

	/**
	 * Parses into a fresh parser, so the current one is untouched. Any Throwable, including
	 * Errors, yields JsonParser.emptyInstance instead of propagating, and setNewParser treats that
	 * as an empty parser.
	 */
	static JsonParser parseData(boolean resultOfUpdate, InputStream inputStream) {
		if (!sInitCalled) {
			Log.e(true, TAG, "ParseData called b4 init");
		}

		Log.i(TAG, "Parsing Keywords Json");
		try {
			JsonParser newparser = new JsonParser();
			newparser.parseDataFile(resultOfUpdate, inputStream);

			return newparser;
		} catch (Throwable ex) {
			Log.e(true, TAG, "Error parsing json", ex);
			return JsonParser.emptyInstance;

		}

	}

	/**
	 * Installs the parser and stores its keywords version. It then reports analytics and, if the
	 * parser is non-empty, hands it to each pending listener once on the main thread.
	 */
	static synchronized void setNewParser(JsonParser parser, String expectedVersion) {
		if (!sInitCalled) {
			Log.e(true, TAG, "setNewParser called b4 init");
		}

		Log.i(TAG, "Setting new parser");
		if (parser.isEmpty()) {
			if (Utils.isVersionLegal(expectedVersion)) {
				Log.w(
						true,
						TAG,
						"Got an empty new parser, so sticking with the old one, with version: "
								+ sParser.getKeywordsVersion()
								+ ". Setting its version to the expected version of the new one in order not to try and parse over and over again: "
								+ expectedVersion);
				// Keeps the old parser but gives it the expected version. The stored parsed
				// version then matches, so the same data is not parsed again.
				parser = sParser;
				parser.setKeywordsVersion(expectedVersion);
			} else {
				Log.e(
						true,
						TAG,
						"Received illegel expected version, so not setting new parser: "
								+ expectedVersion);
				// Only when the current parser is still empty
				if (sParser.isEmpty()) {
					// Set the version to a very low number (so it will be lower
					// then everything and wouldnt interfere later on)
					sParser.setKeywordsVersion("0.1");
				}

				// An illegal expected version leaves the current parser and the stored version
				// untouched.
				return;
			}
		}

		sParser = parser;

		// Must be read before setParsedKeywordsVersion overwrites it, so the comparison sees the
		// previously stored value.
		String oldKeywordsVersion = getParsedKeywordsVersion();
		setParsedKeywordsVersion(parser.getKeywordsVersion());

		VersionComparisonResult keywordsResult = null;
		try {
			// A result of 1 means newer than stored, 0 means the same, and anything else means
			// older. If the comparison throws, keywordsResult stays null and all three branches
			// below are skipped.
			keywordsResult = Utils.compareVersionStrings(parser.getKeywordsVersion(), oldKeywordsVersion);
		} catch (IllegalArgumentException e) {
			Log.e(true, TAG, "Error parsing keywords version: " + oldKeywordsVersion, e);
		}

		if (keywordsResult != null) {
			if (keywordsResult.result == 1) {
				// Report a successful update to the keywords version
				if (AnalyticsReporter.isInitialized()) {
					GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Statistics", "Updated Keywords Version",
							"from: " + oldKeywordsVersion + ", to: "
									+ parser.getKeywordsVersion(), 0L);
					AnalyticsReporter
							.reportUpdatedKeywordsVersion(oldKeywordsVersion, parser.getKeywordsVersion());
				}
			} else {
				if (keywordsResult.result == 0) {
					Log
							.i(TAG,
									"Setting new keywords parser to version which has already been parsed when the app was running at a previous time: "
											+ parser.getKeywordsVersion());
				} else {
					// This shouldn't happen: the new version is lower than
					// the one parsed before
					Log.e(
							true,
							TAG,
							"Setting parser for lower version than was parsed before. Old version: "
									+ oldKeywordsVersion + " . New version:" + parser.getKeywordsVersion());
				}
			}
		}

		if (AnalyticsReporter.isInitialized()) {
			// Custom dimension index 4 carries the keywords version.
			int keywordsVersionDimension = 4; // Version of keywords
			GoogleAnalyticsReporter.reportCustomDimention(keywordsVersionDimension, parser.getKeywordsVersion());
		}

		if (!sParser.isEmpty()) {
			Log.d(TAG, "Setting non empty parser and calling all the listeners on the UI thread: " + sOnNonEmptyParserSetListeners.size());

			// Call listeners on the UI thread
			Handler handler = new Handler(Looper.getMainLooper());
			int index = 0;
			for (final IOnNonEmptyParserSetListener listener : sOnNonEmptyParserSetListeners) {
				index++;
				// Copied into a final local so each posted runnable logs its own position,
				// starting at 1.
				final int counter = index;
				handler.post(new NonThrowingRunnable(TAG, "Calling on set non empty parser listener", "") {

					@Override
					public void innerRun() {
						Log.d(TAG, "Start onNonEmptyParserSet listener number: " + counter);
						// Reads sParser when the runnable runs, which can be a newer parser than
						// the one that caused the post.
						listener.onNonEmptyParserSet(sParser);
						Log.d(TAG, "End onNonEmptyParserSet listener number: " + counter);
					}
				});
			}

			// Listeners fire at most once. Any listener added after this waits for the next
			// non-empty parser.
			sOnNonEmptyParserSetListeners.clear();
		} else {
			Log.w(false, TAG, "Setting an empty parser");
		}
	}

	public interface IOnNonEmptyParserSetListener {
		public void onNonEmptyParserSet(JsonParser parser);
	}

	/**
	 * The listener will be fired on the UI thread.
	 * 
	 * @param listener
	 */
	public static synchronized void addOnNonEmptyParserSetListener(IOnNonEmptyParserSetListener listener) {
		// Requires forceInit to have run, because the list is created there.
		sOnNonEmptyParserSetListeners.add(listener);
	}

	public static JsonParser getDataParser() {
		return sParser;
	}

	/**
	 * Finds in prefs and returns current version of words replacement
	 * 
	 * @return current version of data
	 */
	private static synchronized String getParsedKeywordsVersion() {
		return getParsedKeywordsVersion(sContext);
	}

	/**
	 * Finds in prefs and returns current version of words replacement
	 * 
	 * @return current version of data
	 */
	public static synchronized String getParsedKeywordsVersion(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());

		// Falls back to EMPTY_PARSER_VERSION ("0.0") when no version has been stored.
		return prefs.getString(TeltevikServiceUtils.KEY_PARSED_KEYWORDS_VERSION, EMPTY_PARSER_VERSION);
	}

	/**
	 * Stores in prefs the current version of words replacement
	 * 
	 * @param parsedKeywordsVersion
	 */
	public static synchronized void setParsedKeywordsVersion(String parsedKeywordsVersion) {
		SharedPreferences prefs = sContext.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(TeltevikServiceUtils.KEY_PARSED_KEYWORDS_VERSION, parsedKeywordsVersion);
		// commit writes synchronously, so the new version is stored before the listeners are
		// posted.
		edit.commit();
	}

	public static boolean isInit() {
		// True once forceInit has created a parser, even while that parser is still empty.
		if (sParser != null) {
			return true;
		}

		return false;
	}
}
