package com.teltevik;

import android.content.Context;
import android.text.Editable;

/**
 * The Teltevik watcher of a TeltevikTextView. A text view's text changes through setText, where
 * the common part decodes it (or leaves it plain when icons are off), so the watcher itself has
 * nothing to add; it holds the one Teltevik watcher slot that the common part keeps.
 */
class TeltevikTextViewTextWatcher implements ITeltevikTextWatcher {

	public TeltevikTextViewTextWatcher(Context context, TeltevikTextView textView) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
