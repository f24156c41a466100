package com.teltevik;

import android.view.View;
import android.widget.PopupWindow;

/**
 * The window that holds the edit-text tutorial overlay (a TeltevikTutorialView) over the whole
 * display.
 */
public class TeltevikTutorialPopupWindow extends PopupWindow {

	public TeltevikTutorialPopupWindow(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
	}
}
