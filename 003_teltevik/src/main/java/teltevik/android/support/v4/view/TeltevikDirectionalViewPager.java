package teltevik.android.support.v4.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that pages either horizontally (the default) or vertically. Vertically, the pages
 * that the ViewPager lays out side by side are moved one under the other, and the touch
 * coordinates are swapped, so a vertical drag pages as a horizontal one does.
 */
public class TeltevikDirectionalViewPager extends ViewPager {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private int mOrientation = HORIZONTAL;

	public TeltevikDirectionalViewPager(Context context) {
		super(context);
	}

	public TeltevikDirectionalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
		placePages();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		placePages();
	}

	@Override
	protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		placePages();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mOrientation != VERTICAL) {
			return super.onInterceptTouchEvent(ev);
		}
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		// The pages get the event as it was
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(mOrientation == VERTICAL ? swapXY(ev) : ev);
	}

	/**
	 * Vertically, a page that is n page widths right of the scroll position is shown n page
	 * heights below the top. Horizontally, the pages stay where the ViewPager put them.
	 */
	private void placePages() {
		int width = getWidth();
		for (int i = 0; i < getChildCount(); i++) {
			View page = getChildAt(i);
			if (mOrientation == VERTICAL && width > 0) {
				float offset = page.getLeft() - getScrollX();
				page.setTranslationX(-offset);
				page.setTranslationY(offset * getHeight() / width);
			} else {
				page.setTranslationX(0);
				page.setTranslationY(0);
			}
		}
	}

	private MotionEvent swapXY(MotionEvent ev) {
		float width = getWidth();
		float height = getHeight();
		if (width > 0 && height > 0) {
			ev.setLocation(ev.getY() * width / height, ev.getX() * height / width);
		}
		return ev;
	}
}
