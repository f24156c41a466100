package com.teltevik;

import com.teltevik.data.Phrase;

/**
 * Suggestion span of a phrase that is replaced with its icon without asking.
 */
class TeltevikSuggestionSpanForAutoreplace extends TeltevikSuggestionSpan {

	public TeltevikSuggestionSpanForAutoreplace(Phrase phrase, ISuggestionDisplayer suggestionDisplayer, String originalText) {
		super(phrase, suggestionDisplayer, originalText);
	}
}
