/*
 * Turns a keywords JSON stream into lookup tables of icons, emoji, phrases and ordered
 * super-category and family listings, then answers read-only queries over them. parseDataFile
 * reads the whole stream into text and parses it with KeywordsFile.parseFromJson. If that throws
 * anything other than OutOfMemoryError, it resets state and parses the same text again with
 * org.json in parseManually. Either way, extractInfoFromKeywordsFile turns the raw KeywordsFile
 * into IconData objects, Phrase objects over one shared char buffer, and icon arrays per family,
 * nulling each raw section once it is converted. init sets every collection to empty; it runs in
 * the constructor and after each caught parse failure, so a failed parse leaves empty collections
 * rather than half-built ones.
 */
package com.teltevik.data;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import com.teltevik.IconData;
import com.teltevik.IconDataForInteractive;
import com.teltevik.Log;
import com.teltevik.analytics.AnalyticsReporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	private static final String TAG = "TeltevikKeywordsJsonParser";
	
	/**
	 * Phrase name whose missing sub-phrase map is skipped without a warning.
	 */
	private static final String REVERT_TO_TEXT_ICON_NAME = "revert_to_text.png";
	/**
	 * Family name given to icons that are created on demand because their id appears in phrases or
	 * primary phrases but in no family.
	 */
	private static final String UNKNOWN = "UNKNOWN";
	
	/**
	 * Every icon by int id, built from the families and extended by on-demand UNKNOWN icons; the
	 * phrase, primary-phrase, lock and listing steps all resolve ids through it.
	 */
	private IconsHashSet mIcons;

	/**
	 * Only icons whose id lies in the file's inclusive emoji index range.
	 */
	private EmojiHashSet mEmoji;
	/**
	 * Created empty by extraction and init; within this class only addEmojiWithVarientSelector
	 * adds entries.
	 */
	private EmojiHashSet mEmojiWithVarientSelector;
	private PhrasesHashSet mPhrases;
	/**
	 * One shared character buffer; each Phrase refers to its name by start offset and length
	 * inside it.
	 */
	private Chars mChars;
	/**
	 * Super category to family to icons, kept in insertion order so the getters return categories
	 * and families in file order.
	 */
	private LinkedHashMap<String, LinkedHashMap<String, IconData[]>> mSuperCategoriesToIconFamilies;
	/**
	 * Raw file kept after extraction; by then only its version, counts, index range, tab-icon and
	 * external maps are still set, because the converted sections are nulled.
	 */
	private KeywordsFile mKeywordsFile;
	
	/**
	 * Parser that holds only the state set by init.
	 */
	static JsonParser emptyInstance = new JsonParser();
	
	public JsonParser() {
		init();
	}

	/**
	 * Parses one keywords stream into this instance, replacing earlier data. A null stream or
	 * empty text returns early and leaves the current state as it is. A failure caught in either
	 * attempt ends in init(), so callers can tell a failed load through isEmpty().
	 */
	void parseDataFile(boolean resultOfUpdate, InputStream inputStream) {
		if (inputStream == null) {
			Log.e(true, TAG, "Received null input stream, not parsing.");
			return;
		}
		
		KeywordsFile keywordsFile = null;
		String jsontext = null;
		try {
			long startTime = System.currentTimeMillis();
			// The whole stream is buffered into a String first, so the manual fallback can reuse
			// the text without reading the stream a second time.
			jsontext = loadTextFile(inputStream);
			long jsonTextLength = jsontext.length();
			if (TextUtils.isEmpty(jsontext)) {
				Log.e(true, TAG, "Empty json text, doing nothig");
				return;
			}
			
			keywordsFile = KeywordsFile.parseFromJson(jsontext);
			extractInfoFromKeywordsFile(keywordsFile);
			if (AnalyticsReporter.isInitialized()) {
				AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Info, startTime, "Performance", "Create Data From Json with gson", "num Json chars: " +  jsonTextLength, "TeltevikKeywordsJsonParser", "num chars");
			}
		} 
		
		catch (OutOfMemoryError ex) { 
			Log.e(true, TAG, "Received out of memory error while creating json string - trying to parse stream. Version is: " + (keywordsFile == null ? "null" : keywordsFile.version), ex);
			// No retry after running out of memory; a second parse of the same text would need as
			// much memory again.
			init();
		}
		
		catch (Throwable ex) {
			Log.e(true, TAG, "Could not parse keywords JSON!! with gson. Trying manually. Version is: " + (keywordsFile == null ? "null" : keywordsFile.version), ex);
			// Cleared so the fallback log reports the version from the manual attempt only.
			keywordsFile = null;
			
			// Let's see if there is a problem with the data itself or with gson
			try {
				long startTime = System.currentTimeMillis();
				// Clears anything the failed first attempt built part-way, such as icons added
				// before a later step threw.
				init();
				// The stream was read by the first attempt, so its text is reused.
				if (jsontext == null) {
					jsontext = loadTextFile(inputStream);
				}
				long jsonTextLength = jsontext.length();
				if (TextUtils.isEmpty(jsontext)) {
					Log.i(TAG, "Empty json text, doing nothig");
					return;
				}
				
				keywordsFile = parseManually(jsontext);
				extractInfoFromKeywordsFile(keywordsFile);
				if (AnalyticsReporter.isInitialized()) {
					AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Info, startTime, "Performance", "Create Data From Json manually", "num Json chars: " +  jsonTextLength, "TeltevikKeywordsJsonParser", "num chars");
				}
			} catch (Throwable ex2) {
				Log.e(true, TAG, "Could not parse keywords JSON manually!! Version is: " + (keywordsFile == null ? "null" : keywordsFile.version), ex2);
				// Both attempts failed, so the parser is left in its empty initial state.
				init();
			}
		}
	}
	
	/**
	 * Turns the raw KeywordsFile into this parser's collections. The order matters: icons are
	 * built first, then phrases that point at icons, then primary phrases and locks that change
	 * those icons, then the category listings. Each raw section is set to null once converted. Any
	 * exception thrown here reaches the catch blocks in parseDataFile.
	 */
	private void extractInfoFromKeywordsFile(KeywordsFile keywordsFile)
	{
		if (keywordsFile.version == null) {
			Log.e(true, TAG, "No kw version definition in kw file");
			keywordsFile = new KeywordsFile();
		}
		
		// A missing section is always replaced by an empty map. An empty section is logged as an
		// error unless the version equals EMPTY_PARSER_VERSION (ignoring case), where empty
		// sections are expected. The same rule applies to each section below except lockedIcons.
		if (keywordsFile.superCategoriesToIcons == null || ((!keywordsFile.version.equalsIgnoreCase(TeltevikPhraseReplacementData.EMPTY_PARSER_VERSION) && keywordsFile.superCategoriesToIcons.isEmpty()))) {
			Log.e(true, TAG, "No super categories to tab icons definition in kw file with version: " + keywordsFile.version);
			keywordsFile.superCategoriesToIcons = new HashMap<String, String>();
		}
		
		if (keywordsFile.primaryPhrases == null || ((!keywordsFile.version.equalsIgnoreCase(TeltevikPhraseReplacementData.EMPTY_PARSER_VERSION) && keywordsFile.primaryPhrases.isEmpty()))) {
			Log.e(true, TAG, "No primary phrases definition in kw file with version: " + keywordsFile.version);
			keywordsFile.primaryPhrases = new HashMap<Long, String>();
		}
		
		if (keywordsFile.lockedIcons == null) { // In the case old version of json had no locked icons - do not issue an error
			Log.w(keywordsFile.lockedIcons == null, TAG, "No locked icons definition in kw file with version: " + keywordsFile.version);
			keywordsFile.lockedIcons = new HashSet<Long>();
		}
		
		if (keywordsFile.phrasesToIcons == null || (!keywordsFile.version.equalsIgnoreCase(TeltevikPhraseReplacementData.EMPTY_PARSER_VERSION) && (keywordsFile.phrasesToIcons.isEmpty()))) {
			Log.e(true, TAG, "No phrases to icons definition in kw file with version: " + keywordsFile.version);
			keywordsFile.phrasesToIcons = new HashMap<String, HashMap<String,Long[]>>();
		}
		
		if (keywordsFile.iconFamilies == null || (!keywordsFile.version.equalsIgnoreCase(TeltevikPhraseReplacementData.EMPTY_PARSER_VERSION) && (keywordsFile.iconFamilies.isEmpty()))) {
			Log.e(true, TAG, "No families definition in kw file with version: " + keywordsFile.version);
			keywordsFile.iconFamilies = new HashMap<String, HashSet<Long>>();
		}
		
		if (keywordsFile.iconIdsToEmojiUnicodes == null || (!keywordsFile.version.equalsIgnoreCase(TeltevikPhraseReplacementData.EMPTY_PARSER_VERSION) && (keywordsFile.iconIdsToEmojiUnicodes.isEmpty()))) {
			Log.e(true, TAG, "No icon ids to emojis definition in kw file with version: " + keywordsFile.version);
			keywordsFile.iconIdsToEmojiUnicodes = new HashMap<Long, String>();
		}
		
		if (keywordsFile.superCategoriesToIconFamilies == null || (!keywordsFile.version.equalsIgnoreCase(TeltevikPhraseReplacementData.EMPTY_PARSER_VERSION) && keywordsFile.superCategoriesToIconFamilies.isEmpty())) {
			Log.e(true, TAG, "No super categories to icon families definition in kw file with version: " + keywordsFile.version);
			keywordsFile.superCategoriesToIconFamilies = new LinkedHashMap<String, LinkedHashMap<String,Long[]>>();
		}
		
		// Create the icon collections
		int iconsCount = 0;
		// Total of all family sizes, used to size the icon set. An icon listed in two families
		// counts twice, so the result may be larger than the number of distinct ids.
		for (HashSet<Long> value : keywordsFile.iconFamilies.values()) {
			iconsCount += value.size();
		}
		
		mIcons = new IconsHashSet(iconsCount);
		mEmoji = new EmojiHashSet(keywordsFile.numberOfEmojis);
		mEmojiWithVarientSelector = new EmojiHashSet(keywordsFile.numberOfEmojis);
		
		Map.Entry<String, HashSet<Long>> entryTemp = null;
		String familyNameTemp = "";
		int iconNumberTemp = 0;
		
		try {
			for (Map.Entry<String, HashSet<Long>> entry : keywordsFile.iconFamilies.entrySet()) {
				entryTemp = entry;
				String familyName = entry.getKey();
				familyNameTemp = familyName;
				iconNumberTemp = 0;
				// Auto-unboxing each element to long throws ClassCastException when the set
				// actually holds another type, such as String. That is caught below, and the whole
				// family map is read again element by element.
				for (long icon:entry.getValue()) {
					int id = (int)icon;
					boolean isEmoji = false;
					// Both bounds are inclusive: with emojiMinIndex 100 and emojiMaxIndex 200, ids
					// 100 and 200 are emoji and 201 is not.
					if (id >= keywordsFile.emojiMinIndex && id <= keywordsFile.emojiMaxIndex) {
						isEmoji = true;
					}
	
					String externalApp = keywordsFile.iconsToExternalApps.get(icon);
					String externalWebsite = keywordsFile.iconsToExternalWebsite.get(icon);
					// Icons with an external app or website mapping get the interactive subtype;
					// all others are plain IconData.
					IconData newIcon = (externalApp == null && externalWebsite == null) ? 
											new IconData(id, familyName, false, null, isEmoji, keywordsFile.iconIdsToEmojiUnicodes.get(icon)) :
											new IconDataForInteractive(id, familyName, false, null, isEmoji, keywordsFile.iconIdsToEmojiUnicodes.get(icon), externalApp, externalWebsite);
					
					mIcons.put(newIcon);
					
					if (isEmoji) {
						mEmoji.put(newIcon);
					}
					iconNumberTemp++;
				}
			}
		} catch (ClassCastException ex) {
			// print the generics of the problematic cast
			TypeVariable[] generics = entryTemp.getClass().getTypeParameters();
			
			// Class type parameters are the declared variables, for example "[K, V]", not the
			// runtime element types.
			String genericsString = getGenerics(generics);
			
			Log.e(true, TAG, "Caught class cast exception while parsing icon families. Family: "  + familyNameTemp + " . Icon number: " + iconNumberTemp + " . Keywords version: " + keywordsFile.version + ". Class name: " + entryTemp.getClass().getName() + " . Simple name:" + entryTemp.getClass().getSimpleName() + " . Generics:" + genericsString, ex);
			
			Log.i(TAG, "Parsing manually..");
			
			// Create new collections to prevent duplicates
			mIcons = new IconsHashSet(iconsCount);
			mEmoji = new EmojiHashSet(keywordsFile.numberOfEmojis);
			mEmojiWithVarientSelector = new EmojiHashSet(keywordsFile.numberOfEmojis);

			familyNameTemp = "";
			iconNumberTemp = 0;
			long icon;
			int errorNumber = 0;
			// Slower second pass that accepts Long or numeric String elements and skips null,
			// unparsable or non-positive ids. Any other element type still throws
			// ClassCastException out of this method.
			for (Map.Entry<String, HashSet<Long>> entry : keywordsFile.iconFamilies.entrySet()) {
				iconNumberTemp++;
				entryTemp = entry;
				String familyName = entry.getKey();
				familyNameTemp = familyName;
				iconNumberTemp = 0;
				
				for (Object iconObj:entry.getValue()) {
					// Checked before each icon. After four recorded errors, reaching a fifth icon
					// throws, so a fourth error on the last icon does not throw.
					if (errorNumber > 3) {
						throw new IllegalArgumentException("Too many parsing errors");
					}
					
					if (iconObj == null) {
						Log.e(true, TAG, "Icon object is null. Family name: " + familyName + ". Icon number: " + iconNumberTemp);
						errorNumber++;
						continue;
					}
					
					Long n = null;
					if (iconObj instanceof String) {
						try {
							n = Long.parseLong((String)iconObj);
						} catch (NumberFormatException ex2) {
							 Log.e(true, TAG, "Could not convert icon: " +  iconObj + " to long. Family mane: " + familyName + ". Icon number: " + iconNumberTemp, ex2);
							 errorNumber++;
							 continue;
						}
					} else {
						// Any element that is neither String nor Long fails here with
						// ClassCastException.
						n = (Long)iconObj;
					}
					
					icon = n;
					
					int id = (int)icon;
					if (id <= 0) {
						Log.e(true, TAG, "Icon id <= 0 :" + id + ". Family name: " + familyName + ". Icon number: " + iconNumberTemp);
						errorNumber++;
						continue;
					}
									
					boolean isEmoji = false;
					if (id >= keywordsFile.emojiMinIndex && id <= keywordsFile.emojiMaxIndex) {
						isEmoji = true;
					}
					
					String externalApp = keywordsFile.iconsToExternalApps.get(icon);
					String externalWebsite = keywordsFile.iconsToExternalWebsite.get(icon);
					IconData newIcon = (externalApp == null && externalWebsite == null) ? 
											new IconData(id, familyName, false, null, isEmoji, keywordsFile.iconIdsToEmojiUnicodes.get(icon)) :
											new IconDataForInteractive(id, familyName, false, null, isEmoji, keywordsFile.iconIdsToEmojiUnicodes.get(icon), externalApp, externalWebsite);
					
					mIcons.put(newIcon);
					
					if (isEmoji) {
						mEmoji.put(newIcon);
					}
				}
			}
		}
		
		// The raw families are no longer needed once icons exist, so the reference is dropped and
		// that memory can be reclaimed.
		keywordsFile.iconFamilies = null;
		// ** END create icon collections
		
		////////////////////////////
		// Create Chars and Phrases
		mChars = new Chars();
		// First guess of ten characters per phrase; Chars grows or trims as needed.
		mChars.chars = new char[keywordsFile.phrasesToIcons.size() * 10];
		mPhrases = new PhrasesHashSet(keywordsFile.phrasesToIcons.size());
		for (Map.Entry<String, HashMap<String,Long[]>> entry : keywordsFile.phrasesToIcons.entrySet()) {
			String phraseName = entry.getKey();
			HashMap<String, Long[]> subPhrasesToIcons = entry.getValue();
			
			if (subPhrasesToIcons == null || subPhrasesToIcons.isEmpty()) {
				if (!phraseName.equals(REVERT_TO_TEXT_ICON_NAME)) {
					Log.w(true, TAG, "No icons for phrase with name: " + phraseName + " in kw file with version: " + keywordsFile.version);
				}
				continue;
			}
			
			// Each sub-phrase entry becomes its own Phrase, and the phrase name is appended to the
			// buffer again for each one. A name with three sub-phrases is stored three times.
			for(Map.Entry<String, Long[]> entry2 : subPhrasesToIcons.entrySet()) {
				
				String subPhrase = entry2.getKey();
				Long[] iconIds = entry2.getValue();
				int numIcons = iconIds.length;
				IconData[] icons = new IconData[numIcons];
				
				for (int i = 0; i < numIcons; ++i) {
					// Ids not found among the family icons are created here with family UNKNOWN
					// and registered, so later lookups of the same id reuse that one object.
					IconData icon = mIcons.get(iconIds[i].intValue());
					if (icon == null) {
						Log.e(true, TAG, "Null icon: " + iconIds[i].intValue());
						int id = iconIds[i].intValue();
						boolean isEmoji = false;
						if (id >= keywordsFile.emojiMinIndex && id <= keywordsFile.emojiMaxIndex) {
							isEmoji = true;
						}
						
						String externalApp = keywordsFile.iconsToExternalApps.get(iconIds[i]);
						String externalWebsite = keywordsFile.iconsToExternalWebsite.get(iconIds[i]);
						icon = (externalApp == null && externalWebsite == null) ? 
								new IconData(id, UNKNOWN, false, null, isEmoji, keywordsFile.iconIdsToEmojiUnicodes.get(iconIds[i])) :
								new IconDataForInteractive(id, UNKNOWN, false, null, isEmoji, keywordsFile.iconIdsToEmojiUnicodes.get(iconIds[i]), externalApp, externalWebsite);

						mIcons.put(icon);
					}
					
					icons[i] = icon;
				}
								
				// The buffer size before appending is the offset where this copy of the name
				// starts.
				int nameStartInArray = mChars.size;
				int nameLength = phraseName.length();
				mChars.add(phraseName);
				
				final Phrase p;
				// An empty sub-phrase key means the whole phrase is replaced.
				if (subPhrase.length() == 0) {
					p = new Phrase(mChars, nameStartInArray, nameLength, icons);
				} else {
					// Uses the first occurrence. For phrase "good morning" and sub-phrase
					// "morning", start is 5 and length 7, giving a PhraseWithPartToReplace over
					// those characters.
					int startOfSubPhrase = phraseName.indexOf(subPhrase);
					if (startOfSubPhrase == -1) {
						Log.e(true, TAG, "Start index of subphrase < -1: name: " + phraseName + " . ptr: " + subPhrase);
						continue;
					}
					int lengthOfSubphrase = subPhrase.length();
					
					if (startOfSubPhrase == 0 && lengthOfSubphrase == nameLength) {
						Log.w(true, TAG, "Discovered subphrase equals to phrase. Name: " + phraseName + " . Sub: " + subPhrase);
						p = new Phrase(mChars, nameStartInArray, nameLength, icons);
					} else {
						p = new PhraseWithPartToReplace(mChars, nameStartInArray, nameLength,
								startOfSubPhrase, lengthOfSubphrase, icons);
					}
				}
				
				mPhrases.put(p);
			}
		}
		
		keywordsFile.phrasesToIcons = null;
		
		// Trim the chars array
		mChars.trim();
		
		// Link the primary phrases to their icons
		for (Map.Entry<Long, String> entry:keywordsFile.primaryPhrases.entrySet()) {
			// primaryPhrases maps an icon id to the name of the phrase shown as that icon's main
			// phrase; null names are skipped.
			Long iconId = entry.getKey();
			String phraseName = entry.getValue();
			if (phraseName == null) {
				Log.w(false, TAG, "Phrase is null for icon id: " + iconId );
				continue;
			}
			
			Phrase phrase = mPhrases.get(phraseName);
			IconData icon = mIcons.get(iconId.intValue());
			
			if (icon == null) {
				Log.e(true, TAG, "Null icon found when parsing primary phrases: " + iconId.intValue() + " . Phrase: " + phrase);
				
				int id = iconId.intValue();
				boolean isEmoji = false;
				if (id >= keywordsFile.emojiMinIndex && id <= keywordsFile.emojiMaxIndex) {
					isEmoji = true;
				}	
				
				String externalApp = keywordsFile.iconsToExternalApps.get(iconId);
				String externalWebsite = keywordsFile.iconsToExternalWebsite.get(iconId);
				
				icon = (externalApp == null && externalWebsite == null) ? 
						new IconData(id, UNKNOWN, false, null, isEmoji, keywordsFile.iconIdsToEmojiUnicodes.get(iconId)) :
						new IconDataForInteractive(id, UNKNOWN, false, null, isEmoji, keywordsFile.iconIdsToEmojiUnicodes.get(iconId), externalApp, externalWebsite);
						
				mIcons.put(icon);
			}
			
			// A name with no parsed phrase still gets a standalone Phrase attached to the icon,
			// but that Phrase is not added to mPhrases.
			if (phrase == null) {
				phrase = new Phrase(phraseName, icon);
			}
			
			icon.primaryPhrase = phrase;
		}
		keywordsFile.primaryPhrases = null;
		keywordsFile.iconIdsToEmojiUnicodes = null;
		// End of adding phrases to icons
				
		// Now lock the locked icons
		IconData icon;
		for (Long iconId:keywordsFile.lockedIcons) {
			// Each locked id must already be in mIcons, since the lookup result is used without a
			// null check; a missing id throws NullPointerException, which parseDataFile catches.
			icon = mIcons.get(iconId.intValue());
			icon.isLocked = true;
		}
		keywordsFile.lockedIcons = null;
		
		// Now create the ListMaps
		for (Map.Entry<String, LinkedHashMap<String,Long[]>> entry: keywordsFile.superCategoriesToIconFamilies.entrySet()) {
			String catName = entry.getKey();
			LinkedHashMap<String, Long[]> familiesToIcons = entry.getValue();
			LinkedHashMap<String, IconData[]> familiesToIconDatas = new LinkedHashMap<String, IconData[]>();
			
			for(Map.Entry<String, Long[]> entry2: familiesToIcons.entrySet()) {
				
				String familyName = entry2.getKey();
				Long[] iconIds = entry2.getValue();
				int numIcons = iconIds.length;
				IconData[] icons = new IconData[numIcons];
				
				for (int i = 0; i < numIcons; ++i) {
					icon = mIcons.get(iconIds[i].intValue());
					if (icon == null) {
						Log.e(true, TAG, "Null icon: " + iconIds[i].intValue());
					}
					
					icons[i] = icon;
				}
				
				familiesToIconDatas.put(familyName, icons);
			}
			
			mSuperCategoriesToIconFamilies.put(catName, familiesToIconDatas);
		}
		
		keywordsFile.superCategoriesToIconFamilies = null;
		
		// Kept for its version and tab-icon map, which the getters below read.
		mKeywordsFile = keywordsFile;
	}

	/**
	 * Formats type variable names as "[A, B]"; a null array becomes "null" and an empty one "[]".
	 * The capacity guess allows about seven characters per name.
	 */
	private String getGenerics(TypeVariable<?>[] generics)
	{
		if (generics == null) {
			return "null";
		}
		
		if (generics.length == 0) {
			return "[]";
		}
		
		StringBuilder sb = new StringBuilder(generics.length * 7);
		sb.append('[');
		sb.append(generics[0].getName());
		for (int i = 1; i < generics.length; i++) {
			sb.append(", ");
			sb.append(generics[i].getName());
		}
			
		sb.append(']');
		
		return sb.toString();
	}
	
	private KeywordsFile parseStream(InputStream stream) throws IOException {
		KeywordsFile file = new KeywordsFile();
		new Gson();
		JsonReader jsonReader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
		
		jsonReader.beginObject();
		while (jsonReader.hasNext()) {
			String name = jsonReader.nextName();
			if (name.equals("version")) {
				file.version = jsonReader.nextString();
			} else if (name.equals("countryList")) {
				jsonReader.beginArray();
				while (jsonReader.hasNext()) {
				}
				jsonReader.endArray();
			}
		}
		jsonReader.endObject();
		jsonReader.close();
		
		return file;
	}

	/**
	 * Fallback parse of the same JSON text with org.json into a new KeywordsFile. "version" and
	 * every map or array section are required, and a missing one throws JSONException. The three
	 * emoji numbers are optional and keep KeywordsFile's defaults when absent.
	 */
	private KeywordsFile parseManually(String jsontext) throws JSONException {
		KeywordsFile file = null;
		Log.d(TAG, "Start manual parse");
		JSONObject json = new JSONObject(jsontext);
		String key;
		String value;
		Iterator<String> keys;
		file = new KeywordsFile();
		
		file.version = json.getString("version");
		file.emojiMinIndex = json.optInt("emojiMinIndex", file.emojiMinIndex);
		file.emojiMaxIndex = json.optInt("emojiMaxIndex", file.emojiMaxIndex);
		file.numberOfEmojis = json.optInt("numberOfEmojis", file.numberOfEmojis);
		
		JSONObject families = json.getJSONObject("iconFamilies");
		keys = families.keys();
		while (keys.hasNext()) {
			key = keys.next();
			JSONArray icons = families.getJSONArray(key);
			HashSet<Long>	ids = new HashSet<Long>();
			for (int i = 0; i < icons.length(); ++i) {
				// getLong also accepts numeric strings, which covers ids stored as strings.
				ids.add(icons.getLong(i));
			}
			file.iconFamilies.put(key, ids);
		}
		
		JSONObject iconIdsToEmojiUnicodes = json.getJSONObject("iconIdsToEmojiUnicodes");
		keys = iconIdsToEmojiUnicodes.keys();
		while (keys.hasNext()) {
			key = keys.next();
			value = iconIdsToEmojiUnicodes.getString(key);
			// Long.decode also reads hex and octal forms: "0x1F" gives 31 and "010" gives 8, not
			// 10.
			file.iconIdsToEmojiUnicodes.put(Long.decode(key), value);
		}
		
		JSONArray lockedIcons = json.getJSONArray("lockedIcons");
		for (int i = 0; i < lockedIcons.length(); ++i) {
			file.lockedIcons.add(lockedIcons.getLong(i));
		}
		
		JSONObject phrasesToIcons = json.getJSONObject("phrasesToIcons");
		keys = phrasesToIcons.keys();
		while (keys.hasNext()) {
			String phraseName = keys.next();
			// A value that is not a JSON object gives null here, and that phrase is skipped
			// instead of failing the whole parse.
			JSONObject subphrasesToIcons = phrasesToIcons.optJSONObject(phraseName);
			if (subphrasesToIcons == null) {
				Log.e(true, TAG, "Found a phrase with no definition: " + phraseName);
				continue;
			}
			
			HashMap<String, Long[]> map = new HashMap<String, Long[]>();
			Iterator<String> keys2 = subphrasesToIcons.keys();
			while (keys2.hasNext()) {
				String subphraseName = keys2.next();
				JSONArray icons = subphrasesToIcons.getJSONArray(subphraseName);
				Long[] ids = new Long[icons.length()];
				for (int i = 0; i < icons.length(); ++i) {
					ids[i] = icons.getLong(i);
				}
				map.put(subphraseName, ids);
			}
			file.phrasesToIcons.put(phraseName, map);
		}
		
		JSONObject primaryPhrases = json.getJSONObject("primaryPhrases");
		keys = primaryPhrases.keys();
		while (keys.hasNext()) {
			key = keys.next();
			value = primaryPhrases.optString(key);
			file.primaryPhrases.put(Long.decode(key), value);
		}
		
		JSONObject externalApps = json.getJSONObject("iconsToExternalApps");
		keys = externalApps.keys();
		while (keys.hasNext()) {
			key = keys.next();
			value = externalApps.optString(key);
			file.iconsToExternalApps.put(Long.decode(key), value);
		}
		
		JSONObject externalWebsites = json.getJSONObject("iconsToExternalWebsite");
		keys = externalWebsites.keys();
		while (keys.hasNext()) {
			key = keys.next();
			value = externalWebsites.optString(key);
			file.iconsToExternalWebsite.put(Long.decode(key), value);
		}
		
		JSONObject superCategoriesToIcons = json.getJSONObject("superCategoriesToIcons");
		keys = superCategoriesToIcons.keys();
		while (keys.hasNext()) {
			key = keys.next();
			value = superCategoriesToIcons.getString(key);
			file.superCategoriesToIcons.put(key, value);
		}

		JSONObject superCategoriesToIconFamilies = json.getJSONObject("superCategoriesToIconFamilies");
		keys = superCategoriesToIconFamilies.keys();
		while (keys.hasNext()) {
			String catName = keys.next();
			JSONObject familiesToIcons = superCategoriesToIconFamilies.getJSONObject(catName);
			// The LinkedHashMap keeps families in the order keys() returns them; the category
			// listings later read that order back.
			LinkedHashMap<String, Long[]> map = new LinkedHashMap<String, Long[]>();
			Iterator<String> keys2 = familiesToIcons.keys();
			while (keys2.hasNext()) {
				String familyName = keys2.next();
				JSONArray icons = familiesToIcons.getJSONArray(familyName);
				Long[] ids = new Long[icons.length()];
				for (int i = 0; i < icons.length(); ++i) {
					ids[i] = icons.getLong(i);
				}
				map.put(familyName, ids);
			}
			file.superCategoriesToIconFamilies.put(catName, map);
		}
		

		Log.d(TAG, "End manual parse");	
		return file;
	}

	public Phrase getPhraseByName(String name) {
		return mPhrases.get(name);
	}

	/**
	 * Reads the retained file; after init this is whatever version a new KeywordsFile starts with.
	 */
	public String getKeywordsVersion()
	{
		return mKeywordsFile.version;
	}

	public String[] getIconSuperCategoriesInOrder()
	{
		// Categories come out in the order they were inserted during extraction.
		String[] result = new String[mSuperCategoriesToIconFamilies.keySet().size()];
		return mSuperCategoriesToIconFamilies.keySet().toArray(result);
	}
	
	public String getSuperCategoryTabIconName(String category)
	{
		// Returns the raw tab icon name string from the file, or null for an unknown category.
		return mKeywordsFile.superCategoriesToIcons.get(category);
	}

	/**
	 * Returns the live ordered map, not a copy, or null for an unknown category.
	 */
	public HashMap<String, IconData[]> getIconsByFamilyInSuperCategory(String category)
	{
		return mSuperCategoriesToIconFamilies.get(category);
	}

	public ArrayList<String> getFamiliesInOrderForSuperCategory(String superCategory)
	{
		// Copies the family names in order. An unknown category makes get return null, and addAll
		// then throws NullPointerException.
		ArrayList<String> result = new ArrayList<String>();
		result.addAll(mSuperCategoriesToIconFamilies.get(superCategory).keySet());
		return result;
	}

	public IconData getIconById(int id) {
		return mIcons.get(id);
	}

	public IconData getEmoji(int unicode) {
		return mEmoji.get(unicode);
	}

	public IconData getEmoji(int[] unicodes) {
		return mEmoji.get(unicodes);
	}

	public IconData getEmojiWithVarientSelector(int unicode) {
		return mEmojiWithVarientSelector.get(unicode);
	}

	public IconData getEmojiWithVarientSelector(int[] unicodes) {
		return mEmojiWithVarientSelector.get(unicodes);
	}

	public void addEmojiWithVarientSelector(IconData icon) {
		mEmojiWithVarientSelector.put(icon);
	}

	/**
	 * Reads in 4096-byte chunks until read reports end of stream, then decodes all the bytes at
	 * once. Decoding the whole buffer keeps a multi-byte UTF-8 character split across two chunks
	 * intact. The stream is not closed here.
	 */
	private String loadTextFile(InputStream inputStream) throws IOException {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	        byte[] bytes = new byte[4096];
	        int len = 0;
	        while ((len = inputStream.read(bytes)) > 0) {
	                byteStream.write(bytes, 0, len);
	        }
	        
	        return new String(byteStream.toByteArray(), "UTF-8");
	}

	/**
	 * Resets every collection to an empty one and the raw file to a new KeywordsFile. Getters stay
	 * usable before any parse and after a failed one.
	 */
	private void init() {
		mPhrases = new PhrasesHashSet(0);
		mIcons = new IconsHashSet(0);
		mEmoji = new EmojiHashSet(0);
		mEmojiWithVarientSelector = new EmojiHashSet(0);
		mChars = new Chars();
		mSuperCategoriesToIconFamilies = new LinkedHashMap<String, LinkedHashMap<String,IconData[]>>();
		mKeywordsFile = new KeywordsFile();
	}
	
	/**
	 * True only when the stored version exactly equals EMPTY_PARSER_VERSION; the case-sensitive
	 * equals differs from the ignore-case check used during extraction, and a null version gives
	 * false.
	 */
	public boolean isEmpty()
	{
		boolean result =  (TeltevikPhraseReplacementData.EMPTY_PARSER_VERSION.equals(getKeywordsVersion()));
		if (!result) {
			Log.d(TAG, "parser is empty");
		}
		
		return result;
	}

	/**
	 * Only the stored version string changes; setting it to EMPTY_PARSER_VERSION makes isEmpty
	 * return true while the parsed collections stay as they are.
	 */
	void setKeywordsVersion(String newVersion) {
		mKeywordsFile.version = newVersion;
	}
}
