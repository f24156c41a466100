/*
 * Packs both code points into one long key, so a single HashMap lookup finds an icon.
 */
package com.teltevik.data;

import com.teltevik.IconData;

import java.util.HashMap;

/**
 * Emoji icons by their one or two code points.
 */
class EmojiHashSet {
	private HashMap<Long, IconData> mEmoji;

	EmojiHashSet(int capacity) {
		mEmoji = new HashMap<Long, IconData>(capacity);
	}

	private static Long key(int firstCodepoint, int secondCodepoint) {
		// The first code point fills the high 32 bits, and the mask stops the second's sign from
		// spilling into them; for example, 1 and 2 give 0x0000000100000002.
		return ((long) firstCodepoint << 32) | (secondCodepoint & 0xFFFFFFFFL);
	}

	void put(IconData icon) {
		mEmoji.put(key(icon.firstEmojiCodepoint, icon.secondEmojiCodepoint), icon);
	}

	IconData get(int unicode) {
		return mEmoji.get(key(unicode, IconData.EMPTY_EMOJI_CODEPOINT));
	}

	IconData get(int[] unicodes) {
		return mEmoji.get(key(unicodes[0], unicodes[1]));
	}
}
