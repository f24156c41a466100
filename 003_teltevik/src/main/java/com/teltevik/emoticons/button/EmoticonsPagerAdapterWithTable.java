/*
 * Splits an emoticon array into pages and shows each page as a table of cells inflated from a
 * layout. The table's row and cell counts are measured once and kept in static fields shared by
 * every instance, and page counts, slicing and click coordinates all come from them. A page's view
 * is inflated in instantiateItem, then instantiateItemInternal fills its cells through setupCell.
 * setupCell starts network image loads whose listeners collect the loaded drawables into
 * holder.images. recycleBitmapsInPosition recycles those bitmaps and blanks the cells, and the
 * holder's instantiated and iconsCleared flags decide when a later call fills the cells again.
 */
package com.teltevik.emoticons.button;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.Utils;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.volley.toolbox.IResponseListener;
import com.teltevik.volley.toolbox.NetworkImageView;
import com.teltevik.volley.toolbox.Volley;

import java.util.ArrayList;

public class EmoticonsPagerAdapterWithTable extends EmoticonsOnDemandPagerAdapterBase
{
	private static final String TAG = "TeltevikEmoticonsPagerAdapterWithTable";
	
	/**
	 * Shared by all instances; zero means the layout has not been measured yet, which the
	 * constructor checks.
	 */
	private static int NO_OF_ROWS = 0; 
	private static int NO_OF_CELLS_IN_ROW = 0;
	/**
	 * Evaluates to 0 at class load; only the constructor's measurement gives it a usable value.
	 */
	private static int NO_OF_EMOTICONS_PER_PAGE = NO_OF_ROWS * NO_OF_CELLS_IN_ROW;

	private IconData[] mEmoticons;
	private TeltevikLockedIconHelper mLockedIconHelper;
	private String mFamilyName;
	private String mTabName;
	private int mFamilyNumber;
	private int mTabNumber;
	private boolean mIsRecentsTab;
	private int mNumberOfGeniousIcons;
	
	@SuppressLint("UseSparseArrays")
	public EmoticonsPagerAdapterWithTable(IconData[] emoticons, TeltevikLockedIconHelper lockedIconHelper, String familyName, int familyNumber, String tabName, int tabNumber, boolean isRecentsTab, int numberOfGeniousIcons, EmoticonsOnDemandPagerAdapterBase parent)
	{
		super(TAG+"-"+tabNumber+"-"+familyNumber, AdapterType.Table, tabNumber, familyNumber, parent, familyNumber);
		
		mEmoticons = emoticons;
		mLockedIconHelper = lockedIconHelper;
		mFamilyName = familyName;
		mFamilyNumber = familyNumber;
		mTabName = tabName;
		mTabNumber = tabNumber;
		mIsRecentsTab = isRecentsTab;
		mNumberOfGeniousIcons = numberOfGeniousIcons;
				
		// Measure the table layout once to find out how many rows and cells a page holds
		if (NO_OF_ROWS == 0)
		{
			LayoutInflater inflater = (LayoutInflater) lockedIconHelper.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TableLayout table = (TableLayout)inflater.inflate(TeltevikPrivateConfig.getInstance().useSmallerIconsInIconsOnDemendPopup ? R.layout.teltevik_emoticons_button_popup_emoticons_table_small_icons : R.layout.teltevik_emoticons_button_popup_emoticons_table, null);
			NO_OF_ROWS = table.getChildCount();
			// The cell count is read from the first row only, so every row is taken to hold as
			// many cells as row 0.
			NO_OF_CELLS_IN_ROW = ((TableRow)table.getChildAt(0)).getChildCount();
			NO_OF_EMOTICONS_PER_PAGE = NO_OF_ROWS * NO_OF_CELLS_IN_ROW;
		}
	}

