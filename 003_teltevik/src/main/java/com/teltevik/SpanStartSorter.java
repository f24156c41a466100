package com.teltevik;

import android.text.Spanned;

import java.util.Comparator;

/**
 * Orders image spans by where they start in the text.
 */
class SpanStartSorter implements Comparator<ITeltevikImageSpan> {
	private Spanned mText;

	public SpanStartSorter(Spanned text) {
		mText = text;
	}

	@Override
	public int compare(ITeltevikImageSpan lhs, ITeltevikImageSpan rhs) {
		return mText.getSpanStart(lhs) - mText.getSpanStart(rhs);
	}
}
