/*
 * Collects the outcome of one decode pass over an Editable. Callers append icon records and
 * start/end delete pairs in call order, and read the lists back. Each setError call replaces any
 * earlier error, so only the last is kept, and getError returns null until one is set.
 */
package com.teltevik;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

// Holds the result of decoding a message: the icons to insert, the ranges to delete and any error
public class TeltevikDecoderResult {
        private List<TeltevikDecoderIconData> mIconData;
        /**
         * Each pair holds start then end, as given to addDelete. Nothing here checks their order
         * or whether ranges overlap.
         */
        private List<Pair<Integer, Integer>> mDeletes;
        private TeltevikDecoderError mError;
        private Editable mMessage;

        public TeltevikDecoderResult(Editable message) {
                mIconData = new ArrayList<TeltevikDecoderIconData>();
                mDeletes = new ArrayList<Pair<Integer,Integer>>();
                mMessage = message;
                mError = null;
        }

        public void setError(String message) {
                setError(message, null);
        }

        public void setError(String message, Exception e) {
                mError = new TeltevikDecoderError(message, e);
        }

        public TeltevikDecoderError getError() {
                return mError;
        }

        public void setMessage(Editable message) {
                mMessage = message;
        }

        public Editable getMessage() {
                return mMessage;
        }

        public void addIcon(int phraseStartIndex, int subphraseStartIndex, String replacementText, String phraseName, IconData icon) {
                mIconData.add(new TeltevikDecoderIconData(phraseStartIndex, subphraseStartIndex, replacementText, phraseName, icon));
        }

        @SuppressLint("NewApi")
        public void addDelete(int start, int end) {
                mDeletes.add(new Pair<Integer, Integer>(start, end));
        }

        /**
         * Returns the live list, not a copy, so a caller's changes also change this result.
         */
        public List<TeltevikDecoderIconData> getIcons() {
                return mIconData;
        }

        public List<Pair<Integer, Integer>> getDeletes() {
                return mDeletes;
        }
}
