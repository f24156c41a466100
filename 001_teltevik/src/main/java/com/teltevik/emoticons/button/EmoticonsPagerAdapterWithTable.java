/*
 * Splits a flat array of emoticon paths into pages of a fixed-size table and gives a ViewPager one
 * inflated table per page. The constructor reads the row and cell counts from the table layout
 * into static fields. getCount divides the icon count by their product. instantiateItem copies one
 * page's slice, pads it with nulls and passes each cell to setupCell, which binds the drawable and
 * lock state through the locked-icon helper and sends clicks back to it with a click context.
 * destroyItem and isViewFromObject rely on the table view itself being the page key.
 */
package com.teltevik.emoticons.button;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.data.TeltevikDrawablesCache;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.ITeltevikDataParser;

import java.util.ArrayList;

public class EmoticonsPagerAdapterWithTable extends PagerAdapter {
    private static final String TAG = "EmoticonsPagerAdapterWithTable";
    /**
     * Shared by all instances; zero means no layout has been read yet, and the constructor uses
     * that as its trigger.
     */
    private static int NO_OF_ROWS = 0;
    private static int NO_OF_CELLS_IN_ROW = 0;
    /**
     * This is zero at class load because both factors start at zero; the constructor recomputes it
     * once the real counts are known.
     */
    private static int NO_OF_EMOTICONS_PER_PAGE = NO_OF_ROWS * NO_OF_CELLS_IN_ROW;

    private String[] mEmoticons;
    private TeltevikLockedIconHelper mLockedIconHelper;
    private String mFamilyName;
    private String mTabName;
    private boolean mIsRecentsTab;
    private int mNumberOfGeniousIcons;

    public EmoticonsPagerAdapterWithTable(String[] emoticons, TeltevikLockedIconHelper lockedIconHelper, String familyName, String tabName, boolean isRecentsTab,
                                          int numberOfGeniousIcons) {
        mEmoticons = emoticons;
        mLockedIconHelper = lockedIconHelper;
        mFamilyName = familyName;
        mTabName = tabName;
        mIsRecentsTab = isRecentsTab;
        mNumberOfGeniousIcons = numberOfGeniousIcons;

        // The table dimensions are read once from the layout
        if (NO_OF_ROWS == 0) {
            // The counts are static and filled only while NO_OF_ROWS is zero, so the layout the
            // first adapter inflates (small or normal icons) sets the dimensions for every later
            // adapter. Rows are the table's children, and cells are counted in the first row only,
            // so every row is taken to have that many cells.
            LayoutInflater inflater = (LayoutInflater) lockedIconHelper.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TableLayout table = (TableLayout) inflater.inflate(TeltevikPrivateConfig.getInstance().getUseSmallerIconsInIconsOnDemendPopup() ? R.layout.teltevik_emoticons_button_popup_emoticons_table_small_icons: R.layout.teltevik_emoticons_button_popup_emoticons_table, null);
            NO_OF_ROWS = table.getChildCount();
            NO_OF_CELLS_IN_ROW = ((TableRow) table.getChildAt(0)).getChildCount();
            NO_OF_EMOTICONS_PER_PAGE = NO_OF_ROWS * NO_OF_CELLS_IN_ROW;
        }
    }


    @Override
    public int getCount() {
        try {
            // Rounds up so a partial last page still counts. With 25 icons and 3 rows of 7 cells
            // (21 per page), 25/21 is about 1.19, which gives 2 pages. A null array yields no
            // pages.
            return mEmoticons == null ? 0 : (int) Math.ceil(((double) mEmoticons.length) / NO_OF_EMOTICONS_PER_PAGE);
        } catch (Exception ex) {
            Log.e(true, TAG, "Caught Exception in getCount", ex);
        }

        return 0;
    }

