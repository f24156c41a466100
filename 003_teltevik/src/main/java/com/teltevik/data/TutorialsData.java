/*
 * Keeps tutorial bookkeeping in a private SharedPreferences file: show counters for two tutorials
 * and serialized string lists, plus a suggestion-click counter held only in a static field.
 * forceInit must run first, because every preference accessor reads the sApplicationContext and
 * SHARED_PREF_FILE_NAME that it sets; the accessors only log an error when it has not run. Each
 * read or write reopens the preferences file by name with the flags from Utils, and each write is
 * committed synchronously.
 */
package com.teltevik.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.Log;
import com.teltevik.Utils;

import java.util.ArrayList;

public class TutorialsData {
    /**
     * Null until forceInit runs; the preference accessors test this field to detect use before
     * initialization.
     */
    public static String SHARED_PREF_FILE_NAME = null;

    private static Context sApplicationContext;
    /**
     * Held only in memory, so it starts at zero again in each new process and is never written to
     * preferences.
     */
    private static int sTimesUserClickedOnSuggestions = 0;

    private static final String TAG = "TeltevikTutorialData";

    // shared prefs keys

    private static final String EDIT_TEXT_SHOWED_TIMES_KEY = "edit_text_tutorial_showed_times";
    private static final String TEXT_VIEW_SHOWED_TIMES_KEY = "text_view_showed_times";

    public static final String WORDS_THAT_DISPLAYED_TUTORIAL_KEY = "words_that_displayed_tutorial";

    /**
     * Calling this again is allowed and only logs a warning; the stored context and file name are
     * replaced. Keeping the application context means this static field does not hold on to the
     * caller's own context.
     */
    public static void forceInit(Context context)
    {
        if (sApplicationContext != null)
        {
            Log.w(true, TAG, "Calling init of TutorialData more than once");
        }
        sApplicationContext = context.getApplicationContext();
        // For example, a package "com.example.chat" gives the file
        // "com.example.chat.teltevik.app_data".
        SHARED_PREF_FILE_NAME = context.getPackageName() +".teltevik.app_data";
    }

    public static int timesShowedEditTextTutorial() {
        return getIntFromSharedPerfs(EDIT_TEXT_SHOWED_TIMES_KEY);
    }

    /**
     * Pass the count read before showing; the stored value is that count plus one, e.g. passing 2
     * from timesShowedEditTextTutorial stores 3.
     */
    public static void reportShowEditTextTutorial(int numTimesShowedBeforeThisTime) {
        setIntInSharedPerfs(EDIT_TEXT_SHOWED_TIMES_KEY,numTimesShowedBeforeThisTime);
    }

    public static int timesShowedTextViewTutorial() {
        return getIntFromSharedPerfs(TEXT_VIEW_SHOWED_TIMES_KEY);
    }

    public static void reportShowTextViewTutorial(int numTimesShowedBeforeThisTime) {
        setIntInSharedPerfs(TEXT_VIEW_SHOWED_TIMES_KEY, numTimesShowedBeforeThisTime);
    }


    private static int getIntFromSharedPerfs(String key) {
        if (SHARED_PREF_FILE_NAME == null) {
            Log.e(true, TAG, "using TutorialData b4 init");
        }
        SharedPreferences sharedPref = sApplicationContext.getSharedPreferences(
                SHARED_PREF_FILE_NAME,
                Utils.getSharedPreferencesFlags());
        // A key that has never been written reads as 0.
        return sharedPref.getInt(key, 0);
    }

    private static void setIntInSharedPerfs(String key,int numTimesShowedBeforeThisTime) {
        if (SHARED_PREF_FILE_NAME == null) {
            Log.e(true, TAG, "using TutorialData b4 init");
        }
        SharedPreferences sharedPref = sApplicationContext.getSharedPreferences(
                SHARED_PREF_FILE_NAME,
                Utils.getSharedPreferencesFlags());
        SharedPreferences.Editor editor = sharedPref.edit();

        // The increment happens here, so callers pass the previous count, not the new one.
        editor.putInt(key, numTimesShowedBeforeThisTime + 1);
        editor.commit();
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<String> getStringList(String key)
    {
        // Also the return value when deserialization throws, because the empty catch below leaves
        // this empty list in place.
        ArrayList<String> wordsThatDisplayedTheTutorial = new ArrayList<String>();
        if (SHARED_PREF_FILE_NAME == null) {
            Log.e(true, TAG, "using TutorialData b4 init");
        }
        SharedPreferences sharedPref = sApplicationContext
                .getSharedPreferences(SHARED_PREF_FILE_NAME,
                        Utils.getSharedPreferencesFlags());
        try {
            // A missing key falls back to the serialized form of an empty list, so a first read
            // yields an empty list.
            wordsThatDisplayedTheTutorial = (ArrayList<String>) ObjectSerializer
                    .deserialize(sharedPref.getString(
                            key, ObjectSerializer
                                    .serialize(new ArrayList<String>())));
        } catch (Exception e) {
        }
        return wordsThatDisplayedTheTutorial;
    }



    public static void setStringList(String key, ArrayList<String> wordsThatDisplayedTheTutorial)
    {
        if (SHARED_PREF_FILE_NAME == null) {
            Log.e(true, TAG, "using TutorialData b4 init");
        }
        SharedPreferences sharedPref = sApplicationContext
                .getSharedPreferences(SHARED_PREF_FILE_NAME,
                        Utils.getSharedPreferencesFlags());
        SharedPreferences.Editor editor = sharedPref.edit();
        // If serialization throws, nothing is put for the key and the commit below changes
        // nothing.
        try {
            editor.putString(key,
                    ObjectSerializer.serialize(wordsThatDisplayedTheTutorial));
        } catch (Exception e) {

        }
        editor.commit();
    }

    public static int getTimesUserClickedOnSuggestions() {
        return sTimesUserClickedOnSuggestions;
    }

    public static void setTimesUserClickedOnSuggestions(int timesUserClickedOnSuggestions) {
        sTimesUserClickedOnSuggestions = timesUserClickedOnSuggestions;
    }
}
