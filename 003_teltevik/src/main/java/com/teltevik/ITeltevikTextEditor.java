package com.teltevik;

import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The view side of the common part: the calls that reach the plain TextView/EditText behaviour
 * under the Teltevik overrides.
 */
public interface ITeltevikTextEditor {
	public boolean callSuperOnTextContextMenuItem(int id);
	public boolean callSuperOnTouchEvent(MotionEvent event);
	public boolean callSuperDispatchKeyEventPreIme(KeyEvent event);
	public void callSuperSetSelection(int start, int stop);
	public void callSuperSetSelection(int index);
	public void callSuperExtendSelection(int index);
	public void callSuperSelectAll();
	public void callSuperRemoveTextChangedListener(TextWatcher watcher);
	public void callSuperAddTextChangedListener(TextWatcher watcher);
	/**
	 * With justCallSuper the text is set with no icon handling.
	 */
	public void setText(CharSequence text, boolean justCallSuper);
	public ITeltevikTextWatcher addTheTeltevikTextWatcher();
	public ITeltevikTextWatcher removeTheTeltevikTextWatcher();
}
