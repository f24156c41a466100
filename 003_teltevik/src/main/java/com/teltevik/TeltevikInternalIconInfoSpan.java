package com.teltevik;

import com.teltevik.data.Phrase;

/**
 * Click action for an icon of the keywords data: the displayer shows the icon's info.
 */
public class TeltevikInternalIconInfoSpan implements ITeltevikIconInfoSpan {
	private static final String TAG = "TeltevikInternalIconInfoSpan";

	public Phrase phrase;
	public IconData icon;
	public String originalText;
	private IIconInfoDisplayer mIconInfoDisplayer;
	/**
	 * Starts at -2, so it never equals a real event time until setDismissEventTime is called.
	 */
	private long mDismissEventTime = -2;

	public TeltevikInternalIconInfoSpan(Phrase phrase, IconData icon, IIconInfoDisplayer iconInfoDisplayer, String originalText) {
		this.phrase = phrase;
		this.icon = icon;
		this.originalText = originalText;
		mIconInfoDisplayer = iconInfoDisplayer;
	}

	@Override
	public void onClick(ITeltevikTextContainer textContainer, long eventTime) {
		try {
			// The tap that dismissed the info popup must not open it again at once.
			if (mDismissEventTime != eventTime) {
				mIconInfoDisplayer.displayIconInfo(this, textContainer);
			}
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught exception in onClick", ex);
		}
	}

	@Override
	public void setDismissEventTime(long eventTime) {
		mDismissEventTime = eventTime;
	}
}
