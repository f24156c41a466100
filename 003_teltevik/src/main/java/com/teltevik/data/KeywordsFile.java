package com.teltevik.data;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Gson target for the keywords JSON, so field names must match the JSON keys. Fields missing from
 * the JSON keep the defaults below.
 */
public class KeywordsFile {
	/**
	 * Current version of data
	 */
	public String version = "0.0";

	/**
	 * map from phrase to its icons
	 */
	public HashMap<String, HashMap<String, Long[]>> phrasesToIcons = new HashMap<String, HashMap<String, Long[]>>();

	/**
	 * ids of locked items the users needs to earn credits to unlock
	 */
	public HashSet<Long> lockedIcons = new HashSet<Long>();

	/**
	 * Map from id to id-s of inner items
	 */
	public HashMap<String, HashSet<Long>> iconFamilies = new HashMap<String, HashSet<Long>>();
	
	public LinkedHashMap<String,LinkedHashMap<String,Long[]>> superCategoriesToIconFamilies = new LinkedHashMap<String, LinkedHashMap<String,Long[]>>();
	
	public HashMap<Long,String> primaryPhrases = new HashMap<Long, String>();
	
	/**
	 * Map from super category (Like Smile, Angry, Hearts) to their id
	 */
	public HashMap<String, String> superCategoriesToIcons = new HashMap<String, String>();
	
	/**
	 * Map of ids to external app
	 */
	public HashMap<Long, String> iconsToExternalApps = new HashMap<Long, String>();
	
	/**
	 * Map from id to external web
	 */
	public HashMap<Long, String> iconsToExternalWebsite = new HashMap<Long, String>();
	
	public int emojiMinIndex = 1000;
	
	public int emojiMaxIndex = 2999;
	
	public int numberOfEmojis = 845;
	
	public HashMap<Long, String> iconIdsToEmojiUnicodes = new HashMap<Long, String>();
	
	static KeywordsFile parseFromJson(String jsonString) {
		Gson gson = new Gson();

		// Returns null for a null or empty string, and malformed JSON throws.
		return gson.fromJson(jsonString, KeywordsFile.class);
	}
}
