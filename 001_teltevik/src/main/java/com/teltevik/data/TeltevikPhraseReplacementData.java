/*
 * Holds the process-wide keyword data: forceInit stores the context, builds a JsonParser from the
 * storage manager through parseData and installs it with setNewParser. setNewParser compares the
 * new keywords version with the one saved in shared preferences, saves the new one, and logs or
 * reports analytics depending on whether the version rose, stayed or fell. Icon lookups take a
 * parser argument and fall back to a same-named phrase, optionally filtering by family. The
 * version methods need sContext, so forceInit must run first.
 */
package com.teltevik.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.VersionComparisonResult;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TeltevikPhraseReplacementData {
	/**
	 * Only forceInit sets this; parseData and setNewParser merely log an error when it is false
	 * and still go on.
	 */
	private static boolean sInitCalled = false;
	private static final String TAG = "TeltevikPhraseReplacementData";
	private static ITeltevikDataParser sParser;
	private static Context sContext;
	
	public static final String EMPTY_PARSER_VERSION = "0.0";


	/**
	 * A repeat call only warns, then reparses and replaces the parser.
	 */
	static void forceInit(Context context) {
		if (sParser != null) {
			Log.w(true, TAG,
					"Calling init of TeltevikWordReplacementData more than once");
		}
		sInitCalled = true;
		sContext = context;
		ITeltevikDataParser parser = parseData(false,
				TeltevikStorageManager.getInstance(false));
		setNewParser(parser);

	}
	
	/**
	 * resultOfUpdate is passed unchanged to the parser; forceInit passes false.
	 */
	static ITeltevikDataParser parseData(boolean resultOfUpdate, TeltevikStorageManager teltevikStorageManager){
		if(!sInitCalled){
			Log.e(true, TAG, "ParseData called b4 init");
		}
		Log.i(TAG, "Parsing Keywords Json");
		ITeltevikDataParser parser = new JsonParser();
		parser.parseDataFile(resultOfUpdate, teltevikStorageManager);
		return parser;
	}
	
	static void setNewParser(ITeltevikDataParser parser) {
		if(!sInitCalled){
			Log.e(true, TAG, "setNewParser called b4 init");
		}

		Log.i(TAG, "Setting new parser");

		// The parser is installed before the version bookkeeping, so getDataParser returns it even
		// if the comparison below fails.
		sParser = parser;
		// Read before the overwrite on the next line; with nothing stored this is
		// EMPTY_PARSER_VERSION.
		String oldKeywordsVersion = getParsedKeywordsVersion();
		setParsedKeywordsVersion(parser.getKeywordsVersion());

		VersionComparisonResult keywordsResult = null;
		// The branches below treat result 1 as a newer version, 0 as the same, anything else as
		// older. An unparseable version leaves keywordsResult null, so no branch runs, but the new
		// version is already saved for the next comparison.
		try {
			keywordsResult = Utils.compareVersionStrings(
					parser.getKeywordsVersion(), oldKeywordsVersion);
		} catch (IllegalArgumentException e) {
			Log.e(true, TAG, "Error parsing keywords version: "
					+ oldKeywordsVersion, e);
		}

		if (keywordsResult != null) {
			if (keywordsResult.result == 1) {
				if (AnalyticsReporter.isInitialized()) {

					GoogleAnalyticsReporter.reportEvent(
							TeltevikConfiguration.Verbosity.Info, "Statistics",
							"Updated Keywords Version", "from: "
									+ oldKeywordsVersion + ", to: "
									+ parser.getKeywordsVersion(), 0L); 
					AnalyticsReporter.reportUpdatedKeywordsVersion(
							oldKeywordsVersion, parser.getKeywordsVersion());
				}
			} else if (keywordsResult.result == 0) {

				Log.i(TAG,
						"Setting new parser to version which has already been parsed when the app was running at a previous time: "
								+ parser.getKeywordsVersion());
			} else {
				Log.e(true,
						TAG,
						"Setting parser for lower version than was parsed before. Old version: "
								+ oldKeywordsVersion + " . New version:"
								+ parser.getKeywordsVersion());
			}
		}

		// Dimensions 4 and 5 are reported on every call whatever the comparison gave, but only
		// once analytics is initialized.
		if (AnalyticsReporter.isInitialized()) {
			GoogleAnalyticsReporter.reportCustomDimention(4,
					parser.getKeywordsVersion());
			GoogleAnalyticsReporter.reportCustomDimention(5,
					parser.getAssetsVersion());

		}
	}
	

	/**
	 * Returns the icons for the phrase; if it has none, falls back to the
	 * phrase with the longest replacement that has the same name.
	 */
	public static List<IconData> getListOfIconsForPhrase(Phrase phrase, ITeltevikDataParser parser) {
		List<IconData> result = new ArrayList<IconData>();

		// A null set and an empty set both lead to the name-based fallback.
		HashSet<IconData> icons = parser.getPositivePhrasesForSubstitutionToIcons().get(phrase);
		if (icons == null || icons.isEmpty()) {
			Log.w(false, TAG,
					"There are no icons for: " + phrase + " so trying to get phrase by name");

			String phraseName = phrase.getName();
			// phrase is reassigned here, so the later log shows the fallback phrase, not the one
			// passed in.
			phrase = parser.getPositivePhraseForSubstitutionWithLongestReplacement(phraseName);
			if (phrase != null) {
				icons = parser.getPositivePhrasesForSubstitutionToIcons().get(phrase);
				if (icons == null || icons.isEmpty()) {
					Log.w(false, TAG,
							"There are no icons for phrase when trying by name: " + phrase);
				} else {
					result.addAll(icons);
				}
			} else {
				Log.w(false, TAG, "There is no phrase with name: " + phraseName);
			}
		} else {
			result.addAll(icons);
		}

		// Always a new list, empty when neither lookup found icons.
		return result;
	}
	
	public static List<IconData> getListOfIconsForPhrase(Phrase phrase, String family, ITeltevikDataParser parser) {
		List<IconData> potentialIcons = getListOfIconsForPhrase(phrase, parser);
		// Returns the same empty list from the lookup.
		if (potentialIcons.isEmpty()) {
			return potentialIcons;
		}
		List<IconData> result = new ArrayList<IconData>();
		for (IconData icon : potentialIcons) {
			if(icon.isInFamily(family, parser)){
				result.add(icon);
			}
		}
		
		return result;
	}
	
	public static ITeltevikDataParser getDataParser(){
		return sParser;
	}
	
	/**
	 * Uses sContext, which is null until forceInit has run.
	 */
	private static synchronized String getParsedKeywordsVersion(){
		return getParsedKeywordsVersion(sContext);
	}

	public static synchronized String getParsedKeywordsVersion(Context context){
		SharedPreferences preferences = context.getSharedPreferences(
				TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		
		return preferences.getString(
				TeltevikServiceUtils.KEY_PARSED_KEYWORDS_VERSION,
				EMPTY_PARSER_VERSION);
	}
	
	public static synchronized void setParsedKeywordsVersion(String version){
		SharedPreferences preferences = sContext.getSharedPreferences(
				TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(TeltevikServiceUtils.KEY_PARSED_KEYWORDS_VERSION,
				version);
		// commit writes synchronously; its boolean result is ignored.
		edit.commit();
	}


}
