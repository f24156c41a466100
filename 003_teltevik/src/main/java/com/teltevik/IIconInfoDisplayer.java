/*
 * Shows a tapped icon's info; TeltevikInternalIconInfoSpan.onClick calls it, passing itself.
 */
package com.teltevik;

public interface IIconInfoDisplayer {
	public void displayIconInfo(TeltevikInternalIconInfoSpan infoSpan, ITeltevikTextContainer textContainer);
}
