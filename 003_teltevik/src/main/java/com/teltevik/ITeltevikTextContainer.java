/*
 * Gives access to a text view's spannable text, the screen point for a text position, its loading
 * image spans, and calls that detach its text watchers and later reattach them.
 */
package com.teltevik;

import android.graphics.Point;
import android.text.Spannable;
import android.view.View;

public interface ITeltevikTextContainer {
	public Spannable getText();
	
	public Point getPointOfPositionInText(int position, boolean positionAtEdge);
	
	public View getView();
	
	public TeltevikLoadingImageSpansContainer getLoadingImageSpansContainer();
	public void removeTextWatchers();
	public void addBackTheTextWatchers(); // Add the text watchers that were removed
}
