/*
 * Stores a phrase's name as an offset and a length into a Chars buffer that many phrases can
 * share, and builds a new name string from it on each call. A plain Phrase replaces its whole
 * name, so its part is the name, at index 0, with the name's length; PhraseWithPartToReplace
 * overrides these.
 */
package com.teltevik.data;

import com.teltevik.IconData;

/**
 * A key phrase and its icons. The whole name is the part that an icon replaces.
 */
public class Phrase {
	private Chars mChars;
	private int mNameStart;
	private int mNameLength;
	public IconData[] icons;

	Phrase(Chars chars, int nameStart, int nameLength, IconData[] icons) {
		mChars = chars;
		mNameStart = nameStart;
		mNameLength = nameLength;
		this.icons = icons;
	}

	public Phrase(String name, IconData icon) {
		// The public constructor gives the phrase its own buffer holding only its name.
		this(new Chars(name), 0, name.length(), new IconData[] { icon });
	}

	public String getName() {
		return new String(mChars.chars, mNameStart, mNameLength);
	}

	public String getPartToReplace() {
		return getName();
	}

	public int getIndexOfPartToReplaceInPhrase() {
		return 0;
	}

	public int getLengthOfPartToReplace() {
		return mNameLength;
	}

	public boolean isFullReplacement() {
		return true;
	}

	public String getPhraseSubphraseString() {
		return getPhraseSubphraseString(getName(), getPartToReplace());
	}

	public static String getPhraseSubphraseString(String name, String partToReplace) {
		// For example, "hello" with the part "hello" gives "hello (hello)".
		return name + " (" + partToReplace + ")";
	}

	@Override
	public String toString() {
		return getPhraseSubphraseString();
	}
}
