/*
 * Reads the keywords JSON file from the storage manager's keywords directory. It replaces every
 * missing section of the parsed KeywordsFile with an empty collection, then builds lookup tables:
 * each phrase to its icons, each icon file name to its icon data, and each phrase name to its
 * phrase variants. The query methods answer from these tables and from the KeywordsFile stored by
 * the last parseDataFile call. One IconData instance is kept per icon id during a parse, so the
 * families and numeric ids attached after the phrase pass are seen through every table that holds
 * that icon.
 */
package com.teltevik.data;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class for parsing raw String Json data When new json types shall be
 * introduced implement ITeltevikDataParser separately
 */
class JsonParser implements ITeltevikDataParser
{
    private static final String TAG = "Json Parser";
    /**
     * Keyed by Phrase (a phrase name plus the part it replaces), valued by the icons offered for
     * that variant; parseDataFile swaps in a freshly built map rather than editing this one.
     */
    private HashMap<Phrase, IconData[]> mPositivePhrasesForSubstitutionToIcons = new HashMap<Phrase, IconData[]>();
    /**
     * Keyed by icon file name, because the families and icon id tables in the keywords file refer
     * to icons by file name, not by the ids listed under phrases.
     */
    private HashMap<String, IconData> mIconPathsToIconData = new HashMap<String, IconData>();
    /**
     * Groups every variant of a phrase under its name, so a lookup by name alone can still reach
     * icons.
     */
    private HashMap<String, HashSet<Phrase>> mPositivePhraseNamesToPhrases = new HashMap<String, HashSet<Phrase>>();
    /**
     * After a parse completes, every section used below is non-null, because parseDataFile fills
     * missing ones with empty collections; phrasesToIcons is the exception and is set to null.
     */
    private KeywordsFile mKeywordsFile = new KeywordsFile();
    /**
     * Family names taken from the keys of iconFamilies, in HashMap iteration order, which is not
     * the order of the file.
     */
    private String[] mIconFamilies = new String[]
    {};
    /**
     * Icon name that may legitimately have no icons, no family entry and no icon data; errors are
     * suppressed for it throughout.
     */
    private final static String REVERT_TO_TEXT_ICON_NAME = "revert_to_text.png";

