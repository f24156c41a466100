/*
 * Holds the current keywords parser, the Context, and the keywords version last recorded in
 * SharedPreferences, all as static state. forceInit must run first: it stores the Context that the
 * version read and write need, and parseData and setNewParser only log an error when called before
 * it. parseData builds and fills a separate JsonParser without touching the current one, and
 * setNewParser then makes it current, records its version and reports to analytics whether that
 * version rose, matched or fell. The icon list helpers query whichever parser they are given.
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

import java.util.ArrayList;
import java.util.List;

public class TeltevikPhraseReplacementData {

	/**
	 * The parser returned by getDataParser; replaced only by forceInit and setNewParser.
	 */
	private static ITeltevikDataParser sParser;
	
	private static boolean sInitCalled = false;
	private static final String TAG = "TeltevikPhraseReplacementData";
	private static Context sContext;
	public static final String EMPTY_PARSER_VERSION = "0.0";

	/**
	 * Installs an empty, unparsed JsonParser, replacing any current one after a warning.
	 */
	static void forceInit(Context context) {
		if(sParser!=null) {
			Log.w(true, TAG,"Calling init of TeltevikWordReplacementData more than once");
		}
	
		sInitCalled = true;
		sContext = context;
		sParser = new JsonParser();
	}
	
	/**
	 * Creates a new parser from the data file
	 */
	static ITeltevikDataParser parseData(boolean resultOfUpdate, TeltevikStorageManager storageManager) {
		if(!sInitCalled) {
			Log.e(true, TAG,"ParseData called b4 init");
		}
		Log.i(TAG,"Parsing Keywords Json");
		
		// Built apart from sParser so readers keep the old data until setNewParser is called.
		ITeltevikDataParser newParser = new JsonParser();
		newParser.parseDataFile(resultOfUpdate, storageManager);
		return newParser;
	}
		
	/**
	 * Sets the given parser as the current one and reports a change of the keywords version
	 * @param newParser
	 */
	static synchronized void setNewParser(ITeltevikDataParser newParser) {
		if(!sInitCalled) {
			Log.e(true, TAG,"setNewParser called b4 init");
		}
		
		Log.i(TAG,"Setting new parser");		 		
		sParser = newParser;

		// The previous version must be read before it is overwritten; it is EMPTY_PARSER_VERSION
		// when none was ever stored.
		String kwVersion = getParsedKeywordsVersion();		
		setParsedKeywordsVersion(newParser.getKeywordsVersion());
		
                VersionComparisonResult newVersionBiggerComparisonResult = null;
                try {
                     // Result 1 means newer, 0 the same, anything else older. If the version
                     // strings are rejected, the result stays null and only the custom dimensions
                     // below are reported. Stored "2.5" and new "2.6" give 1 and an "Updated
                     // Keywords Version" event from 2.5 to 2.6.
                     newVersionBiggerComparisonResult = Utils.compareVersionStrings(newParser.getKeywordsVersion(), kwVersion);
                }
                catch(java.lang.IllegalArgumentException iaEx) {
                    Log.e(true, TAG,"Error parsing keywords version: "+kwVersion,iaEx);
                }
                
                if(newVersionBiggerComparisonResult!=null) {
                    if(newVersionBiggerComparisonResult.result ==1) {
                            if(AnalyticsReporter.isInitialized()) {
                                    GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Statistics", "Updated Keywords Version", "from: "+kwVersion+", to: "+newParser.getKeywordsVersion(), 0L);
                                    AnalyticsReporter.reportUpdatedKeywordsVersion(kwVersion, newParser.getKeywordsVersion());
                            }
                    }
                    else if(newVersionBiggerComparisonResult.result ==0) {
                            Log.i(TAG,"Setting new parser to version which has already been parsed when the app was running at a previous time: "+newParser.getKeywordsVersion());
                    }
                    else {
                            Log.e(true, TAG,"Setting parser for lower version than was parsed before. Old version: "+kwVersion+" . New version:"+newParser.getKeywordsVersion());
                    }
                }
                
                if(AnalyticsReporter.isInitialized()) {
                    // Sent whenever analytics is initialized, whatever the comparison found.
                    GoogleAnalyticsReporter.reportCustomDimention(4, newParser.getKeywordsVersion());
                    GoogleAnalyticsReporter.reportCustomDimention(5, newParser.getAssetsVersion());
                }
	}
	
	public static List<IconData> getListOfIconsForPhrase(Phrase phrase, ITeltevikDataParser parser) {
		List<IconData> result = new ArrayList<IconData>();
		
		// Exact lookup first; if it finds nothing, the variant with the same name and the longest
		// part to replace is tried instead.
		IconData[] potentialIcons = parser.getPositivePhrasesForSubstitutionToIcons().get(phrase);
		if(potentialIcons == null || potentialIcons.length==0) {
			Log.w(false, TAG, "There are no icons for: "+(phrase)+" so trying to get phrase by name");
			// Try to get phrase with same name but with any part to replace
			String name = phrase.getName();
			Phrase phraseByName = parser.getPositivePhraseForSubstitutionWithLongestReplacement(name);
			if(phraseByName!=null) {
				potentialIcons = parser.getPositivePhrasesForSubstitutionToIcons().get(phraseByName);
				if(potentialIcons==null || potentialIcons.length==0) {
					Log.w(false, TAG, "There are no icons for phrase when trying by name: "+(phraseByName));					
					return result;
				}
			}
			else {
				Log.w(false, TAG, "There is no phrase with name: "+(name));
				return result;
			}			
		}
				
		// Copied into a new list so callers can change the result without altering the parser's
		// array.
		for(IconData icon : potentialIcons) {
			result.add(icon);
		}
		
		return result;

	}
	
	/**
	 * Get a list of icons for a phrase and a family
	 * 
	 * @param phrase
	 * @param finalFamily
	 * @param parser
	 * @return
	 */
	public static List<IconData> getListOfIconsForPhrase(Phrase phrase, String finalFamily, ITeltevikDataParser parser) {
		List<IconData> resultNoFamily = getListOfIconsForPhrase(phrase, parser);
		// An empty result needs no family filtering.
		if(resultNoFamily.isEmpty()) {
			return resultNoFamily;
		}
		
		List<IconData> result = new ArrayList<IconData>();
		for(IconData icon : resultNoFamily) {
			// Keeps only icons for which isInFamily answers true for this family through the same
			// parser.
			if(icon.isInFamily(finalFamily, parser)) {
				result.add(icon);
			}
		}
		
		return result;
	}
	
	/**
	 * @return returns the current parser
	 */
	public static ITeltevikDataParser getDataParser() {
		// Null until forceInit has run.
		return sParser;
	}
	
	
	
	private synchronized static String getParsedKeywordsVersion() {
		return getParsedKeywordsVersion(sContext);
	}
	
	public synchronized static String getParsedKeywordsVersion(Context context) {
        SharedPreferences sp =context.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
        // Falls back to EMPTY_PARSER_VERSION when no version has been recorded.
        return sp.getString("com.teltevik.PARSED_KEYWORDS_VERSION", EMPTY_PARSER_VERSION);
	}
	
	public synchronized static void setParsedKeywordsVersion(String kwVersion) {
		 SharedPreferences sp =sContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
		 SharedPreferences.Editor edit = sp.edit();
	     edit.putString("com.teltevik.PARSED_KEYWORDS_VERSION", kwVersion);
	     // commit writes synchronously, so the stored version is updated before setNewParser moves
	     // on to reporting.
	     edit.commit();
	}

	
}
