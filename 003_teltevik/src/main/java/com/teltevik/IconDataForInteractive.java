/*
 * Adds an app package and a website to the base icon data and overrides the base getters to return
 * them. hasExternalData answers true for every instance, so callers go on to read both getters.
 */
package com.teltevik;

import com.teltevik.data.Phrase;

/**
 * An icon that opens an external app or website when tapped.
 */
public class IconDataForInteractive extends IconData {
	private String mExternalActivityPackage;
	private String mExternalWebsite;

	public IconDataForInteractive(int id, String family, boolean isLocked, Phrase primaryPhrase, boolean isEmoji, String unicodeRepresentation,
			String externalActivityPackage, String externalWebsite) {
		// The shared icon fields go to IconData unchanged; the two external values are stored as
		// given, unchecked.
		super(id, family, isLocked, primaryPhrase, isEmoji, unicodeRepresentation);
		mExternalActivityPackage = externalActivityPackage;
		mExternalWebsite = externalWebsite;
	}

	@Override
	public boolean hasExternalData() {
		return true;
	}

	@Override
	public String getExternalActivityPackage() {
		return mExternalActivityPackage;
	}

	@Override
	public String getExternalWebsite() {
		return mExternalWebsite;
	}
}