	@Override
	public int getCount()
	{
		try
		{
			// Rounds up so a partly filled last page still counts, e.g. 20 icons at 15 per page
			// give ceil(20/15) = 2 pages; a null array gives 0.
			return mEmoticons == null ? 0 : (int)Math.ceil(((double)mEmoticons.length) / (double)NO_OF_EMOTICONS_PER_PAGE);
		}
		catch(Throwable ex)
		{
			Log.e(true, TAG, "Caught Exception in getCount", ex);
			return 0;
		}
	}
		
		
	@Override
	protected View instantiateItem(View collection)
	{
		try
		{
			LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Uses the same small-or-normal layout choice as the constructor, so the inflated
			// table matches the measured geometry; it is inflated without a parent.
			TableLayout	table = (TableLayout)inflater.inflate(TeltevikPrivateConfig.getInstance().useSmallerIconsInIconsOnDemendPopup ? R.layout.teltevik_emoticons_button_popup_emoticons_table_small_icons : R.layout.teltevik_emoticons_button_popup_emoticons_table, null);
			
			return table;
		}
		catch(Throwable ex)
		{
			Log.e(true, TAG, "Caught Exception in instatiateItem", ex);
			return null;
		}
	}
	
	@Override
	protected void onHolderCreated(InstantiatedViewHolder holder)
	{
		// On low-memory devices the cells are blanked before the base class handles the new
		// holder.
		if (TeltevikPrivateConfig.getInstance().isLowMemoryDevice())
		{
			putBlankImagesInAllCells(holder);
		}
		
		super.onHolderCreated(holder);
	}
	
	@Override
	protected void instantiateItemInternal(InstantiatedViewHolder holder)
	{
		// A filled page is not rebuilt; once its icons are cleared by recycling or blanking, the
		// cells are filled again.
		if(holder.instantiated && !holder.iconsCleared)
		{
			return;
		}
		
		TableLayout table = (TableLayout) holder.view;
				
		// Index of this page's first icon, e.g. page 2 at 15 per page starts at icon 30.
		int initialPosition = holder.position * NO_OF_EMOTICONS_PER_PAGE;
				
		ArrayList<IconData> emoticonsInAPage = new ArrayList<IconData>(); 		
		
		if (mEmoticons != null)
		{
			for(int i=initialPosition; i<(initialPosition+NO_OF_EMOTICONS_PER_PAGE) && i < mEmoticons.length; i++)
			{
				emoticonsInAPage.add(mEmoticons[i]);		
			}
		}
		
		// Pads with nulls so every cell index has an entry, e.g. page 1 of 20 icons holds icons
		// 15–19 and then 10 nulls.
		for(int i=emoticonsInAPage.size(); i < NO_OF_EMOTICONS_PER_PAGE; i++)
		{
			emoticonsInAPage.add(null);
		}

		// Starts empty; the image listeners add drawables later, as each load succeeds.
		holder.images = new ArrayList<Drawable>(); 
		for(int i=0; i<NO_OF_ROWS; i++)
		{
			TableRow row = (TableRow)table.getChildAt(i); 
			
			for(int j=0; j<NO_OF_CELLS_IN_ROW; j++)
			{
				int position = (i*NO_OF_CELLS_IN_ROW)+j;
				// The page's first entry is passed along so that empty cells can load that icon
				// while staying hidden.
				setupCell(emoticonsInAPage.get(position), row.getChildAt(j), holder, position, emoticonsInAPage.get(0));
			}
		}
		
		holder.instantiated = true;
		holder.iconsCleared = false;
	}
	
	@Override
	protected void recycleBitmapsInPosition(InstantiatedViewHolder holder)
	{
		// Only BitmapDrawables with a non-null bitmap are recycled; other entries are skipped.
		for(Drawable drawable : holder.images)
		{
			if(drawable == null)
			{
				continue;
			}
			
			if(!(drawable instanceof BitmapDrawable))
			{
				continue;
			}
			
			BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
			Bitmap bitmap = bitmapDrawable.getBitmap();
			
			if(bitmap == null)
			{
				continue;
			}
			
			bitmap.recycle();
			
			Log.v(TAG, "recycled bitmap");
		}
		
		holder.images.clear();
		// Blanking the cells sets iconsCleared, so the next instantiateItemInternal call refills
		// the page.
		putBlankImagesInAllCells(holder);
	}
	

