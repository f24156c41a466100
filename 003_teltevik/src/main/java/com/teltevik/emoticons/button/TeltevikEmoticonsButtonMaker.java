package com.teltevik.emoticons.button;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import teltevik.android.support.v4.view.TeltevikDirectionalViewPager;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.Teltevik;
import com.teltevik.TeltevikEditText;
import com.teltevik.TeltevikIconConverter;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.JsonParser;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikStoreManager;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Makes a view the button of the emoticons keyboard: a click opens a popup of the icons (a tab per
 * super category, a vertical pager of its families, a pager of icon tables per family), a second
 * click closes it. A tapped icon goes into the edit text at the cursor and into the recent icons.
 * The popup covers the placeholder when one is given, else the bottom of the content root; with
 * usePadding the content root is padded at the bottom by the popup's height while it shows.
 */
public class TeltevikEmoticonsButtonMaker {

	private static final String TAG = "TeltevikEmoticonsButtonMaker";

	/** Screen name of the keyboard in the store's analytics. */
	private static final String SCREEN_NAME = "IOD";

	/** The makers whose popup is open now. */
	private static final HashSet<TeltevikEmoticonsButtonMaker> sOpenedPopups = new HashSet<TeltevikEmoticonsButtonMaker>();

	private final LastPagesLocation mLastPagesLocation = new LastPagesLocation();
	private View mButton;
	private LinearLayout mPlaceholder;
	private ViewGroup mContentRoot;
	private TeltevikEditText mEditText;
	private Teltevik.OnTeltevikEmoticonsKeyboardListener mListener;
	private boolean mUsePadding;
	private PopupWindow mPopup;
	private int mOriginalBottomPadding;

	/**
	 * Where the user was in the popup, so it opens there again. Choosing another category starts
	 * at its first family, and another family at its first table.
	 */
	public static class LastPagesLocation {
		private int mCategoryPage = 0;
		private int mFamilyPage = 0;
		private int mTableNumber = 0;

		public int getCategoryPage() {
			return mCategoryPage;
		}

		public void setCategoryPage(int categoryPage) {
			if (categoryPage != mCategoryPage) {
				mFamilyPage = 0;
				mTableNumber = 0;
			}
			mCategoryPage = categoryPage;
		}

		public int getFamilyPage() {
			return mFamilyPage;
		}

		public void setFamilyPage(int familyPage) {
			if (familyPage != mFamilyPage) {
				mTableNumber = 0;
			}
			mFamilyPage = familyPage;
		}

		public int getTableNumber() {
			return mTableNumber;
		}

		public void setTableNumber(int tableNumber) {
			mTableNumber = tableNumber;
		}
	}