    public JsonParser()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseDataFile(boolean resultOfUpdate,
            TeltevikStorageManager storageManager)
    {
        try
        {
            // Start time for the analytics timing report at the end of the parse.
            long timeStart = System.currentTimeMillis();

            File kwFile = new File(storageManager.getKeywordsDir()
                    .getAbsolutePath()
                    + "/" + "keywords");
            // Stays empty when the file is missing or unreadable, so the timing report then logs 0
            // characters.
            String jsontext = "";
            // Remains null if the file is missing, reading throws or parsing returns null; each of
            // these cases becomes a blank KeywordsFile below.
            KeywordsFile temp = null;
            if (kwFile.exists())
            {
                try
                {
                    FileInputStream fis = new FileInputStream(kwFile);

                    // The buffer is sized from available() and the loop keeps reading because a
                    // single read may return fewer bytes than requested; it stops once the buffer
                    // is full or at end of stream.
                    byte[] buffer = new byte[fis.available()];

                    int offset = 0;
                    int read;
                    while (offset < buffer.length
                            && (read = fis.read(buffer, offset, buffer.length - offset)) != -1)
                    {
                        offset += read;
                    }
                    jsontext = new String(buffer, "UTF-8");

                    fis.close();

                    temp = KeywordsFile.parseFromJson(jsontext);
                    if (temp == null)
                    {
                        Log.e(true,TAG,"Could not parse keywords JSON!!");
                    }

                }
                catch (Throwable t)
                {
                    // Catching Throwable means even errors while reading or parsing leave temp
                    // null and fall through to the blank-file path instead of aborting.
                    Log.e(true,TAG,
                            "Error occured while trying to parse Keywords JSON: "
                                    + jsontext, t);
                }
            }
            else
            {
                // A missing file counts as an error only when this parse follows an update;
                // otherwise it is just logged as information.
                if (resultOfUpdate)
                {
                    Log.e(true,TAG,
                            "Could not find keywords file: "
                                    + kwFile
                                            .getAbsolutePath());
                }
                else
                {
                    Log.i(TAG,
                            "Could not find keywords file: "
                                    + kwFile.getAbsolutePath());
                }
            }

            if (temp == null)
            {
                temp = new KeywordsFile();
            }

            // A file without a version is thrown away whole, not patched, so none of its sections
            // are used.
            if (temp.version == null)
            {
                Log.e(true,TAG,
                        "No kw version definition in kw file");
                temp = new KeywordsFile();
            }

            // Each section is replaced with an empty collection when it is null, or when it is
            // empty and the version is not EMPTY_PARSER_VERSION. The error is logged only for
            // files of version 2.6 or later: an absent section in version "2.5" is replaced
            // silently, while in "2.7" it is logged.
            if (temp.superCategoriesToIcons == null
                    || (!temp.version
                            .equalsIgnoreCase(TeltevikPhraseReplacementData.EMPTY_PARSER_VERSION) && temp.superCategoriesToIcons
                            .isEmpty()))
            {
                if (Utils.compareVersionStrings(temp.version,"2.6").result >= 0)
                {
                    Log.e(true,TAG,
                            "No super categories to tab icons definition in kw file with version: "
                            + temp.version);
                }

                temp.superCategoriesToIcons = new HashMap<String, String>();
            }

            if (temp.primaryPhrases == null
                    || (!temp.version
                            .equalsIgnoreCase(TeltevikPhraseReplacementData.EMPTY_PARSER_VERSION) && temp.primaryPhrases
                            .isEmpty()))
            {
                if (Utils.compareVersionStrings(temp.version,"2.6").result >= 0)
                {
                    Log.e(true,TAG,
                            "No primary phrases definition in kw file with version: "
                            + temp.version);
                }

                temp.primaryPhrases = new HashMap<String, String>();
            }

            // Locked icons are only checked for null; an empty set is accepted for any version.
            if (temp.lockedIcons == null)
            {
                Log.w(temp.lockedIcons == null,TAG,
                        "No locked icons definition in kw file with version: "
                        + temp.version);

                temp.lockedIcons = new HashSet<String>();
            }

            if (temp.superCategoriesOrder == null
                    || (!temp.version
                            .equalsIgnoreCase(TeltevikPhraseReplacementData.EMPTY_PARSER_VERSION) && temp.superCategoriesOrder.length==0))
            {
                if (Utils.compareVersionStrings(temp.version,"2.6").result >= 0)
                {
                    Log.e(true,TAG,
                            "No super categories order definition in kw file with version: "
                            + temp.version);
                }

                temp.superCategoriesOrder = new String[] {};
            }

            // Unlike the 2.6-gated sections, a missing id-to-name, phrase-to-icon or family
            // section is logged as an error whatever the version.
            if (temp.iconIdsToNames == null
                    || (!temp.version
                            .equalsIgnoreCase(TeltevikPhraseReplacementData.EMPTY_PARSER_VERSION) && temp.iconIdsToNames
                            .isEmpty()))
            {
                Log.e(true,TAG,
                        "No icon ids to names definition in kw file with version: "
                        + temp.version);

                temp.iconIdsToNames = new HashMap<Long, String>();
            }

            if (temp.phrasesToIcons == null
                    || (!temp.version
                            .equalsIgnoreCase(TeltevikPhraseReplacementData.EMPTY_PARSER_VERSION) && temp.phrasesToIcons
                            .isEmpty()))
            {
                Log.e(true,TAG,
                        "No phrases to icons definition in kw file with version: "
                        + temp.version);

                temp.phrasesToIcons = new HashMap<String, HashMap<String, String[]>>();
            }

            if (temp.iconFamilies == null
                    || (!temp.version
                            .equalsIgnoreCase(TeltevikPhraseReplacementData.EMPTY_PARSER_VERSION) && temp.iconFamilies
                            .isEmpty()))
            {
                Log.e(true,TAG,
                        "No families definition in kw file with version: "
                        + temp.version);

                temp.iconFamilies = new HashMap<String, HashSet<String>>();
            }

            if (temp.superCategoriesToIconFamilies == null
                    || (!temp.version
                            .equalsIgnoreCase(TeltevikPhraseReplacementData.EMPTY_PARSER_VERSION) && temp.superCategoriesToIconFamilies
                            .isEmpty()))
            {
                if (Utils.compareVersionStrings(temp.version,"2.6").result >= 0)
                {
                    Log.e(true,TAG,
                            "No super categories to icon families definition in kw file with version: "
                            + temp.version);
                }

                temp.superCategoriesToIconFamilies = new HashMap<String, HashMap<String, String[]>>();
            }

            if (temp.familiesOrder == null
                    || (!temp.version
                            .equalsIgnoreCase(TeltevikPhraseReplacementData.EMPTY_PARSER_VERSION) && temp.familiesOrder
                            .isEmpty()))
            {
                if (Utils.compareVersionStrings(temp.version,"2.6").result >= 0)
                {
                    Log.e(true,TAG,
                            "No families order definition in kw file with version: "
                            + temp.version);
                }

                temp.familiesOrder = new ArrayList<String>();
            }

            if (temp.superCategoriesToFamiliesOrder == null
                    || (!temp.version
                            .equalsIgnoreCase(TeltevikPhraseReplacementData.EMPTY_PARSER_VERSION) && temp.superCategoriesToFamiliesOrder
                            .isEmpty()))
            {
                if (Utils.compareVersionStrings(temp.version,"2.6").result >= 0)
                {
                    Log.e(true,TAG,
                            "No super categories to families order definition in kw file with version: "
                            + temp.version);
                }

                temp.superCategoriesToFamiliesOrder = new HashMap<String, ArrayList<String>>();
            }

            // All tables are built into new maps and assigned to the fields only after the loop,
            // so the phrase pass never mixes old and new data in the fields. newIconIdsToIcons
            // lives only for this parse.
            HashMap<Phrase, IconData[]> newPositivePhrasesForSubstitutionToIcons = new HashMap<Phrase, IconData[]>();
            HashMap<String, IconData> newIconIdsToIcons = new HashMap<String, IconData>();
            HashMap<String, IconData> newIconPathsToIconData = new HashMap<String, IconData>();
            HashMap<String, HashSet<Phrase>> newPositivePhraseNamesToPhrases = new HashMap<String, HashSet<Phrase>>();

            // We create a map of phrases Structure to icon ids from the
            // temp.phrasesToIcons

            for (Map.Entry<String, HashMap<String, String[]>> entry : temp.phrasesToIcons
                    .entrySet())
            {
                String phraseName = entry.getKey();
                HashMap<String, String[]> phrases = entry.getValue();

                // A phrase name with no variants gets no entry in the phrase-name map, so lookups
                // by that name return null.
                if (phrases == null || phrases.isEmpty())
                {
                    // The revert to text icon is expected to have no icons
                    if (!phraseName.equals(REVERT_TO_TEXT_ICON_NAME))
                    {
                        Log.w(true,TAG,
                                "No icons for phrase with name: " + phraseName
                                + " in kw file with version: " + temp.version);
                    }

                    continue;
                }

                for (Map.Entry<String, String[]> entryPhrase : phrases
                        .entrySet())
                {
                    String phrase = entryPhrase.getKey();

                    String[] iconIds = entryPhrase.getValue();

                    // One Phrase per pair of name and part to replace; all variants of a name go
                    // into the same set.
                    Phrase newPhrase = new Phrase(phraseName, phrase);

                    HashSet<Phrase> list = newPositivePhraseNamesToPhrases
                            .get(phraseName);
                    if (list == null)
                    {
                        list = new HashSet<Phrase>();
                        newPositivePhraseNamesToPhrases.put(phraseName, list);
                    }

                    list.add(newPhrase);

                    // Each id maps to one IconData instance, so an id repeated within one list
                    // collapses into a single entry here. The resulting array does not keep the
                    // order of the ids in the file.
                    HashSet<IconData> icons = new HashSet<IconData>();
                    for (String iconId : iconIds)
                    {
                        // An icon id listed under several phrases stays one icon, so
                        // its families and new id reach every phrase.
                        IconData icon = newIconIdsToIcons.get(iconId);
                        if (icon == null)
                        {
                            icon = new IconData(iconId);
                        }

                        newIconIdsToIcons.put(iconId, icon);
                        newIconPathsToIconData.put(icon.getFileName(), icon);

                        icons.add(icon);
                    }

                    IconData[] iconArray = new IconData[icons.size()];
                    newPositivePhrasesForSubstitutionToIcons.put(newPhrase,
                            icons.toArray(iconArray));
                }

            }

            // From here on the fields hold the new tables.
            mPositivePhrasesForSubstitutionToIcons = newPositivePhrasesForSubstitutionToIcons;
            // The raw phrase map is dropped once converted, so mKeywordsFile.phrasesToIcons is
            // null after every completed parse and must not be read.
            temp.phrasesToIcons = null;

            mIconPathsToIconData = newIconPathsToIconData;

            mPositivePhraseNamesToPhrases = newPositivePhraseNamesToPhrases;

            // Deal with icon families
            mKeywordsFile = temp;
            mIconFamilies = new String[mKeywordsFile.iconFamilies.keySet()
                    .size()];
            mKeywordsFile.iconFamilies.keySet().toArray(mIconFamilies);

            for (Map.Entry<String, HashSet<String>> entry : mKeywordsFile.iconFamilies
                    .entrySet())
            {
                String family = entry.getKey();

                HashSet<String> iconIds = entry.getValue();

                // Family members are matched by file name through the path table. A file named in
                // a family but under no phrase has no IconData and is logged, except the
                // revert-to-text icon.
                for (String iconId : iconIds)
                {
                    // The families contain icon paths
                    IconData icon = mIconPathsToIconData.get(iconId);

                    if (icon == null)
                    {
                        if (!iconId
                                .equalsIgnoreCase(REVERT_TO_TEXT_ICON_NAME))
                        {
                            Log.e(true,TAG,
                                    "Icon id which is present in Families is not in icon ids to icon data mapping: "
                                    + iconId);
                        }
                    }
                    else
                    {
                        icon.addFamily(family);
                    }
                }
            }

            // Icons without any family are reported but kept in every table.
            for (IconData icon : mIconPathsToIconData.values())
            {
                if (!icon.hasFamilies())
                {
                    Log.e(true,TAG,
                            "Icon doesn't have families " + icon.getId());
                }
            }

            // Deal with new names and ids
            for (long newId : mKeywordsFile.iconIdsToNames.keySet())
            {
                String newName = mKeywordsFile.iconIdsToNames.get(newId);
                IconData icon = mIconPathsToIconData.get(newName);
                if (icon == null)
                {
                    if (!newName.equals(REVERT_TO_TEXT_ICON_NAME))
                    {
                        Log.e(true,TAG,
                                "icon doesn't exist in icon paths to icon data: "
                                + newName);
                    }
                }
                else
                {
                    icon.setIdNew(newId);
                }
            }

            // Timing is reported only when analytics has been initialized.
            if (AnalyticsReporter.isInitialized())
            {
                AnalyticsReporter.ReportTiming(
                        TeltevikConfiguration.Verbosity.Info, timeStart,
                        "Performance",
                        "Create Data From Json", "num Json chars: "
                                + String.valueOf(jsontext.length()),
                        TAG, "num chars");
            }

        }
        catch (Exception ex)
        {
            // Any exception is logged and swallowed, so the caller gets no signal, and the fields
            // keep whatever was assigned before the throw.
            Log.e(true,TAG,"Could not parse keywords JSON!!",ex);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HashMap<Phrase, IconData[]> getPositivePhrasesForSubstitutionToIcons()
    {
        // Returns the live map, not a copy, so callers share it with this parser.
        return mPositivePhrasesForSubstitutionToIcons;
    }

    @Override
    public HashMap<String, IconData> getIconPathsToIconData()
    {
        return mIconPathsToIconData;
    }

    @Override
    public Set<String> getPositivePhrasesForSubstitution()
    {
        // The key set is a view of the current map; a later parse assigns a new map, and views
        // taken earlier keep showing the old one.
        return mPositivePhraseNamesToPhrases.keySet();
    }

    @Override
    public Phrase getPositivePhraseForSubstitutionWithLongestReplacement(
            String name)
    {
        HashSet<Phrase> phrases = mPositivePhraseNamesToPhrases.get(name);

        if (phrases == null)
        {
            return null;
        }

        Phrase result = null;
        // Starting at 0 means a variant with an empty part to replace is never chosen; if all
        // variants are empty the result is null. For parts "ab" and "abc", "abc" wins. Among equal
        // lengths the first in HashSet order wins.
        int maxLength = 0;
        for (Phrase phrase : phrases)
        {
            if (phrase.getPartToReplace().length() > maxLength)
            {
                result = phrase;
                maxLength = result.getPartToReplace().length();
            }
        }
        return result;
    }

    @Override
    public String getKeywordsVersion()
    {

        return mKeywordsFile.version;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isIconInFamily(String id, String family)
    {
        // Family members are icon file names, so id must be a file name to match. An unknown
        // family gives false with a warning.
        HashSet<String> iconsForFamily = mKeywordsFile.iconFamilies.get(family);

        if (iconsForFamily == null)
        {
            Log.w(true,TAG,
                    "No icons in family: " + family + ". KW version is: "
                    + mKeywordsFile.version);

            return false;
        }

        return iconsForFamily.contains(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isIconLocked(String id)
    {
        return mKeywordsFile.lockedIcons.contains(id);
    }

    @Override
    public String getAssetsVersion()
    {
        // Always EMPTY_PARSER_VERSION: this parser carries no assets version.
        return TeltevikPhraseReplacementData.EMPTY_PARSER_VERSION;
    }

    @Override
    public String[] getIconSuperCategoriesInOrder()
    {
        // Returns the stored array itself; an empty array when the file had no order.
        return mKeywordsFile.superCategoriesOrder;
    }

    @Override
    public String getSuperCategoryTabIconName(String superCategory)
    {
        // Null for a super category not in the file.
        return mKeywordsFile.superCategoriesToIcons.get(superCategory);
    }

    @Override
    public String[] getIconFamilies()
    {
        return this.mIconFamilies;
    }

    @Override
    public HashMap<String, String[]> getIconsByFamilyInSuperCategory(
            String superCategory)
    {
        return mKeywordsFile.superCategoriesToIconFamilies.get(superCategory);
    }

    @Override
    public String[] getIconsInSuperCategoryAndFamily(String superCategory,
            String family)
    {
        // A missing super category is logged and gives null, while a family missing inside a known
        // super category gives null silently.
        HashMap<String, String[]> allFamilies = getIconsByFamilyInSuperCategory(superCategory);

        if (allFamilies == null)
        {
            Log.e(true,TAG,
                    "No families definition for super category: "
                    + superCategory + ". KW version is: "
                    + mKeywordsFile.version);
            return null;
        }

        return allFamilies.get(family);
    }

    @Override
    public void sortFamiliesInOrder(String superCategory, String[] elements)
    {
        // Uses the super category's own order when it exists and is non-empty, otherwise the
        // global familiesOrder; if both are empty, elements is left unsorted.
        ArrayList<String> familiesOrderForCategoryTemp = mKeywordsFile.superCategoriesToFamiliesOrder
                .get(superCategory);
        if (familiesOrderForCategoryTemp == null
                || familiesOrderForCategoryTemp.isEmpty())
        {

            familiesOrderForCategoryTemp = mKeywordsFile.familiesOrder;
        }

        if (familiesOrderForCategoryTemp.isEmpty())
        {
            Log.e(true,TAG,
                    "No definition for defalut families order. KW version is: "
                    + mKeywordsFile.version + ". super category: "
                    + superCategory);
            return;
        }

        final ArrayList<String> familiesOrderForCategory = familiesOrderForCategoryTemp;

        // Sorts the caller's array in place. Listed families come first, by their index in the
        // order list. Unlisted ones go last and compare equal to each other, and Arrays.sort on
        // objects is stable, so they keep their relative order. With order [a, b], elements [x, b,
        // a] become [a, b, x].
        Arrays.sort(elements, new Comparator<String>()
        {

            @Override
            public int compare(String lhs, String rhs)
            {
                try
                {
                    int left = familiesOrderForCategory.indexOf(lhs);
                    int right = familiesOrderForCategory.indexOf(rhs);

                    // Equal indexes, including two -1's, are considered equal
                    if (left == right)
                    {
                        return 0;
                    }
                    else if (left == -1)
                    {
                        return 1;
                    }
                    else if (right == -1)
                    {
                        return -1;
                    }

                    // Equal indexes were handled above, so this branch is reached only when left
                    // is strictly greater.
                    if (left >= right)
                    {
                        return 1;
                    }

                    return -1;
                }
                catch (Throwable t)
                {
                    Log.e(true,TAG,
                            "Caught Exception in compare", t);
                    // Returning 0 on an exception lets the sort continue instead of propagating
                    // out of sortFamiliesInOrder.
                    return 0;
                }

            }
        });

    }

    @Override
    public ArrayList<String> getFamiliesInOrderForSuperCategory(
            String superCategory)
    {
        // Null when the super category has no order of its own; unlike sortFamiliesInOrder, no
        // fallback to the global order.
        return mKeywordsFile.superCategoriesToFamiliesOrder.get(superCategory);
    }

    @Override
    public Phrase getPrimaryPhraseForIcon(IconData icon)
    {
        // primaryPhrases is keyed by the icon id string and names a phrase. The first variant of
        // that phrase marked as full replacement is returned; if several are, HashSet order
        // decides.
        String primaryPhraseName = mKeywordsFile.primaryPhrases.get(icon.getId());

        if (primaryPhraseName == null)
        {
            Log.e(true, TAG, "No primary phrase for icon with id: "
                    + icon.getId() + ". KW version is: "
                    + mKeywordsFile.version);

            return null;

        }
        else
        {
            HashSet<Phrase> phrases = mPositivePhraseNamesToPhrases
                    .get(primaryPhraseName);

            if (phrases == null)
            {
                 Log.e(true, TAG, "No positive phrase for phrase name: "
                            + primaryPhraseName + ". KW version is: "
                            + mKeywordsFile.version);

                    return null;
            }

            // Find full...
            for (Phrase phrase : phrases)
            {
                if (phrase.isFullReplacement())
                {
                    return phrase;
                }
            }

            Log.e(true, TAG, "Phrase with name "
                    + primaryPhraseName + " which is primary for icon with id: "
                    + icon.getId() + " is not a full replacement"
                    + ". KW version is: " + mKeywordsFile.version);
             return null;
        }

    }

    @Override
    public String getIconNameById(long id)
    {
        // Reads the raw numeric-id-to-file-name table; null for an unknown id.
        return mKeywordsFile.iconIdsToNames.get(id);
    }

    @Override
    public Long getIconIdByName(String name)
    {
        // Reverse lookup through the path table and the id set by setIdNew during parsing; icons
        // whose file name was absent from iconIdsToNames never had setIdNew called.
        IconData icon = getIconPathsToIconData().get(name);
        if (icon == null)
        {
            return null;
        }

        return icon.getIdNew();
    }
}
