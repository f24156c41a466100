package com.teltevik;

import android.text.TextWatcher;

/**
 * Marks the one Teltevik watcher of a view, so the common part can keep it registered at most once.
 */
public interface ITeltevikTextWatcher extends TextWatcher {
}
