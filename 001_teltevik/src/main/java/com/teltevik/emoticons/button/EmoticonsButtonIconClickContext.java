package com.teltevik.emoticons.button;

import com.teltevik.IconData;

//Class to hold info about an icon click by the user
class EmoticonsButtonIconClickContext {
	/**
	 * Mutable holder whose public fields are set once here. The icon and the strings are stored as
	 * passed.
	 */
	public EmoticonsButtonIconClickContext(IconData icon, boolean isFromRecentsTab, boolean isGeniousIcon, String tabName, String familyName, int pageNumber) {
		this.icon = icon;
		this.isFromRecentsTab = isFromRecentsTab;
		this.isGeniousIcon = isGeniousIcon;
		this.familyName = familyName;
		this.tabName = tabName;
		this.pageNumber = pageNumber;
	}
	
	public IconData icon;
	public boolean isFromRecentsTab;
	public boolean isGeniousIcon;
	public String tabName;
	public String familyName;
	public int pageNumber;
}
