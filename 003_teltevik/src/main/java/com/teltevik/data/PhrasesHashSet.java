package com.teltevik.data;

import java.util.HashMap;

/**
 * Phrases by name. A later phrase with the same name replaces the earlier one.
 */
class PhrasesHashSet {
	private HashMap<String, Phrase> mPhrases;

	PhrasesHashSet(int capacity) {
		mPhrases = new HashMap<String, Phrase>(capacity);
	}

	void put(Phrase phrase) {
		mPhrases.put(phrase.getName(), phrase);
	}

	Phrase get(String name) {
		return mPhrases.get(name);
	}
}
