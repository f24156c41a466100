/*
 * Supplies the outer pages of the emoticon popup, one per super-category, along with their tab
 * icons. Each category page inflates a layout holding a vertical pager and a circle indicator. The
 * pager is backed by an EmoticonFamiliesPagerAdapter that pages through the icon families of that
 * category. The categories and per-family icons come from the parser reached through the
 * locked-icon helper. The Recent category instead gets one family built from the extra icons
 * passed in, followed by the recently used icons. The shared LastPagesLocation records the family
 * page the user selects and is read back to reopen that page.
 */
package com.teltevik.emoticons.button;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import teltevik.android.support.v4.view.TeltevikDirectionalViewPager;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.data.JsonParser;
import com.teltevik.viewpagerindicator.CirclePageIndicator;
import com.teltevik.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmoticonCategoriesPagerAdapter extends EmoticonsOnDemandPagerAdapterBase implements
        IconPagerAdapter {

    private static final String TAG = "TeltevikEmoticonCategoriesPagerAdapter";

    /**
     * Compared case-insensitively with category names to single out the recents page;
     * EmoticonFamiliesPagerAdapter reads it too.
     */
    static final String RECENT = "Recent";

    private String[] mSuperCategoriesInOrder;

    private TeltevikLockedIconHelper mLockedIconHelper;

    private TeltevikEmoticonsButtonMaker.LastPagesLocation mLastPagesLocation;

    /**
     * Static, so every instance shares it. Each constructor that finds categories replaces it, and
     * getIconDrawable serves whichever array was built last. Entry i belongs to
     * mSuperCategoriesInOrder[i] of the adapter that built it.
     */
    private static Drawable[] ICONS_FOR_TABS = null;

    private List<IconData> mIconsForGenious = null;

    /**
     * A null icon list becomes an empty one, so later size() and addAll calls need no null checks.
     * Any Throwable is logged and swallowed, so a failing parser call leaves
     * mSuperCategoriesInOrder null and getCount returns 0. Tab icons are computed only when at
     * least one category exists.
     */
    public EmoticonCategoriesPagerAdapter(TeltevikLockedIconHelper lockedIconHelper,
            TeltevikEmoticonsButtonMaker.LastPagesLocation lastPagesLocation, Context context,
            List<IconData> iconsForGenious) {
        super(TAG, AdapterType.Category, 0, 0, null, -1);

        try {

            mLockedIconHelper = lockedIconHelper;
            mLastPagesLocation = lastPagesLocation;
            mIconsForGenious = iconsForGenious == null ? new ArrayList<IconData>() : iconsForGenious;

            mSuperCategoriesInOrder = mLockedIconHelper.getDataParser()
                    .getIconSuperCategoriesInOrder();

            if (mSuperCategoriesInOrder == null || mSuperCategoriesInOrder.length == 0) {
                Log.e(true, TAG, "No Icon categories in parser");
            } else {
                calculateIconsForTabs(lockedIconHelper, context);
            }
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in constructor", ex);
        }
    }

    @Override
    public int getCount() {
        if(mSuperCategoriesInOrder == null)
        {
            return 0;
        }

        return mSuperCategoriesInOrder.length;
    }

    /**
     * A position out of range, or a null category array, is caught and turned into the string
     * EMPTY instead of an exception.
     */
    public String getCategoryName(int position) {
        try {
            return mSuperCategoriesInOrder[position];
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in getCategoryName", ex);
            return "EMPTY";
        }
    }

    /**
     * Bad indexes are clamped to the first tab rather than thrown, e.g. with 5 icons, index -1 or
     * 7 both return the icon at 0. Null comes back only when no icon array has been built yet.
     */
    @Override
    public Drawable getIconDrawable(int index)
    {
        if (index < 0) {
            Log.e(true, TAG, "index < 0 - " + index);
            index = 0;
        }
        if (ICONS_FOR_TABS == null) {
            Log.e(true, TAG, "ICONS_FOR_TABS is null. index is: " + index);
            return null;
        }
        if (index >= ICONS_FOR_TABS.length) {
            Log.e(true, TAG, "index >= ICONS_FOR_TABS.length. Index:" + index + " . Length: "
                    + ICONS_FOR_TABS.length);
            index = 0;
        }
        return ICONS_FOR_TABS[index];
    }

    @Override
    public int getItemPosition(Object object) {
        try {
            InstantiatedViewHolder holder = (InstantiatedViewHolder) object;
            String category = getCategoryName(holder.position);
            boolean isRecentsCategory = category.equalsIgnoreCase(EmoticonCategoriesPagerAdapter.RECENT);
            // The Recent page and any failure always return POSITION_NONE, so the page is rebuilt
            // rather than reused, since the recents list can change between displays.
            if (isRecentsCategory) {
                return POSITION_NONE;
            } else {
                return super.getItemPosition(holder);
            }
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in getItemPosition", ex);
            return POSITION_NONE;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.teltevik.emoticons.button.EmoticonsOnDemandPagerAdapterBase #instantiateItem(android.view.View)
     */
    @Override
    protected View instantiateItem(View collection) {

        try {
            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.teltevik_emoticons_button_popup_icon_families_pager, null);
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in instantiateItem", ex);
            return null;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.teltevik.emoticons.button.EmoticonsOnDemandPagerAdapterBase #onHolderCreated(com.teltevik.emoticons.button.EmoticonsOnDemandPagerAdapterBase.InstantiatedViewHolder)
     */
    @Override
    protected void onHolderCreated(InstantiatedViewHolder holder) {
        // DO nothing
    }

    /*
     * (non-Javadoc)
     * @see com.teltevik.emoticons.button.EmoticonsOnDemandPagerAdapterBase #instantiateItemInternal(com.teltevik.emoticons.button.EmoticonsOnDemandPagerAdapterBase.InstantiatedViewHolder)
     */
    @Override
    protected void instantiateItemInternal(InstantiatedViewHolder holder)
    {
        View layout = holder.view;
        String category = getCategoryName(holder.position);

        TeltevikDirectionalViewPager pager = (TeltevikDirectionalViewPager) layout
                .findViewById(R.id.teltevik_ebp_icon_families_pager);
        pager.setOffscreenPageLimit(1);
        holder.pager = pager;

        boolean isRecentsCategory = category.equalsIgnoreCase(RECENT);
        HashMap<String, IconData[]> recentIcons = new HashMap<String, IconData[]>();
        // The combined list is built only when there is something to show; otherwise the Recent
        // page gets an empty map and so no family pages. The extra icons go first and the recents
        // follow in the manager's order. For example, 2 extra icons and 3 resolvable ids give a
        // 5-entry array whose first 2 entries are the extra ones.
        if (isRecentsCategory && (!TeltevikRecentIconsManager.isEmpty() || mIconsForGenious.size() > 0)) {

            ArrayList<IconData> geniousAndRecentIcons = new ArrayList<IconData>();
            geniousAndRecentIcons.addAll(mIconsForGenious);

            String[] recentIconIds = TeltevikRecentIconsManager.getRecentIcons();
            JsonParser parser = mLockedIconHelper.getDataParser();
            // Ids the parser cannot resolve are logged and skipped, so the page can show fewer
            // icons than the recents list holds.
            for (final String id : recentIconIds) {

                IconData icon = parser.getIconById(Integer.parseInt(id));
                if (icon == null) {
                    Log.w(false, TAG,
                            "No icon for id even though it is in the recents list: " + id);
                } else {
                    geniousAndRecentIcons.add(icon);
                }
            }

            // All Recent icons go under the single family key default, so the Recent category
            // shows one family page.
            recentIcons.put("default", geniousAndRecentIcons.toArray(new IconData[geniousAndRecentIcons.size()]));
        }

        // The Recent page gets the map built above and every other category gets the parser's
        // family map. The number of extra icons is passed along to mark how many leading entries
        // they fill. holder.position becomes the family adapter's tab number, which that adapter
        // compares with the saved category page.
        EmoticonFamiliesPagerAdapter adapter = new EmoticonFamiliesPagerAdapter(
                isRecentsCategory ? recentIcons : mLockedIconHelper
                        .getDataParser().getIconsByFamilyInSuperCategory(category),
                        category, holder.position, mLockedIconHelper, isRecentsCategory,mIconsForGenious.size(),
                        mLastPagesLocation, EmoticonCategoriesPagerAdapter.this);
        pager.setAdapter(adapter);
        pager.setOrientation(TeltevikDirectionalViewPager.VERTICAL);

        CirclePageIndicator indicator = (CirclePageIndicator) layout
                .findViewById(R.id.teltevik_ebp_icon_families_pager_indicator);
        indicator.setViewPager(pager);
        indicator.setOrientation(CirclePageIndicator.VERTICAL);
        // Only page selections are recorded, storing the selected family index into the shared
        // location.
        indicator.setOnPageChangeListener(new TeltevikDirectionalViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int familyPage) {
                try {
                    mLastPagesLocation.setFamilyPage(familyPage);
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
        });

        // The saved family page is reapplied only on the category page that was last shown; other
        // categories keep the pager's default page.
        if (mLastPagesLocation.getCategoryPage() == holder.position) {
            indicator.setCurrentItem(mLastPagesLocation.getFamilyPage());
        }
        holder.instantiated = true;
    }

    /**
     * Builds one drawable per category in the order of mSuperCategoriesInOrder, so tab i maps to
     * category i. Three cases fall back to the food-and-drinks drawable: the parser has no icon
     * name for the category, the package name is null, or getIdentifier returns 0 because no
     * drawable of that name exists.
     */
    private void calculateIconsForTabs(TeltevikLockedIconHelper lockedIconHelper, Context context) {
        Drawable[] tabDrawables = new Drawable[mSuperCategoriesInOrder.length];
        int counter = 0;
        for (String category : mSuperCategoriesInOrder) {
            String iconName = lockedIconHelper.getDataParser().getSuperCategoryTabIconName(category);
            if (iconName == null) {
                Log.e(true, TAG, "No icon name defined for category: " + category
                        + " Keywords version: "
                        + lockedIconHelper.getDataParser().getKeywordsVersion());
                tabDrawables[counter] = context.getResources().getDrawable(
                        R.drawable.teltevik_ebp_food_and_drinks_button);
            } else {
                String packageName = context.getPackageName();
                if (packageName == null) {
                    Log.e(true, TAG, "package Name is null");
                    tabDrawables[counter] = context.getResources().getDrawable(
                            R.drawable.teltevik_ebp_food_and_drinks_button);
                } else {
                    int iconId = context.getResources().getIdentifier(iconName, "drawable",
                            packageName);
                    if (iconId == 0) {
                        Log.e(true, TAG, "Could not find resource with name: " + iconName
                                + " for tab icon of category: " + category);
                        tabDrawables[counter] = context.getResources().getDrawable(
                                R.drawable.teltevik_ebp_food_and_drinks_button);
                    } else {
                        tabDrawables[counter] = context.getResources().getDrawable(iconId);
                    }
                }
            }
            ++counter;
        }
        // Assigned only after every slot is filled, replacing the shared array for all instances.
        ICONS_FOR_TABS = tabDrawables;
    }
}
