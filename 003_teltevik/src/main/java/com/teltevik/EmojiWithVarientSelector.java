package com.teltevik;

/**
 * An emoji icon written with the emoji variation selector after its code points, so its text
 * covers the selector too.
 */
public class EmojiWithVarientSelector extends IconData {
	public static final int EMOJI_VARIENT_SELECTOR = 0xFE0F;

	public EmojiWithVarientSelector(IconData iconData) {
		super(iconData);
	}

	@Override
	public String getUnicodeRepresentation() {
		String unicode = super.getUnicodeRepresentation();
		return unicode == null ? null : unicode + (char) EMOJI_VARIENT_SELECTOR;
	}
}
