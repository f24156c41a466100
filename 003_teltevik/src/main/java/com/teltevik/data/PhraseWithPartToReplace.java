package com.teltevik.data;

import com.teltevik.IconData;

import java.util.Locale;

/**
 * A key phrase of which an icon replaces only a part, e.g. "morning" in "good morning".
 */
public class PhraseWithPartToReplace extends Phrase {
	private int mIndexOfPartToReplace;
	private int mLengthOfPartToReplace;

	PhraseWithPartToReplace(Chars chars, int nameStart, int nameLength, int indexOfPartToReplace, int lengthOfPartToReplace, IconData[] icons) {
		super(chars, nameStart, nameLength, icons);
		mIndexOfPartToReplace = indexOfPartToReplace;
		mLengthOfPartToReplace = lengthOfPartToReplace;
	}

	/**
	 * The part is looked up in the name ignoring case, at its first occurrence.
	 */
	public PhraseWithPartToReplace(String phraseName, String replacementText, IconData icon) {
		this(new Chars(phraseName), 0, phraseName.length(),
				phraseName.toLowerCase(Locale.US).indexOf(replacementText.toLowerCase(Locale.US)),
				replacementText.length(), new IconData[] { icon });
	}

	@Override
	public String getPartToReplace() {
		return getName().substring(mIndexOfPartToReplace, mIndexOfPartToReplace + mLengthOfPartToReplace);
	}

	@Override
	public int getIndexOfPartToReplaceInPhrase() {
		return mIndexOfPartToReplace;
	}

	@Override
	public int getLengthOfPartToReplace() {
		return mLengthOfPartToReplace;
	}

	@Override
	public boolean isFullReplacement() {
		return false;
	}
}
