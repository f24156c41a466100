/*
 * Plain record of one decoded icon: its phrase's start index, its replacement text, its phrase
 * name and its icon id, all public and mutable.
 */
package com.teltevik;

class TeltevikDecoderIconData {
        public int startIndex;
        public String replacementText;
        public String phraseName;
        public String iconId;

        public TeltevikDecoderIconData(int startIndex, String replacementText, String phraseName, String iconId) {
                this.startIndex = startIndex;
                this.replacementText = replacementText;
                this.phraseName = phraseName;
                this.iconId = iconId;
        }
}
