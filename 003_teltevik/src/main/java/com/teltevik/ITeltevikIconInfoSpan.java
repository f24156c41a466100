package com.teltevik;

/**
 * Span over an icon in a text view that acts when the icon is tapped.
 */
public interface ITeltevikIconInfoSpan {
	public void onClick(ITeltevikTextContainer textContainer, long eventTime);
	/**
	 * A click with this event time is the one that dismissed the popup and is ignored.
	 */
	public void setDismissEventTime(long eventTime);
}