	public boolean makeButtonTeltevikEmoticonsButton(View button, LinearLayout placeholder, ViewGroup contentRoot,
			TeltevikEditText editText, Teltevik.OnTeltevikEmoticonsKeyboardListener listener, boolean usePadding) {
		mButton = button;
		mPlaceholder = placeholder;
		mContentRoot = contentRoot;
		mEditText = editText;
		mListener = listener;
		mUsePadding = usePadding;
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (mPopup != null && mPopup.isShowing()) {
						mPopup.dismiss();
					} else {
						show();
					}
				} catch (Throwable ex) {
					Log.e(true, TAG, "Caught Exception in onClick of the emoticons button", ex);
				}
			}
		});
		return true;
	}

	/**
	 * Closes every open emoticons popup. Returns true if one was open.
	 */
	public static boolean dismissAllOpenedButtonPopups() {
		boolean dismissed = false;
		for (TeltevikEmoticonsButtonMaker maker : new ArrayList<TeltevikEmoticonsButtonMaker>(sOpenedPopups)) {
			maker.mPopup.dismiss();
			dismissed = true;
		}
		return dismissed;
	}

	public static boolean isEmoticonsButtonShowing() {
		return !sOpenedPopups.isEmpty();
	}

	/**
	 * Builds the popup anew on every opening, so it shows the newest keywords data and recents.
	 */
	private void show() {
		Context context = mButton.getContext();
		View content = LayoutInflater.from(context).inflate(R.layout.teltevik_emoticons_button_popup, null);
		final TeltevikDirectionalViewPager pager = (TeltevikDirectionalViewPager) content.findViewById(R.id.teltevik_ebp_categories_pager);
		final LinearLayout tabs = (LinearLayout) content.findViewById(R.id.teltevik_ebp_tabs);

		View over = mPlaceholder != null ? mPlaceholder : mContentRoot;
		int height = mPlaceholder != null && mPlaceholder.getHeight() > 0 ? mPlaceholder.getHeight()
				: context.getResources().getDimensionPixelSize(R.dimen.teltevik_ebp_popup_height);
		mPopup = new PopupWindow(content, over.getWidth() > 0 ? over.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT, height);

		TeltevikLockedIconHelper lockedIconHelper = new TeltevikLockedIconHelper(TeltevikPhraseReplacementData.getDataParser(),
				new TeltevikLockedIconHelper.OnItemContainingLockedIconClickListener() {
					@Override
					public void onItemClick(Object iconClickContext) {
						try {
							onIconChosen((EmoticonsButtonIconClickContext) iconClickContext);
						} catch (Throwable ex) {
							Log.e(true, TAG, "Caught Exception in onItemClick", ex);
						}
					}
				}, context instanceof Activity ? (Activity) context : null, (Button) content.findViewById(R.id.teltevik_ebp_credits_balance),
				mPopup, mButton, true, context, SCREEN_NAME);

		final EmoticonCategoriesPagerAdapter adapter = new EmoticonCategoriesPagerAdapter(lockedIconHelper, mLastPagesLocation, context, null);
		for (int i = 0; i < adapter.getCount(); i++) {
			final int page = i;
			ImageView tab = new ImageView(context);
			tab.setImageDrawable(adapter.getIconDrawable(i));
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(page);
				}
			});
			tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		pager.setAdapter(adapter);
		pager.setCurrentItem(mLastPagesLocation.getCategoryPage());
		onCategoryShown(adapter, tabs, pager.getCurrentItem());
		pager.setOnPageChangeListener(new TeltevikDirectionalViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				try {
					mLastPagesLocation.setCategoryPage(page);
					onCategoryShown(adapter, tabs, page);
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

		mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				sOpenedPopups.remove(TeltevikEmoticonsButtonMaker.this);
				if (mUsePadding) {
					mContentRoot.setPadding(mContentRoot.getPaddingLeft(), mContentRoot.getPaddingTop(),
							mContentRoot.getPaddingRight(), mOriginalBottomPadding);
				}
				if (mListener != null) {
					mListener.onHide();
				}
			}
		});

		if (mPlaceholder != null) {
			int[] location = new int[2];
			mPlaceholder.getLocationInWindow(location);
			mPopup.showAtLocation(mPlaceholder, Gravity.TOP | Gravity.LEFT, location[0], location[1]);
		} else {
			mPopup.showAtLocation(mContentRoot, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
		}
		sOpenedPopups.add(this);
		if (mUsePadding) {
			mOriginalBottomPadding = mContentRoot.getPaddingBottom();
			mContentRoot.setPadding(mContentRoot.getPaddingLeft(), mContentRoot.getPaddingTop(),
					mContentRoot.getPaddingRight(), mOriginalBottomPadding + height);
		}
		if (mListener != null) {
			mListener.onShow();
		}
	}

	private void onCategoryShown(EmoticonCategoriesPagerAdapter adapter, LinearLayout tabs, int page) {
		for (int i = 0; i < tabs.getChildCount(); i++) {
			tabs.getChildAt(i).setSelected(i == page);
			tabs.getChildAt(i).setBackgroundResource(i == page ? R.color.teltevik_ebp_selected_tab : 0);
		}
		AnalyticsReporter.reportIconsOnDemandScreenView(adapter.getCategoryName(page), page, null,
				mLastPagesLocation.getFamilyPage(), mLastPagesLocation.getTableNumber());
	}

	/**
	 * The icon takes the place of the selection (or goes in at the cursor) as its primary phrase
	 * covered by the icon, the cursor moves after it, and it becomes the newest recent icon.
	 */
	private void onIconChosen(EmoticonsButtonIconClickContext clickContext) {
		IconData icon = clickContext.icon;
		JsonParser parser = TeltevikPhraseReplacementData.getDataParser();
		Editable text = mEditText.getText();
		int start = Math.min(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
		int end = Math.max(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
		if (start < 0) {
			start = end = text.length();
		}
		String phraseText = icon.primaryPhrase.getPartToReplace();

		// The watcher is off while the icon goes in, so the insertion is not taken for typing.
		mEditText.removeTheTeltevikTextWatcher();
		int added;
		try {
			text.replace(start, end, phraseText);
			added = phraseText.length() + TeltevikIconConverter.insertTeltevikIconToText(mEditText.getContext(), text, icon, start,
					icon.primaryPhrase, mEditText, null, mEditText.getTextContainer(), parser, true, false, false, false, false);
		} finally {
			mEditText.addTheTeltevikTextWatcher();
		}
		mEditText.setSelection(start + added);

		TeltevikRecentIconsManager.addRecentIcon(String.valueOf(icon.id));
		AnalyticsReporter.reportPhrasesEvent(AnalyticsReporter.PhrasesEventAction.selected, mEditText.getMessageId(),
				icon.primaryPhrase, new IconData[] { icon }, TeltevikStoreManager.isIconUnlocked(icon), null, true, false,
				clickContext.isGeniousIcon, clickContext.tabName, clickContext.tabNumber, clickContext.familyName,
				clickContext.familyNumber, clickContext.pageNumber, clickContext.positionInPage, clickContext.iconsPerPage,
				clickContext.row, clickContext.column, clickContext.rows, clickContext.cellsPerRow, 0, null, null);
	}
}
