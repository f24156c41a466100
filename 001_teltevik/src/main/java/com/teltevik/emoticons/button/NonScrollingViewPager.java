/*
 * A ViewPager that ignores touch input: both touch methods return false, so swipes never turn
 * pages and pages change only from code, while touches still reach the child views.
 */
package com.teltevik.emoticons.button;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NonScrollingViewPager extends ViewPager {

    public NonScrollingViewPager(Context context) {
        this(context, null);
    }

    public NonScrollingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }
}
