/*
 * Draws one circle per page of a bound ViewPager and fills the current page's circle. setViewPager
 * registers the indicator as the pager's page change listener, clearing that listener on any pager
 * bound before. Page selections update mCurrentPage and redraw, and all three pager callbacks are
 * passed on to the listener from setOnPageChangeListener. Size and drawing follow the adapter's
 * page count, so notifyDataSetChanged must be called when that count changes.
 */
package com.teltevik.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One small circle per page of the bound pager, in a row or (orientation 1) in a column; the
 * circle of the current page is filled. It listens to the pager's page changes and forwards them
 * to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicator {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    /**
     * Only HORIZONTAL lays the circles out in a row; any other value stacks them in a column.
     */
    private int mOrientation = HORIZONTAL;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Radius is 3 density-independent pixels; stroke width, spacing and measured size all
        // derive from it. At density 2 the radius is 6px and the stroke 2px.
        mRadius = 3 * context.getResources().getDisplayMetrics().density;
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(0xFF9E9E9E);
        mPaintStroke.setStrokeWidth(mRadius / 3);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(0xFF2E7BCF);
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
        requestLayout();
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Binding the same pager again does nothing, so its listener is not set twice and the
        // current page is not reset.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            // The old pager's listener is cleared so it no longer drives this indicator.
            mViewPager.setOnPageChangeListener(null);
        }
        // A pager must already have its adapter when it is bound.
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = view;
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = view.getCurrentItem();
        // The page count may have changed, which changes the measured length, so a layout is
        // requested as well as a redraw.
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        // The pager is bound first because setCurrentItem throws while no pager is bound.
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mViewPager.setCurrentItem(item);
        // The page is set here directly, so the fill moves without waiting for a page change
        // callback.
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The callback keeps the filled circle on the page the user swiped to.
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    private int getCount() {
        // With no pager or no adapter the count is zero: onMeasure then measures only the end
        // margin and onDraw draws nothing.
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Along the axis: a circle and a circle's gap per page; across it: one circle
        int along = (int) (getCount() * 4 * mRadius + 2 * mRadius);
        int across = (int) (4 * mRadius);
        boolean horizontal = mOrientation == HORIZONTAL;
        // Example: radius 6px and 3 pages give along = 3*24+12 = 84px and across = 24px. Padding
        // is added, then resolveSize fits each value to the parent's spec.
        setMeasuredDimension(
                resolveSize((horizontal ? along : across) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((horizontal ? across : along) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        boolean horizontal = mOrientation == HORIZONTAL;
        // The centre of the area inside the padding, on both axes.
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The row (or column) of circles is centred in the view
        float first = (horizontal ? centerX : centerY) - (count - 1) * 2 * mRadius;
        for (int i = 0; i < count; i++) {
            // Circles are 4 radii apart, so the first sits (count-1)*2r before the centre.
            // Example: 3 pages, r = 6 and a centre of 50 give circles at 26, 50 and 74.
            float along = first + i * 4 * mRadius;
            float x = horizontal ? along : centerX;
            float y = horizontal ? centerY : along;
            // Only the circle at index mCurrentPage is filled; the others are drawn as outlines.
            canvas.drawCircle(x, y, mRadius, i == mCurrentPage ? mPaintFill : mPaintStroke);
        }
    }
}
