/*
 * Holds one icon's id, family, lock state, primary phrase and up to two emoji code points, parsed
 * from a dash-separated hex string. Equality and hashing use only the id, so instances with the
 * same id are equal whatever their other fields hold. When no code point was given, the text used
 * to replace a phrase falls back to a fixed one-code-point default. The external-data methods
 * report no external data, and their getters log an error and return null.
 */
package com.teltevik;

import com.teltevik.data.Phrase;

public class IconData  {
	public static final int EMPTY_EMOJI_CODEPOINT = -1;
	
	/**
	 * Built once from a hex code point; getUnicodeToReplaceText uses it when the icon has no code
	 * points of its own.
	 */
	private static final String DEFAULT_UNICODE_REPRESENTATION = new String(new int[] { Integer.parseInt("1f6c5",16) }, 0, 1);
	private static final String PNG = ".png";
	private static final String TAG = "TeltevikIconData";
    public int id;
    public String family;
    public boolean isLocked;
    public Phrase primaryPhrase;
    
    // Emoji fields
    public boolean isEmoji;
    /**
     * EMPTY_EMOJI_CODEPOINT (-1) means "not set". The second code point is only set when the first
     * one is.
     */
    public int firstEmojiCodepoint = EMPTY_EMOJI_CODEPOINT;
    public int secondEmojiCodepoint = EMPTY_EMOJI_CODEPOINT;

    public IconData(int id, String family, boolean isLocked, Phrase primaryPhrase, boolean isEmoji, String unicodeRepresentation) {
        this.id = id;
        this.family = family;
        this.isLocked = isLocked;
        this.primaryPhrase = primaryPhrase;
        this.isEmoji = isEmoji;
        // With a null string both code points stay unset, so hasEmojiFallback returns false.
        if (unicodeRepresentation != null) {
        	extractUnicodeRepresentation(unicodeRepresentation);
        }
    }
    
    /**
     * Passes null to skip parsing, then copies the already-parsed code points directly.
     */
    protected IconData(IconData iconData) {
    	this(iconData.id, iconData.family, iconData.isLocked, iconData.primaryPhrase, iconData.isEmoji, null);
    	
    	firstEmojiCodepoint = iconData.firstEmojiCodepoint;
    	secondEmojiCodepoint = iconData.secondEmojiCodepoint;
    }

    /**
     * Case-insensitive check whether this icon belongs to the given family.
     */
    public boolean isInFamily(String family) {
    	// this.family must be non-null. A null argument simply gives false.
    	return (this.family.equalsIgnoreCase(family));
    }

    public boolean isLocked() {
        return isLocked;
    }
    
    public boolean hasEmojiFallback() {
    	return (firstEmojiCodepoint != EMPTY_EMOJI_CODEPOINT);
    }
    
    /**
     * Return the unicode representation to display for this Icon, or null if this icon doesn't have a unicode representation
     */
    public String getUnicodeRepresentation() {
    	if (firstEmojiCodepoint == EMPTY_EMOJI_CODEPOINT) {
    		return null;
    	}
    	
    	// If the second emoji codepoint value is empty then this is a one emoji 
    	int numOfEmojis = (secondEmojiCodepoint == EMPTY_EMOJI_CODEPOINT) ? 1 : 2;
    	// A count of 1 reads only the first array entry, so an unset second value is never
    	// converted. Supplementary code points become surrogate pairs, so the result can be up to
    	// four chars long.
    	return new String(new int[] { firstEmojiCodepoint, secondEmojiCodepoint }, 0, numOfEmojis);
    }
    
    public String getUnicodeToReplaceText() {
    	String response = getUnicodeRepresentation();
    	
    	if (response == null) {
    		response = DEFAULT_UNICODE_REPRESENTATION;
    	}
    	
    	return response;
    }

    public String getFileName() {
    	return Integer.toString(id) + PNG;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IconData)) {
			return false;
		}
		
	    return equals((IconData)o);
	}
	
	public boolean equals(IconData iconData) {
	    if (this.id == iconData.id) {
	        return true;
	    }
	     
	    return false;
	}
	
	@Override
	public int hashCode() {
		return id;
	}
	
	@Override
	public String toString() {
		return "ID: " + id + ". "
			  + "Family: " + family + ". "
			  + "Is emoji: " + isEmoji + ". "
			  + "has emoji fallback: " + hasEmojiFallback() + ". "
			  + "Primary Phrase: " + primaryPhrase + ". "
			  + "IsLocked: " + isLocked + ". "
			  + "Unicode to replace text: " + getUnicodeToReplaceText();
	}

	private void extractUnicodeRepresentation(String unicodesString) {
		if (unicodesString == null) {
			return;
		}
		
		// For example, "1f-2a" splits into two parts, giving 31 and 42. Parts after the second are
		// ignored. A non-hex part throws NumberFormatException out of the constructor.
		String[] unicodeStrings = unicodesString.split("-");
		
		firstEmojiCodepoint = Integer.parseInt(unicodeStrings[0], 16);
		
		if (unicodeStrings.length == 1) {
			return;
		}
		
		secondEmojiCodepoint = Integer.parseInt(unicodeStrings[1], 16);
	}

	public boolean hasExternalData() {
		return false;
	}

	public String getExternalActivityPackage() {
		Log.e(true, TAG, "getExternalActivityPackage called on IconData");
		return null;
	}

	public String getExternalWebsite() {
		Log.e(true, TAG, "getExternalWebsite called on IconData");
		return null;
	}
}
