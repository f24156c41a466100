/*
 * Holds one match found during decoding: the phrase and subphrase start indexes, the replacement
 * text, the phrase name and its IconData, all as public mutable fields; toString lists every
 * field.
 */
package com.teltevik;

class TeltevikDecoderIconData {
	public int phraseStartIndex;
	public int subphraseStartIndex;
	public String replacementText;
	public String phraseName;
	public IconData icon;
	
	public TeltevikDecoderIconData(int phraseStartIndex, int subphraseStartIndex, String replacementText, String phraseName, IconData icon) {
		this.phraseStartIndex = phraseStartIndex;
		this.subphraseStartIndex = subphraseStartIndex;
		this.replacementText = replacementText;
		this.phraseName = phraseName;
		this.icon = icon;
	}
	
	@Override
	public String toString() {
		return "TeltevikDecoderIconData. phraseStartIndex: " + phraseStartIndex + ". subphraseStartIndex: " + subphraseStartIndex + ". replacementText: " + replacementText  + ". phraseName: " + phraseName  + ". icon: " + icon;
	}
}
