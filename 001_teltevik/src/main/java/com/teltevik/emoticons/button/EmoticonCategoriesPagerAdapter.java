/*
 * Supplies the outer, horizontal level of the emoticon popup, with one page per super-category.
 * Each page inflates its own vertical family pager backed by an EmoticonFamiliesPagerAdapter. For
 * the "Recent" category, that inner pager is fed the genius icons merged with the recent icons
 * instead of the parser's families. Tab icons are resolved once per construction into a static
 * array that getIconDrawable reads. A shared LastPagesLocation records the family page the user
 * selects and restores it when the matching category page is rebuilt.
 */
package com.teltevik.emoticons.button;

import android.content.Context;
import android.graphics.drawable.Drawable;
import teltevik.android.support.v4.view.TeltevikDirectionalViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.viewpagerindicator.CirclePageIndicator;
import com.teltevik.viewpagerindicator.IconPagerAdapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class EmoticonCategoriesPagerAdapter extends PagerAdapter implements IconPagerAdapter {

	private static final String TAG = "EmoticonCategoriesPagerAdapter";
	
	private TeltevikLockedIconHelper mLockedIconHelper;
	private TeltevikEmoticonsButtonMaker.LastPagesLocation mLastPagesLocation;
	private String[] mSuperCategoriesInOrder;
	/**
	 * Static, so it is shared by every adapter instance. It is replaced only when a constructor
	 * finds categories and stays null until that has happened once.
	 */
	private static Drawable[] ICONS_FOR_TABS = null;
	
	private String[] mIconsForGenious = null;
	
	static final String RECENT = "Recent";
	
	public EmoticonCategoriesPagerAdapter(TeltevikLockedIconHelper lockedIconHelper,TeltevikEmoticonsButtonMaker.LastPagesLocation lastPagesLocation, Context context, String[] iconsForGenious) {
		try{
			mLockedIconHelper = lockedIconHelper;
			mLastPagesLocation = lastPagesLocation;
			
			// Normalized to an empty array so that later code can read length and call
			// Arrays.asList without null checks.
			mIconsForGenious = (iconsForGenious==null) ? new String[0] :  iconsForGenious;
			
			mSuperCategoriesInOrder = mLockedIconHelper.getDataParser().getIconSuperCategoriesInOrder();
			if (mSuperCategoriesInOrder == null || mSuperCategoriesInOrder.length == 0) {
				Log.e(true, TAG, "No Icon categories in parser");
			} else {
				calculateIconsForTabs(lockedIconHelper, context);
			}
		} catch(Exception ex) {
			Log.e(true, TAG, "Caught Exception in constructor", ex);
		}
	}
	
	/**
	 * Fills one drawable per category in the same order as mSuperCategoriesInOrder, so tab index i
	 * matches category i. Any missing icon name, package name or resource falls back to the
	 * food-and-drinks button drawable, which keeps the array free of holes.
	 */
	private void calculateIconsForTabs(TeltevikLockedIconHelper lockedIconHelper, Context context) {
		Drawable[] tabDrawables = new Drawable[mSuperCategoriesInOrder.length];
		int counter = 0;
		for (String category : mSuperCategoriesInOrder) {
			String iconName = lockedIconHelper.getDataParser().getSuperCategoryTabIconName(category);
			if (iconName == null) {
				Log.e(true, TAG, "No icon name defined for category: "+category+" Keywords version: "+lockedIconHelper.getDataParser().getKeywordsVersion());
				tabDrawables[counter] = context.getResources().getDrawable(R.drawable.teltevik_ebp_food_and_drinks_button);
			
			} else {
				String packageName = context.getPackageName();
				if (packageName == null) {
					Log.e(true, TAG, "package Name is null");
					tabDrawables[counter] = context.getResources().getDrawable(R.drawable.teltevik_ebp_food_and_drinks_button);
				} else {
					
					// getIdentifier returns 0 when no drawable with that name exists in the
					// package, which selects the fallback below.
					int iconId = context.getResources().getIdentifier(iconName, "drawable", packageName);
					if (iconId == 0) {
						Log.e(true, TAG, "Could not find resource with name: "+iconName+" for tab icon of category: "+category);
						tabDrawables[counter] = context.getResources().getDrawable(R.drawable.teltevik_ebp_food_and_drinks_button);
					} else {
						tabDrawables[counter] = context.getResources().getDrawable(iconId);
					}
				}
			}
			counter++;
		}
		
		ICONS_FOR_TABS = tabDrawables;
	}
	
    /**
     * Create the page for the given position. The adapter is responsible for adding the view to the
     * container given here, although it only must ensure this is done by the time it returns from
     * {@link #finishUpdate(ViewGroup)}.
     *
     * @param collection The containing View in which the page will be shown.
     * @param position The page position to be instantiated.
     * @return Returns an Object representing the new page. This does not need to be a View, but can
     * be some other container of the page.
     */
    @Override
    public Object instantiateItem(View collection, int position) {
    	try {
	        LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        View layout = inflater.inflate(R.layout.teltevik_emoticons_button_popup_icon_families_pager, null);
	        
	        String category = getCategoryName(position);
	        // The category name stored as the tag is what getItemPosition later reads to recognise
	        // the recents page.
	        layout.setTag(category);
	        
	        TeltevikDirectionalViewPager pager = (TeltevikDirectionalViewPager)layout.findViewById(R.id.teltevik_ebp_icon_families_pager);
	        pager.setOffscreenPageLimit(1);
	        
	        boolean isRecentsCategory = category.equalsIgnoreCase(RECENT);
	        
	        HashMap<String, String[]> recentIcons = new HashMap<String, String[]>();
	        // The merge runs only when there is something to show. Otherwise the map stays empty,
	        // and the families adapter turns an empty map for the recents tab into zero family
	        // pages.
	        if (isRecentsCategory && (!TeltevikRecentIconsManager.isEmpty() || mIconsForGenious.length>0)) {
	        	LinkedHashSet<String> geniousAndRecentIcons = new LinkedHashSet<String>();
	        	// Genius icons go in first, then recents, and the LinkedHashSet drops duplicates
	        	// while keeping that order. Example: genius [a,b] plus recents [c,b] gives
	        	// [a,b,c]. The whole list sits under a single "default" family.
	        	geniousAndRecentIcons.addAll(Arrays.asList(mIconsForGenious));
	        	geniousAndRecentIcons.addAll(Arrays.asList(TeltevikRecentIconsManager.getRecentIcons()));
	        	recentIcons.put("default", geniousAndRecentIcons.toArray(new String[geniousAndRecentIcons.size()]));
	        }
	        
	        EmoticonFamiliesPagerAdapter adapter = new EmoticonFamiliesPagerAdapter(
	        		isRecentsCategory ? recentIcons : mLockedIconHelper.getDataParser().getIconsByFamilyInSuperCategory(category),
	        		category,
	        		position,
	        		mLockedIconHelper,
	        		isRecentsCategory,
	        		mIconsForGenious.length,
	        		mLastPagesLocation);
	        
	        pager.setAdapter(adapter);
	        // 1 = vertical orientation
	        pager.setOrientation(1);
	        CirclePageIndicator indicator = (CirclePageIndicator) layout.findViewById(R.id.teltevik_ebp_icon_families_pager_indicator);
	        indicator.setViewPager(pager);
	        indicator.setOrientation(1);
	        
	        // Only page selection matters here: it records the chosen family page so that a later
	        // rebuild can restore it.
	        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

	            @Override
	            public void onPageScrollStateChanged(int state) {
	            }
	            
	            @Override
	            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	            }
	            
	            @Override
	            public void onPageSelected(int familyPage) {
	            	try { 
	            		mLastPagesLocation.setFamilyPage(familyPage);
	            	} catch(Exception ex) {
	            		Log.e(true, TAG, "Caught Exception in onPageSelected", ex);
	            	}
	            }
	        });

	        ((ViewPager)collection).addView(layout);
	        
	        // Restores the saved family page only on the category page the user was last on; other
	        // categories open at their first family.
	        if (mLastPagesLocation.getCategoryPage() == position) {
	        	indicator.setCurrentItem(mLastPagesLocation.getFamilyPage());
	        }
	
	        return layout;
    	} catch(Exception ex) {
    		Log.e(true, TAG, "Caught Exception in instantiateItem", ex);
    	}
    	
    	// Reached only after an exception was logged, so the pager receives null for this
    	// position.
    	return null;
    }

    /**
     * Remove a page for the given position. The adapter is responsible for removing the view from
     * its container, although it only must ensure this is done by the time it returns from
     * {@link #finishUpdate(ViewGroup)}.
     *
     * @param collection The containing View from which the page will be removed.
     * @param position The page position to be removed.
     * @param view The same object that was returned by
     * {@link #instantiateItem(View, int)}.
     */
    @Override
    public void destroyItem(View collection, int position, Object view) {
    	try {
	        ((ViewPager) collection).removeView((View) view);
    	} catch(Exception ex) {
    		Log.e(true, TAG, "Caught Exception in destroyItem", ex);
    	}
    }

    @Override
    public boolean  isViewFromObject(View view, Object object) {
        if (view == object) {
            return true;
        } else {
            return false;
        }
    }

    
    @Override
    public int getCount() {
    	// Stays 0 when the parser had no categories or the constructor failed before assigning the
    	// array.
    	return (mSuperCategoriesInOrder == null) ?  0 :  mSuperCategoriesInOrder.length;
    }

    
    public String getCategoryName(int position) {
    	try {
    		// An out-of-range position throws here and is answered with "EMPTY". That name is not
    		// RECENT, so instantiateItem then asks the parser for families of "EMPTY".
    		return mSuperCategoriesInOrder[position];
    	} catch(Exception ex) {
    		Log.e(true, TAG, "Caught Exception in getCategoryName", ex); 
    		return "EMPTY";
    	}
    }
    
    @Override
    public Drawable getIconDrawable(int index) {
    
    	//Protect against illegal indexes
    	if (index < 0) {
    		Log.e(true, TAG, "index < 0 - "+index);
    		index = 0;
    	}

    	if (ICONS_FOR_TABS == null) {
    		Log.e(true, TAG, "ICONS_FOR_TABS is null. index is: "+index);
    		return null;
    	}
    	
    	// Out-of-range indexes are clamped to 0 rather than rejected. For example, index 7 with 5
    	// tabs returns the first tab's icon.
    	if (index >= ICONS_FOR_TABS.length) {
    		Log.e(true, TAG, "index >= ICONS_FOR_TABS.length. Index:"+index+" . Length: "+ICONS_FOR_TABS.length);
    		index = 0; 
    	}
    	
    	return ICONS_FOR_TABS[index];
    }
    
    @Override
    public int getItemPosition(Object object) {
    	try {
    		String category = (String)((View)object).getTag();
    		boolean isRecentsCategory = category.equalsIgnoreCase(RECENT); 
    		// POSITION_NONE makes the pager destroy and rebuild the recents page on
    		// notifyDataSetChanged, so newly added recent icons appear. Other pages keep the
    		// default answer and are reused.
    		if (isRecentsCategory) {
    			return POSITION_NONE;
    		}
    		
    		return super.getItemPosition(object);
    	} catch(Exception ex) {
    		Log.e(true, TAG, "Caught Exception in constructor", ex);
    		// A missing or non-String tag ends up here and is treated like recents, so the page
    		// gets rebuilt.
    		return POSITION_NONE;
    	}
	}
}
