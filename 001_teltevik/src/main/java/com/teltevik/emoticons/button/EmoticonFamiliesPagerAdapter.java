package com.teltevik.emoticons.button;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.Locale;

/**
 * Vertical pager with one page per icon family in a tab. Each page holds a horizontal pager of
 * icon tables.
 */
public class EmoticonFamiliesPagerAdapter extends PagerAdapter {

	private static final String TAG = "EmoticonFamiliesPagerAdapter";
	
	private HashMap<String, String[]> mFamiliesToIcons;
	private String[] mIconFamilies;
	private TeltevikEmoticonsButtonMaker.LastPagesLocation mLastPagesLocation;
	private String mTabName;
	private int mTabNumber;
	
	private int mNumberOfGeniousIcons;
	
	private TeltevikLockedIconHelper mLockedIconHelper;
	private boolean mIsRecentsTab;
		
	public EmoticonFamiliesPagerAdapter(HashMap<String, String[]> familiesToIcons, String tabName, int tabNumber, TeltevikLockedIconHelper lockedIconHelper, boolean isRecentsTab, int numberOfGeniousIcons, TeltevikEmoticonsButtonMaker.LastPagesLocation lastPagesLocation) {
		try {
			mTabName = tabName;
			mTabNumber = tabNumber;
			mIsRecentsTab = isRecentsTab;
			mNumberOfGeniousIcons = numberOfGeniousIcons;
			mLockedIconHelper = lockedIconHelper;
			mLastPagesLocation = lastPagesLocation;
			
			mFamiliesToIcons = familiesToIcons;
			
			// An empty map on a normal tab leaves mIconFamilies null. On the Recent tab it gives a
			// zero-length array. Both cases produce zero pages.
			if (familiesToIcons.keySet().isEmpty() && !tabName.equalsIgnoreCase(EmoticonCategoriesPagerAdapter.RECENT)) {
				Log.e(true, TAG, "No Icon families in category: "+tabName);
				mIconFamilies = null;
			} else {
				mIconFamilies = new String[familiesToIcons.keySet().size()];
				familiesToIcons.keySet().toArray(mIconFamilies);
				// HashMap key order is arbitrary, so the parser is handed the array to put the
				// families into this tab's order.
				lockedIconHelper.getDataParser().sortFamiliesInOrder(tabName, mIconFamilies);
			}

		} catch(Exception ex) {
			Log.e(true, TAG, "Caught Exception in constructor", ex);
		}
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
    public Object instantiateItem(View collection, int position) {
    	
    	try {
			// With no families, the table adapter gets the name "EMPTY" and null emoticons.
			String iconFamily = (mIconFamilies == null) ? "EMPTY" : mIconFamilies[position]; 		
	        LayoutInflater inflater = (LayoutInflater)collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        View layout = inflater.inflate(R.layout.teltevik_emoticons_button_popup_icons_pager, null);
	        
	        ViewPager pager = (ViewPager)layout.findViewById(R.id.teltevik_ebp_icons_pager);
	        pager.setOffscreenPageLimit(1);
	        
	        String[] emoticons = null;
	        if (mIconFamilies != null) {
	        	emoticons = mFamiliesToIcons.get(iconFamily);
	        }
	        
	        // The genious count is passed through so the table adapter can tell genious icons from
	        // recent ones.
	        EmoticonsPagerAdapterWithTable adapter = new EmoticonsPagerAdapterWithTable(emoticons, mLockedIconHelper, iconFamily, mTabName, mIsRecentsTab, mNumberOfGeniousIcons);
	        pager.setAdapter(adapter);
	        
	        CirclePageIndicator indicator = (CirclePageIndicator) layout.findViewById(R.id.teltevik_ebp_icons_pager_indicator);
	        indicator.setViewPager(pager);
	        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

	            @Override
	            public void onPageScrollStateChanged(int state) {
	            }
	            
	            @Override
	            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	            }
	            
	            @Override
	            public void onPageSelected(int pageNumber) {
	            	try {
	            		mLastPagesLocation.setTableNumber(pageNumber);
	            	} catch(Exception ex) {
	            		Log.e(true, TAG, "Caught Exception in onPageSelected", ex); 
	            	}
	            }
	        };
	        indicator.setOnPageChangeListener(pageChangeListener);
	        
	        ((ViewPager)collection).addView(layout);
	        
	        // The table page is restored only when both the tab and the family match the last
	        // saved location.
	        if (mLastPagesLocation.getCategoryPage() == mTabNumber && mLastPagesLocation.getFamilyPage() == position) {
	        	indicator.setCurrentItem(mLastPagesLocation.getTableNumber());
	        }
	
	        return layout;
    	} catch(Exception ex) {
    		Log.e(true, TAG, "Caught Exception in instantiateItem", ex); 
    	}
    	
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
    		Log.e(true, TAG, "Caught Exception in removeItem", ex); 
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
    public CharSequence getPageTitle(int position) {
    	try {
    		if (mIconFamilies == null) {
    			return "EMPTY";
    		}
    		// The modulo keeps the index in range. For example, with 3 families, position 4 maps
    		// to family 1. The title is upper-cased in the default locale.
    		return mIconFamilies[position%mIconFamilies.length].toUpperCase(Locale.getDefault());
    	} catch(Exception ex) {
    		Log.e(true, TAG, "Caught Exception in getPageTitle", ex); 
    		return "EMPTY";
    	}
    }    
    
    @Override
    public int getCount() {
    	return (mIconFamilies == null) ?  0 :  mIconFamilies.length;
    }
}