    @Override
    public Object instantiateItem(View collection, int pageNumber) {
        try {

            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TableLayout table = (TableLayout) inflater.inflate(TeltevikPrivateConfig.getInstance().getUseSmallerIconsInIconsOnDemendPopup() ? R.layout.teltevik_emoticons_button_popup_emoticons_table_small_icons: R.layout.teltevik_emoticons_button_popup_emoticons_table, null);

            // Continuing the 21-per-page example, page 1 starts at index 21 and, with 25 icons,
            // copies indices 21 to 24, stopping at the array end.
            int initalPosition = pageNumber * NO_OF_EMOTICONS_PER_PAGE;
            ArrayList<String> emoticonsInAPage = new ArrayList<String>();
            if (mEmoticons != null) {
                for (int i = initalPosition; i < initalPosition + NO_OF_EMOTICONS_PER_PAGE && i < mEmoticons.length; i++) {
                    emoticonsInAPage.add(mEmoticons[i]);
                }
            }
            // Adding null emoticons to fill the table of this page if it is necessary
            for (int i = emoticonsInAPage.size(); i < NO_OF_EMOTICONS_PER_PAGE; i++) {
                // Padding gives the list exactly NO_OF_EMOTICONS_PER_PAGE entries, so the cell
                // loop below can index every position; in the example, 17 nulls follow the 4
                // icons.
                emoticonsInAPage.add(null);
            }

            for (int i = 0; i < NO_OF_ROWS; i++) {
                TableRow row = (TableRow) table.getChildAt(i);

                for (int j = 0; j < NO_OF_CELLS_IN_ROW; j++) {
                    // Row-major index into the page list: row 1, column 3 of a 7-wide table is
                    // position 10. The page's first entry is passed along so empty cells can
                    // borrow its drawable.
                    final int pos = i * NO_OF_CELLS_IN_ROW + j;
                    setupCell(emoticonsInAPage.get(pos), row.getChildAt(j), pageNumber, pos, emoticonsInAPage.get(0));
                }
            }

            ((ViewPager) collection).addView(table);

            // The table itself is the page key returned to the pager, which is why
            // isViewFromObject compares by identity and destroyItem removes the key as a view.
            return table;
        } catch (Exception ex) {
            Log.e(true, TAG, "Caught Exception in instatiateItem", ex);
        }

        return null;
    }

    private void setupCell(String path, View cell, final int pageNumber, final int position, final String pathOfFirstIconInTable) {
        final ImageView lock = (ImageView) cell.findViewById(R.id.teltevik_ebp_emoticons_item_locked_icon);
        final ImageView image = (ImageView) cell.findViewById(R.id.teltevik_ebp_emoticons_item_emoticon);
        final ITeltevikDataParser parser = mLockedIconHelper.getDataParser();
        if (path == null) {
            // Empty cell: keeps the size of a real icon but stays invisible
            lock.setVisibility(View.GONE);
            // Borrowing the page's first icon gives the invisible cell the same intrinsic size as
            // its neighbours, which keeps column widths equal on a partly filled last page.
            String firstPath = pathOfFirstIconInTable;
            Drawable d = getImage(firstPath);
            if (d == null) {
                Log.e(true, TAG, "Icon does not exist even though it is in the map. Icon name: " + firstPath + ". keywords version: " + parser.getKeywordsVersion());
            }
            image.setImageDrawable(d);
            image.setVisibility(View.INVISIBLE);
        } else {
            Drawable d = getImage(path);
            if (d == null) {
                Log.e(true, TAG, "Icon does not exist even though it is in the map. Icon name: " + path + ". keywords version: " + parser.getKeywordsVersion());
            }
            image.setImageDrawable(d);
            final String pathFinal = path;
            IconData iconData = parser.getIconPathsToIconData().get(path);
            if (iconData == null) {
                Log.e(true, TAG, "Icon data not exist even though it is in the map. Icon name: " + path + ". keywords version: " + parser.getKeywordsVersion());
            }
            mLockedIconHelper.setIconAndLockVisibility(image, lock, iconData);

            cell.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // The data is looked up again at click time instead of reusing iconData,
                        // so the click acts on whatever the parser maps the path to at that
                        // moment.
                        IconData icon = parser.getIconPathsToIconData().get(pathFinal);
                        if (icon != null) {
                            // Absolute index across pages: page 1, position 2 with 21 per page
                            // gives 23, which is flagged as a leading recents icon only when
                            // mNumberOfGeniousIcons is above 23.
                            int positionNumber = pageNumber * NO_OF_EMOTICONS_PER_PAGE + position;
                            boolean isGeniousIcon = false;
                            if (mIsRecentsTab && positionNumber < mNumberOfGeniousIcons) {
                                isGeniousIcon = true;
                            }
                            mLockedIconHelper.onIconClicked(image, lock, icon, new EmoticonsButtonIconClickContext(icon, mIsRecentsTab, isGeniousIcon, mTabName, mFamilyName, pageNumber));
                        } else {
                            Log.e(true, TAG, "Icon path is not in map: " + pathFinal);
                            return;
                        }
                        Log.i(TAG, "Clicked on table item in position: " + position);
                    } catch (Exception ex) {
                        Log.e(true, TAG, "Caught excedption in onItemClick. Pos is: " + position, ex);
                    }
                }
            });
        }
    }

    private Drawable getImage(String path) {
        return TeltevikDrawablesCache.getDrawable(path, TeltevikDrawablesCache.USE_INTRINSIC_SIZE, TeltevikDrawablesCache.USE_INTRINSIC_SIZE, true, "emoticons_grid");
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        try {
            ((ViewPager) collection).removeView((View) view);
        } catch (Exception ex) {
            Log.e(true, TAG, "Caught Exception in destroyItem", ex);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        if (view == object) {
            return true;
        }
        return false;
    }
}
