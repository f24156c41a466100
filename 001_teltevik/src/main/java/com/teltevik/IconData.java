/*
 * Represents one icon by its id and builds and parses the text codes that stand for an icon inside
 * text. A code has the form "--teltevik--<id>--RTS--", then the replaced text, "--PN--", an
 * optional phrase name and "--RTE--". Static parsers pull the id, the replaced text or the phrase
 * name out of a code, or out of a longer text at a given position; when a marker is missing they
 * log and return "". Family, category and locked state come from a data parser passed to each
 * call, while the instance also keeps its own category and family sets.
 */
package com.teltevik;

import com.teltevik.data.ITeltevikDataParser;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Locale;

/**
 * 
 * The class represents an icon in our library
 * It contains data needed by the library like the code of the icon
 *
 */
public class IconData implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String ICON_CODE_PREFIX = "--teltevik--";

	// The text before the text which this icon replaced.
	private static final String REPLACEMENT_TEXT_PREFIX = "--RTS--";

	/**
	 * Separates the replaced text from the optional phrase name; every parser treats its first
	 * occurrence as the end of the replaced text.
	 */
	private static final String PHRASE_NAME_PREFIX = "--PN--";

	/**
	 * Closes a code; getPhraseName and getPhraseNameFromCode end the phrase name at the first one
	 * found.
	 */
	private static final String REPLACEMENT_TEXT_SUFFIX = "--RTE--";

	private static final String TAG = "IconData"; 

	/**
	 * Header of the code, "--teltevik--<id>--RTS--", computed once in the constructor;
	 * getCode(String, String) extends it with the replaced text and phrase name.
	 */
	private String mCode;

	/**
	 * Always the same string as mId, since the constructor sets both; equals compares this field
	 * while hashCode uses mId.
	 */
	private String mFileNAme;
	
	private String mId;

	/**
	 * These sets are filled only through addCategory and addFamily; isInCategory and isInFamily
	 * ask the data parser instead and never read them.
	 */
	private HashSet<String> mCategories;

	private HashSet<String> mFamilies;

	public IconData(String id) {
		mFileNAme = id;
		mId = id;
		mCode = getCodeFromName(mId);
		
		mCategories = new HashSet<String>();
		mFamilies = new HashSet<String>();
	}
	
	public boolean isInFamily(String familyName, ITeltevikDataParser dataParser) {
		return dataParser.isIconInFamily(getId(),familyName);
	}
	
	public boolean isInCategory(String categoryName, ITeltevikDataParser dataParser) {
		return dataParser.isIconInCategory(getId(), categoryName);
	}

	public boolean isLocked(ITeltevikDataParser dataParser) {
		return dataParser.isIconLocked(getId());
	}

	public String getFileName() {
		return mFileNAme;
	}

	public String getId() {
		return mId;
	}

	public boolean isValid() {
		return true;
	}

	public String getCode() {
		return mCode;
	}
	
	/**
	 * The phrase-name prefix is always written, even when phraseName is null or empty, because
	 * every parser below returns "" when that prefix is missing. For id "smile", replacedText "hi"
	 * and phraseName "greet" the result is "--teltevik--smile--RTS--hi--PN--greet--RTE--".
	 */
	public String getCode(String replacedText, String phraseName) {
		String code = getCode();
		
		// A null replacedText is appended as the four characters "null" by string concatenation.
		code += replacedText;
		
		code += PHRASE_NAME_PREFIX;

		if(phraseName != null && !Utils.isStringEmpty(phraseName)) {
			code += phraseName;
		}

		code += REPLACEMENT_TEXT_SUFFIX;

		return code;
	}

	/**
	 * This hashes the id in lower case, since equals compares the file name ignoring case. The
	 * constructor sets both from the same string.
	 */
	@Override
	public int hashCode() {
		return getId().toLowerCase(Locale.US).hashCode();
	}

	@Override
	public boolean equals(Object o) {

		if (o == null) {
			return false;
		}

		if (o instanceof IconData) {
			// The cast selects the IconData overload below, so two icons are equal when their file
			// names match, ignoring case.
			return this.equals((IconData) o);
		}

		return false;

	}

	public boolean equals(IconData icon) {
		if (icon == null) {
			return false;
		}

		// A null name on one side only gives false, either here or through equalsIgnoreCase(null)
		// below; two null names are equal.
		if (icon.getFileName() == null) {
			if (this.getFileName() == null) {
				return true;
			}
			return false;
		}

		return icon.getFileName().equalsIgnoreCase(this.getFileName());
	}

	public static String getCodeFromName(String name) {
		return ICON_CODE_PREFIX + name  + REPLACEMENT_TEXT_PREFIX ;
	}

	public static String getIconIdFromCode(String code) {
		// Every failure path below logs and returns this empty string, never null.
		String result = "";

		// For "--teltevik--smile--RTS--hi--PN--greet--RTE--" the prefix is at 0, the id starts at
		// 12 and ends at the "--RTS--" at 17, giving "smile"; an id is cut at its first "--RTS--".
		int iconIdPrefix = code.indexOf(ICON_CODE_PREFIX);

		if(iconIdPrefix == -1) {
			Log.w(true, TAG,"could not find start of icon code in code: " + code);
			return result;
		}

		int iconIdStart = iconIdPrefix + ICON_CODE_PREFIX.length();
		int iconIdEnd = code.indexOf(REPLACEMENT_TEXT_PREFIX, iconIdStart);

		if(iconIdEnd == -1) {
			Log.e(true, TAG,"could not find end of icon code in code: " + code);
			return result;
		}

		result = code.substring(iconIdStart, iconIdEnd);

		return result;
	}

	public static String getReplacementTextFromCode(String code) {
		String result = "";
		// Searches the whole code for the first "--RTS--", not only the part after the icon
		// prefix.
		int replacementTextPrefix = code.indexOf(REPLACEMENT_TEXT_PREFIX);

		if(replacementTextPrefix == -1) {
			Log.w(true, TAG,"could not find start of replacement text in code: " + code);
			return result;
		}

		int replacementTextStart = replacementTextPrefix + REPLACEMENT_TEXT_PREFIX.length();
		// This "--RTE--" position only confirms that the code is closed; the end actually used is
		// the "--PN--" found next.
		int replacementTextEnd = code.indexOf(REPLACEMENT_TEXT_SUFFIX, replacementTextStart);

		if(replacementTextEnd == -1) {
			Log.e(true, TAG,"could not find end of replacement text in code: " + code);
			return result;
		}
		
		// Replaced text that itself contains "--PN--" is cut at its first occurrence.
		int phraseNameStart = code.indexOf(PHRASE_NAME_PREFIX, replacementTextStart);

		if(phraseNameStart == -1) {
			Log.e(true, TAG,"could not start of phrase name in code: " + code);
			return result;
		}
		

		replacementTextEnd = phraseNameStart;
		result = code.substring(replacementTextStart, replacementTextEnd);

		return result;
	}
	
	
	public static String getPhraseNameFromCode(String code) {
		String result = "";
		int replacementTextPrefix = code.indexOf(REPLACEMENT_TEXT_PREFIX);

		if(replacementTextPrefix == -1) {
			Log.w(true, TAG,"could not find start of replacement text in code: " + code);
			return result;
		}

		int replacementTextStart = replacementTextPrefix + REPLACEMENT_TEXT_PREFIX.length();
		int replacementTextEnd = code.indexOf(REPLACEMENT_TEXT_SUFFIX, replacementTextStart);

		if(replacementTextEnd == -1) {
			Log.e(true, TAG,"could not find end of replacement text in code: " + code);
			return result;
		}

		int phraseNameStart = code.indexOf(PHRASE_NAME_PREFIX, replacementTextStart);

		if(phraseNameStart == -1) {
			Log.e(true, TAG,"could not find phrase name start in code: " + code);
			return result;
		}
		
		// The phrase name runs from just after "--PN--" up to "--RTE--": in
		// "...--RTS--hi--PN--greet--RTE--" that is "greet", and it is "" when the phrase name was
		// left out.
		result = code.substring(phraseNameStart + PHRASE_NAME_PREFIX.length() , replacementTextEnd);
		

		return result;
	}
	
	/**
	 * start is the index just after "--RTS--", where the replaced text begins; the method steps
	 * back 7 characters to check the marker. In "--teltevik--smile--RTS--hi--PN--greet--RTE--",
	 * start 24 steps back to 17, where "--RTS--" begins, and the result is the text from 24 to the
	 * "--PN--" at 26, "hi".
	 */
	public static String getReplacementText(int start, String text) {
		String result = "";
		//check if there is a text which this icon is replacing:
		//Check where the prefix should start, based on the start of the icon.
		start -= REPLACEMENT_TEXT_PREFIX.length(); 
		
		// A start below 7 leaves no room for the 7-character marker before it.
		if(start < 0) {
			Log.e(true, TAG,"start pos < 0 ");
			return result;
		}
		
		// startsWith with an offset matches the marker only at exactly this index; it does not
		// search for it.
		boolean replacementTextPrefixExists = text.startsWith(REPLACEMENT_TEXT_PREFIX,  
				start);

		if(!replacementTextPrefixExists) {
			Log.w(true, TAG,"could not find replacement text start prefix at position: " + start + ". Text is: " + text);
			return result;
		}

		int replacementTextStart = start + REPLACEMENT_TEXT_PREFIX.length();
		int replacementTextEnd = text.indexOf(REPLACEMENT_TEXT_SUFFIX, replacementTextStart);

		if(replacementTextEnd == -1) {
			Log.e(true, TAG,"could not find replacement text suffix at position onwards: " + replacementTextStart + ". Text is: " + text);
			return result;
		}

		int phraseNameStart = text.indexOf(PHRASE_NAME_PREFIX, replacementTextStart);

		if(phraseNameStart == -1) {
			Log.e(true, TAG,"could not find phrase name start at position onwards: " + replacementTextStart + ". Text is: " + text);
			return result;
		}
		
		replacementTextEnd = phraseNameStart;
				
		
		result = text.substring(replacementTextStart, replacementTextEnd);
		return result;
	}
	
	
	/**
	 * Same position rules as getReplacementText: with start 24 in that example text, "--PN--" is
	 * at 26, so the phrase name runs from 32 to the "--RTE--" at 37, giving "greet".
	 */
	public static String getPhraseName(int start, String text) {
		String result = "";
		//check if there is a text which this icon is replacing:
		//Check where the prefix should start, based on the start of the icon.
		start -= REPLACEMENT_TEXT_PREFIX.length(); 
		
		if(start < 0) {
			Log.e(true, TAG,"start pos < 0 ");
			return result;
		}
		
		boolean replacementTextPrefixExists = text.startsWith(REPLACEMENT_TEXT_PREFIX,  
				start);

		if(!replacementTextPrefixExists) {
			Log.w(true, TAG,"could not find replacement text start prefix at position: " + start + ". Text is: " + text);
			return result;
		}

		int replacementTextStart = start + REPLACEMENT_TEXT_PREFIX.length();
		int replacementTextEnd = text.indexOf(REPLACEMENT_TEXT_SUFFIX, replacementTextStart);

		if(replacementTextEnd == -1) {
			Log.e(true, TAG,"could not find replacement text suffix at position onwards: " + replacementTextStart + ". Text is: " + text);
			return result;
		}

		int phraseNameStart = text.indexOf(PHRASE_NAME_PREFIX, replacementTextStart);

		if(phraseNameStart == -1) {
			Log.e(true, TAG,"could not find phrase name start position onwards: " + replacementTextStart + ". Text is: " + text);
			return result;
		}

		
		result = text.substring(phraseNameStart + PHRASE_NAME_PREFIX.length() , replacementTextEnd);
		
		
		return result;
	}
	
	/**
	 * 7 + 6 = 13: the lengths of "--RTE--" and "--PN--", the markers that follow the replaced
	 * text; the "--RTS--" before it is not counted.
	 */
	public static int getReplacementTextDecorationsLength() {
		return REPLACEMENT_TEXT_SUFFIX.length() + PHRASE_NAME_PREFIX.length() ; 
	}


	/**
	 * Returns false when the set already holds this exact string; the match is case-sensitive,
	 * unlike equals on icons.
	 */
	public boolean addCategory(String category) {
		return mCategories.add(category);
	}
	
	public boolean addFamily(String family) {
		return mFamilies.add(family);
	}
	
	
	public boolean hasCategories() {
		return !mCategories.isEmpty();
	}
	
	
	public boolean hasFamilies() {
		return !mFamilies.isEmpty();
	}

	/**
	 * Returns the field itself, so changes made by the caller alter this icon's categories.
	 */
	public HashSet<String> getCategories() {
		return mCategories;
	}
	
	public HashSet<String> getFamilies() {
		return mFamilies;
	}

	
	
}
