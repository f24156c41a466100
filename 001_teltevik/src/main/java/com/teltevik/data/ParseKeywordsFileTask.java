/*
 * Parses the keywords data on a background thread and then installs the resulting parser on the UI
 * thread. doInBackground passes the storage manager to TeltevikPhraseReplacementData.parseData and
 * turns any exception into a null result. onPostExecute swaps the new parser in only when it is
 * non-null, so a failed parse keeps whatever parser was already active.
 */
package com.teltevik.data;

import android.os.AsyncTask;

import com.teltevik.Log;

public class ParseKeywordsFileTask extends AsyncTask<Void, Void, ITeltevikDataParser> {

    private static final String TAG = "ParseKeywordsFileTask";

    private TeltevikStorageManager mStorageManager;

    public ParseKeywordsFileTask(TeltevikStorageManager storageManager) {
        mStorageManager = storageManager;
    }

    @Override
    protected ITeltevikDataParser doInBackground(Void... params) {
        ITeltevikDataParser result = null;
        try {
            Log.i(TAG, "Parsing Keywords file");
            result = TeltevikPhraseReplacementData.parseData(true, mStorageManager);
            Log.i(TAG, "Finished parsing Keywords file");
        } catch (Exception ex) {
            Log.e(true, TAG, "Caught exception in doInBackground", ex);
        }
        return result;
    }

    @Override
    protected void onPostExecute(ITeltevikDataParser result) {
        try {
            Log.i(TAG, "Switching parser in the TeltevikPhraseReplacementData");
            if (result == null) {
                Log.e(true, TAG, "parser is null");
            } else {
                // Runs on the UI thread after doInBackground finishes, so the swap never overlaps
                // the parsing work.
                TeltevikPhraseReplacementData.setNewParser(result);
            }
        } catch (Exception ex) {
            Log.e(true, TAG, "Caught exception in onPostExecute", ex);
        }
    }

}
