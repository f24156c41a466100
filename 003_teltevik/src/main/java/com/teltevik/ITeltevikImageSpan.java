/*
 * Read-only view of an image span: its icon, its phrase, whether it is still loading, and which
 * button it came from.
 */
package com.teltevik;

import com.teltevik.data.Phrase;

public interface ITeltevikImageSpan {
	public boolean isLoadingImageSpan();
	public IconData getIcon();
	public Phrase getPhrase();
	public boolean isFromEmoticonsButton();
	public boolean isFromAppButton();
}
