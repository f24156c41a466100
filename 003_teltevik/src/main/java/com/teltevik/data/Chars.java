package com.teltevik.data;

import java.util.Arrays;

/**
 * One shared buffer holding the names of all phrases, so each Phrase keeps only an offset and a
 * length into it.
 */
class Chars {
	char[] chars = new char[0];
	int size = 0;

	Chars() {
	}

	Chars(String s) {
		add(s);
	}

	/**
	 * Appends the string, doubling the buffer when it is too small.
	 */
	void add(String s) {
		if (size + s.length() > chars.length) {
			chars = Arrays.copyOf(chars, Math.max(chars.length * 2, size + s.length()));
		}
		s.getChars(0, s.length(), chars, size);
		size += s.length();
	}

	/**
	 * Drops the unused end of the buffer.
	 */
	void trim() {
		chars = Arrays.copyOf(chars, size);
	}
}
