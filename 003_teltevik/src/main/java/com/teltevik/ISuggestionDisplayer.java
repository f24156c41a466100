/*
 * Opens the icon choices of a marked phrase; TeltevikEditText implements it.
 */
package com.teltevik;

import com.teltevik.data.JsonParser;

public interface ISuggestionDisplayer {
	public void displaySuggestions(TeltevikSuggestionSpan suggestionSpan, JsonParser parser);
}
