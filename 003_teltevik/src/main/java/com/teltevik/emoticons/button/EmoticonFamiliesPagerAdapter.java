/*
 * Supplies the family pages inside one emoticon category. Each page inflates a layout with a pager
 * of icon tables, backed by an EmoticonsPagerAdapterWithTable for that family's icons, and a
 * circle indicator. Family names come from the keys of the map given to the constructor, and each
 * page looks up its icons by that name. Table selections are written to the shared
 * LastPagesLocation. The saved table is restored only on the family page and category that were
 * last shown.
 */
package com.teltevik.emoticons.button;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import teltevik.android.support.v4.view.TeltevikDirectionalViewPager;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.Locale;

public class EmoticonFamiliesPagerAdapter extends EmoticonsOnDemandPagerAdapterBase {

    private static final String TAG = "TeltevikEmoticonFamiliesPagerAdapter";

    private HashMap<String, IconData[]> mFamiliesToIcons;

    /**
     * Filled in HashMap key order, which is not defined, and page positions index into this array.
     * Null means there are no families, making getCount 0.
     */
    private String[] mIconFamilies;

    private TeltevikLockedIconHelper mLockedIconHelper;

    private String mTabName;

    /**
     * The position of the owning category page, which the category adapter passes in as its
     * holder.position.
     */
    private int mTabNumber;

    private boolean mIsRecentsTab;
    /**
     * The number of extra icons at the front of the Recent tab's list; this adapter only forwards
     * it to each table adapter.
     */
    private int mNumberOfGeniousIcons;

    private TeltevikEmoticonsButtonMaker.LastPagesLocation mLastPagesLocation;

    public EmoticonFamiliesPagerAdapter(HashMap<String, IconData[]> familiesToIcons, String tabName,
                                        int tabNumber, TeltevikLockedIconHelper lockedIconHelper, boolean isRecentsTab, int numberOfGeniousIcons,
                                        TeltevikEmoticonsButtonMaker.LastPagesLocation lastPagesLocation, EmoticonsOnDemandPagerAdapterBase parent) {
        super(TAG + "-" + tabNumber, AdapterType.Family, tabNumber, 0, parent, tabNumber);
        
        try {
            mTabName = tabName;
            mTabNumber = tabNumber;
            mIsRecentsTab = isRecentsTab;
            mNumberOfGeniousIcons = numberOfGeniousIcons;
            mLockedIconHelper = lockedIconHelper;
            mLastPagesLocation = lastPagesLocation;
            mFamiliesToIcons = familiesToIcons;
            // An empty map counts as an error only for a non-Recent tab. A Recent tab with nothing
            // to show gets a zero-length array instead, which also yields a count of 0.
            if (familiesToIcons.keySet().isEmpty() && !tabName.equalsIgnoreCase(EmoticonCategoriesPagerAdapter.RECENT)) {
                Log.e(true, TAG, "No Icon families in category: " + tabName);
                mIconFamilies = null;
            } else {
                mIconFamilies = new String[familiesToIcons.keySet().size()];
                familiesToIcons.keySet().toArray(mIconFamilies);
            }
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in constructor", ex);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {

        try {

            if (mIconFamilies == null) {
                return "EMPTY";
            }
            // The modulo wraps positions past the end, e.g. with 3 families position 4 shows
            // family 1's title. A zero-length array throws here and the catch returns EMPTY. Names
            // are upper-cased in the default locale.
            return mIconFamilies[position % mIconFamilies.length].toUpperCase(Locale
                    .getDefault());
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in getPageTitle", ex);
            return "EMPTY";
        }
    }

    @Override
    public int getCount() {
        return mIconFamilies == null ? 0 : mIconFamilies.length;
    }

    @Override
    protected View instantiateItem(View collection) {

        try {
            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.teltevik_emoticons_button_popup_icons_pager, null);
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in instantiateItem", ex);
            return null;
        }
    }

    @Override
    protected void instantiateItemInternal(InstantiatedViewHolder holder)
    {
        View layout = holder.view;

        // With no families, the page still gets a table adapter, named EMPTY and given null icons.
        String iconFamily = mIconFamilies == null ? "EMPTY" : mIconFamilies[holder.position];
        IconData[] emoticons = null;
        if (mIconFamilies != null) {
            emoticons = mFamiliesToIcons.get(iconFamily);
        }

        TeltevikDirectionalViewPager pager = (TeltevikDirectionalViewPager) layout
                .findViewById(R.id.teltevik_ebp_icons_pager);
        pager.setOffscreenPageLimit(1);
        holder.pager = pager;

        EmoticonsPagerAdapterWithTable adapter = new EmoticonsPagerAdapterWithTable(
                emoticons, mLockedIconHelper, iconFamily, holder.position, mTabName, mTabNumber, mIsRecentsTab,mNumberOfGeniousIcons,
                EmoticonFamiliesPagerAdapter.this);
        pager.setAdapter(adapter);

        CirclePageIndicator indicator = (CirclePageIndicator) layout
                .findViewById(R.id.teltevik_ebp_icons_pager_indicator);
        indicator.setViewPager(pager);
        TeltevikDirectionalViewPager.OnPageChangeListener pageChangeListener = new TeltevikDirectionalViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pageNumber) {
                try {
                    // Records only the selected table; the family page is recorded by the category
                    // adapter's listener.
                    mLastPagesLocation.setTableNumber(pageNumber);
                } catch (Throwable ex) {
                    Log.e(true, TAG, "Caught Exception in onPageSelected", ex);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        indicator.setOnPageChangeListener(pageChangeListener);

        // Both levels must match the saved location. For example, a saved category 2, family 1 and
        // table 3 restores table 3 only on family page 1 of category 2; other pages keep the
        // pager's default.
        if (mLastPagesLocation.getCategoryPage() == mTabNumber) {
            if (mLastPagesLocation.getFamilyPage() == holder.position) {
                indicator.setCurrentItem(mLastPagesLocation.getTableNumber());
            }
        }
        holder.instantiated = true;
    }
}