	@Override
	protected void regenerateItem(InstantiatedViewHolder holder)
	{
		if(holder == null)
		{
			Log.e(true, TAG, "Trying to regenerate a null holder");
			return;
		}
		
		instantiateItemInternal(holder);
	}
	
	
	private void setupCell(final IconData icon, View cell, final InstantiatedViewHolder holder, final int position, IconData firstIconInTable)
	{
		final ImageView lock = (ImageView) cell.findViewById(R.id.teltevik_ebp_emoticons_item_locked_icon);
		final NetworkImageView image = (NetworkImageView) cell.findViewById(R.id.teltevik_ebp_emoticons_item_emoticon);
		
		// A null icon or an icon without a file name is treated as an empty padding cell.
		String path = icon == null ? null : icon.getFileName();
		
		if(path == null)
		{
			lock.setVisibility(View.GONE);

			String pathOfFirstIconInTable = firstIconInTable == null ? null : firstIconInTable.getFileName();
			if (pathOfFirstIconInTable == null)
			{
				// When the first entry has no path either, the cell is just hidden and a null is
				// recorded in holder.images.
				Log.e(true, TAG, "First icon in table's path is null: " + (firstIconInTable == null ? null : firstIconInTable.id));
				image.setImageDrawable(null);
				holder.images.add(null);
				image.setVisibility(View.INVISIBLE);
				return;
			}

			// Empty cell: load the first icon of the table, but keep it invisible
			image.registerResponseListener(new IResponseListener()
			{
				@Override
				public void onSuccess()
				{
					try
					{
						// Recording the drawable lets recycleBitmapsInPosition free it later, even
						// though the cell stays invisible.
						holder.images.add(image.getDrawable());
						image.setVisibility(View.INVISIBLE);
					}
					catch(Throwable t)
					{
						Log.e(true, TAG, "Exception in IResponseListener onSuccess", t);
					}
				}

				@Override
				public void onError()
				{ }
			});
			
			TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
			image.setImageUrl(config.getIconUrl(firstIconInTable), Volley.getImageLoader(), config.getMaxWidthForCache(firstIconInTable), config.getMaxHeightForCache(firstIconInTable), false);
			return;
		}
		
		// A real icon's load is handled by OnDemandResponseListener, which shows the image and
		// sets the lock once the load succeeds.
		image.registerResponseListener(new OnDemandResponseListener(holder, icon, image, lock));
		TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
		image.setImageUrl(config.getIconUrl(icon), Volley.getImageLoader(), config.getMaxWidthForCache(icon), config.getMaxHeightForCache(icon), false);
		
		// Only cells with a real icon get a click listener.
		cell.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{	
					// Index in the whole array, e.g. page 1, cell 4 at 15 per page gives icon 19;
					// on the recents tab, icons with an index below mNumberOfGeniousIcons count as
					// genious.
					int iconNumber = (NO_OF_EMOTICONS_PER_PAGE * holder.position) + position;
					boolean isGeniousIcon = mIsRecentsTab ? iconNumber < mNumberOfGeniousIcons : false;
					
					// Row and column are 1-based, e.g. cell 7 with 5 cells per row is row 2,
					// column 3; position+1 is the 1-based index within the page.
					int row = (position / NO_OF_CELLS_IN_ROW) + 1;
					int column = (position % NO_OF_CELLS_IN_ROW) + 1;
					
					mLockedIconHelper.onIconClicked(image, lock, icon, new EmoticonsButtonIconClickContext(icon, mIsRecentsTab, isGeniousIcon, 
							mTabName, mTabNumber, mFamilyName, mFamilyNumber, holder.position, position+1, NO_OF_EMOTICONS_PER_PAGE, row, column, NO_OF_ROWS, NO_OF_CELLS_IN_ROW));

					Log.i(TAG, "Clicked on table item in position: " + position);
				}
				catch(Throwable ex)
				{
					Log.e(true, TAG, "Caught excedption in onItemClick. Pos is: " + position, ex);
				}
			}
		});	
	}
	
	private void putBlankImagesInAllCells(InstantiatedViewHolder holder)
	{
		// Returns early if the cells are already blank; the flag is set once every cell has been
		// cleared.
		if (holder.iconsCleared)
		{
			return;
		}

		TableLayout table = (TableLayout) holder.view;
		
		for(int i=0; i < NO_OF_ROWS; i++)
		{
			TableRow row = (TableRow)table.getChildAt(i); 
			
			for(int j=0; j<NO_OF_CELLS_IN_ROW; j++)
			{
				View cell = row.getChildAt(j);
				
				ImageView lock = (ImageView) cell.findViewById(R.id.teltevik_ebp_emoticons_item_locked_icon);
				ImageView image = (ImageView) cell.findViewById(R.id.teltevik_ebp_emoticons_item_emoticon);
				
				lock.setVisibility(View.GONE);
				
				image.setImageDrawable(null);
			}
		}
	
		holder.iconsCleared = true;
	}

	/**
	 * Handles the load result for a cell that holds a real icon; it holds the holder, icon and
	 * views it needs once the load finishes.
	 */
	private final class OnDemandResponseListener implements IResponseListener
	{
		private final InstantiatedViewHolder holder;
		private final IconData icon;
		private NetworkImageView image;
		private final ImageView lock;

		private OnDemandResponseListener(InstantiatedViewHolder holder,
				IconData icon, NetworkImageView image, ImageView lock)
		{
			this.holder = holder;
			this.icon = icon;
			this.image = image;
			this.lock = lock;
		}

		@Override
		public void onSuccess()
		{
			try
			{
				// A page that is currently visible gets the fade-in and its lock state at once.
				if(isVisible(holder.position))
				{
					startFadeInAnimation(image);
					holder.images.add(image.getDrawable());
					mLockedIconHelper.setIconAndLockVisibility(image, lock, icon);
				}
				else
				{
					if (TeltevikPrivateConfig.getInstance().isLowMemoryDevice())
					{
						//If it becomes on the screen again, we'll refresh it anyway, so why waste animation and CPU time?
						//But if we don't clean memory it will lead to OutOfMemoryException!
						BitmapDrawable drawable = (BitmapDrawable)image.getDrawable();
						// The drawable is cast to BitmapDrawable here. It is not added to
						// holder.images, so recycleBitmapsInPosition never sees this bitmap.
						if (drawable != null)
						{
							drawable.getBitmap().recycle();
						}
						// Drops this listener's reference to the view.
						image = null;
					}
					else
					{
						// Off-screen pages on other devices still record the drawable and set the
						// lock, just without the fade-in.
						holder.images.add(image.getDrawable());
						mLockedIconHelper.setIconAndLockVisibility(image, lock, icon);
					}
				}
			}
			catch(Throwable t)
			{
				Log.e(true, TAG, "Exception in OnDemandResponseListener onSuccess", t);
			}
		}

		@SuppressLint("NewApi")
		private void startFadeInAnimation(NetworkImageView image)
		{
			// Alpha is reset to fully opaque before animating: the float form from Honeycomb on,
			// the 0–255 int form before it.
			if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.HONEYCOMB))
			{
				image.setAlpha(1f);
			}
			else
			{
				image.setAlpha(255);
			}
			
			
			// Fades from transparent to opaque over 1.2 seconds, starting slowly and speeding up.
			AlphaAnimation fadeInAnimation = new AlphaAnimation(0f, 1f);
			fadeInAnimation.setDuration(1200);
			fadeInAnimation.setStartOffset(0L);
			fadeInAnimation.setInterpolator(new AccelerateInterpolator());
			image.startAnimation(fadeInAnimation);
		}

		@Override
		public void onError()
		{
			// A failed load is only logged, and the cell keeps whatever it showed before.
			Log.e(true, TAG, "OnDemandResponseListener onError called");
		}
	}
}
