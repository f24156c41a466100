package com.teltevik;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Highlights a phrase that has icons, so the user sees it can be tapped for suggestions.
 */
class TeltevikWordMarkerSpan extends CharacterStyle implements UpdateAppearance {
	private static final int MARKER_COLOR = 0x5533B5E5;

	public TeltevikWordMarkerSpan(Context context, String word, float textSize) {
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.bgColor = MARKER_COLOR;
		tp.setUnderlineText(true);
	}
}
