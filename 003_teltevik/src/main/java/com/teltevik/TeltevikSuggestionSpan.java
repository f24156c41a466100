/*
 * Holds the phrase, the displayer and the original text for one marked range. A click asks the
 * displayer to show suggestions using the shared data parser, unless its event time equals the one
 * last passed to setDismissEventTime.
 */
package com.teltevik;

import android.view.View;

import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.Phrase;

class TeltevikSuggestionSpan {
	private static final String TAG = "TeltevikSuggestionSpan";
	private long mDismissEventTIme = -2;
	
	public Phrase phrase;
	public ISuggestionDisplayer suggestionDisplayer;
	public String originalText;
	
	public TeltevikSuggestionSpan(Phrase phrase, ISuggestionDisplayer suggestionDisplayer, String originalText) {
		this.phrase = phrase;
		this.suggestionDisplayer = suggestionDisplayer;
		this.originalText = originalText;
		
	}

	public void onClick(View widget, long eventTime) {
		// Any Throwable, including the NullPointerException from a span built with no displayer,
		// is logged and not passed on.
		try 
		{
			if (mDismissEventTIme == eventTime) 
			{
				return;
			}
			
			this.suggestionDisplayer.displaySuggestions(this, TeltevikPhraseReplacementData.getDataParser());
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught Exception in onClick", ex);
		}
		
		
	}

	public void setDismissEventTime(long time) {
		mDismissEventTIme = time;
		
	}

}
