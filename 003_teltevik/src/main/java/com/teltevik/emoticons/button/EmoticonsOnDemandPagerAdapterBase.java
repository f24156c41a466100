package com.teltevik.emoticons.button;

import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import teltevik.android.support.v4.view.TeltevikDirectionalViewPager;

import com.teltevik.Log;
import com.teltevik.data.TeltevikPrivateConfig;

import java.util.List;

/**
 * Base of the three levels of pagers of the emoticons popup (categories, the families of a
 * category, the icon tables of a family). A page is filled when it is instantiated. A page is
 * visible when it is its pager's current page and its parent's page is visible too. When the
 * current page changes, the pages of this pager and of the pagers inside it that are off screen
 * free their bitmaps on low memory devices, and the ones that came back on screen are filled again.
 */
public abstract class EmoticonsOnDemandPagerAdapterBase extends PagerAdapter {

	public enum AdapterType { Category, Family, Table }

	/**
	 * A page of the pager: its view, and the pager inside it (for categories and families).
	 */
	public static class InstantiatedViewHolder {
		public int position;
		public View view;
		public TeltevikDirectionalViewPager pager;
		public boolean instantiated = false;
		public boolean iconsCleared = false;
		public List<Drawable> images;

		InstantiatedViewHolder(int position, View view) {
			this.position = position;
			this.view = view;
		}
	}

	private final String mName;
	private final AdapterType mType;
	private final int mTabNumber;
	private final int mFamilyNumber;
	private final EmoticonsOnDemandPagerAdapterBase mParent;
	private final int mPositionInParent;
	private final SparseArray<InstantiatedViewHolder> mHolders = new SparseArray<InstantiatedViewHolder>();
	private int mCurrentPosition = -1;

	public EmoticonsOnDemandPagerAdapterBase(String name, AdapterType type, int tabNumber, int familyNumber,
			EmoticonsOnDemandPagerAdapterBase parent, int positionInParent) {
		mName = name;
		mType = type;
		mTabNumber = tabNumber;
		mFamilyNumber = familyNumber;
		mParent = parent;
		mPositionInParent = positionInParent;
	}

	/**
	 * Creates the (empty) view of a page.
	 */
	protected abstract View instantiateItem(View collection);

	/**
	 * Fills the page: sets up the pager inside it, or loads its icons.
	 */
	protected abstract void instantiateItemInternal(InstantiatedViewHolder holder);

	protected void onHolderCreated(InstantiatedViewHolder holder) {
	}

	/**
	 * Frees the bitmaps of a page that went off screen.
	 */
	protected void recycleBitmapsInPosition(InstantiatedViewHolder holder) {
	}

	/**
	 * Fills again a page whose bitmaps were freed.
	 */
	protected void regenerateItem(InstantiatedViewHolder holder) {
	}

	boolean isVisible(int position) {
		return position == mCurrentPosition && (mParent == null || mParent.isVisible(mPositionInParent));
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		View view = instantiateItem(collection);
		InstantiatedViewHolder holder = new InstantiatedViewHolder(position, view);
		onHolderCreated(holder);
		((ViewGroup) collection).addView(view);
		mHolders.put(position, holder);
		try {
			instantiateItemInternal(holder);
		} catch (Throwable ex) {
			Log.e(true, mName, "Caught Exception in instantiateItemInternal of " + mType + " page " + position
					+ " (tab " + mTabNumber + ", family " + mFamilyNumber + ")", ex);
		}
		return holder;
	}

	@Override
	public void destroyItem(View collection, int position, Object object) {
		InstantiatedViewHolder holder = (InstantiatedViewHolder) object;
		((ViewGroup) collection).removeView(holder.view);
		if (mHolders.get(position) == holder) {
			mHolders.remove(position);
		}
		if (holder.images != null && TeltevikPrivateConfig.getInstance().isLowMemoryDevice()) {
			recycleBitmapsInPosition(holder);
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((InstantiatedViewHolder) object).view == view;
	}

	@Override
	public void setPrimaryItem(View container, int position, Object object) {
		if (position != mCurrentPosition) {
			mCurrentPosition = position;
			onVisibilityChanged();
		}
	}

	/**
	 * Frees (on low memory devices) the bitmaps of the pages that are off screen, fills again the
	 * visible page if its bitmaps were freed, and does the same in the pagers inside the pages.
	 */
	void onVisibilityChanged() {
		for (int i = 0; i < mHolders.size(); i++) {
			InstantiatedViewHolder holder = mHolders.valueAt(i);
			if (isVisible(holder.position)) {
				if (holder.iconsCleared) {
					regenerateItem(holder);
				}
			} else if (holder.images != null && !holder.iconsCleared
					&& TeltevikPrivateConfig.getInstance().isLowMemoryDevice()) {
				recycleBitmapsInPosition(holder);
			}
			if (holder.pager != null && holder.pager.getAdapter() instanceof EmoticonsOnDemandPagerAdapterBase) {
				((EmoticonsOnDemandPagerAdapterBase) holder.pager.getAdapter()).onVisibilityChanged();
			}
		}
	}
}
