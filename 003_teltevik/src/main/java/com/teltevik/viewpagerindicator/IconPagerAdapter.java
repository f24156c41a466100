package com.teltevik.viewpagerindicator;

import android.graphics.drawable.Drawable;

/**
 * A pager adapter that also has an icon for each of its pages (the tabs of the pages).
 */
public interface IconPagerAdapter {
    /**
     * The icon of the page at index.
     */
    Drawable getIconDrawable(int index);

    /**
     * The number of pages, as the pager adapter counts them.
     */
    int getCount();
}
