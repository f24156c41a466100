package com.teltevik.quick.action;

import android.graphics.drawable.Drawable;

import com.teltevik.IconData;

/**
 * One icon of a popup: its image (null when not yet cached), a title, the action id reported on a
 * click and the icon it stands for.
 */
public class ActionItem {
	private int mActionId;
	private String mTitle;
	private Drawable mIcon;
	private IconData mIconData;

	public ActionItem(int actionId, String title, Drawable icon, IconData iconData) {
		mActionId = actionId;
		mTitle = title;
		mIcon = icon;
		mIconData = iconData;
	}

	public String getTitle() {
		return mTitle;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public int getActionId() {
		return mActionId;
	}

	/**
	 * No item keeps the popup open after it is picked.
	 */
	public boolean isSticky() {
		return false;
	}

	public IconData getIconData() {
		return mIconData;
	}
}
