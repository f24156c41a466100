package com.teltevik.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.billing.TeltevikCreditsStoreActivity;

import java.util.UUID;

/**
 * Shows which icons of a popup (suggestions or emoticons keyboard) are locked, and handles a tap
 * on one: an unlocked icon goes straight to the listener; a locked one is unlocked for its price
 * in credits and then goes to the listener, or, when the credits lack, the credits store opens.
 * The popup's credits balance button shows the balance and opens the store.
 */
public class TeltevikLockedIconHelper {
	private static final String TAG = "TeltevikLockedIconHelper";

	private JsonParser mDataParser;
	private OnItemContainingLockedIconClickListener mListener;
	private Activity mActivity;
	private Button mCreditsBalance;
	private PopupWindow mPopup;
	private Context mContext;
	private String mScreenName;

	/**
	 * @param activity the activity that starts the store, or null to start it from context
	 * @param creditsBalance the popup's balance button, or null when it has none
	 * @param popup the popup that holds the icons; it is closed when the store opens
	 */
	public TeltevikLockedIconHelper(JsonParser dataParser, OnItemContainingLockedIconClickListener listener, Activity activity, Button creditsBalance,
			PopupWindow popup, View anchor, boolean showCreditsIfStoreIsEnabled, Context context, String screenName) {
		mDataParser = dataParser;
		mListener = listener;
		mActivity = activity;
		mCreditsBalance = creditsBalance;
		mPopup = popup;
		mContext = context;
		mScreenName = screenName;

		if (mCreditsBalance != null) {
			if (showCreditsIfStoreIsEnabled && TeltevikStoreManager.isStoreEnabled()) {
				mCreditsBalance.setVisibility(View.VISIBLE);
				updateCreditsBalance();
				mCreditsBalance.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							openStore(null);
						} catch (Throwable ex) {
							Log.e(true, TAG, "Caught Exception in onClick of the credits balance", ex);
						}
					}
				});
			} else {
				mCreditsBalance.setVisibility(View.GONE);
			}
		}
	}

	public JsonParser getDataParser() {
		return mDataParser;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * A locked icon is dimmed to lockedIconAlpha under a visible lock; any other icon is opaque
	 * with no lock.
	 */
	@SuppressLint("NewApi")
	public void setIconAndLockVisibility(ImageView icon, ImageView lock, IconData iconData) {
		boolean locked = TeltevikStoreManager.isIconLocked(iconData);
		float alpha = locked ? TeltevikPrivateConfig.getInstance().lockedIconAlpha : 1f;
		lock.setVisibility(locked ? View.VISIBLE : View.GONE);
		if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
			icon.setAlpha(alpha);
		} else {
			icon.setAlpha((int) (alpha * 255));
		}
	}

	public void onIconClicked(ImageView icon, ImageView lock, IconData iconData, Object clickContext) {
		if (TeltevikStoreManager.isIconLocked(iconData)) {
			if (!TeltevikStoreManager.canUserBuyIcon(iconData)) {
				Log.i(TAG, "Not enough credits to unlock icon " + iconData.id + ", so opening the store");
				openStore(iconData);
				return;
			}
			TeltevikStoreManager.unlockIconAndDecreaseCredits(mScreenName, iconData);
			setIconAndLockVisibility(icon, lock, iconData);
			updateCreditsBalance();
		}
		mListener.onItemClick(clickContext);
	}

	private void updateCreditsBalance() {
		if (mCreditsBalance != null) {
			mCreditsBalance.setText(Integer.toString(TeltevikStoreManager.getUserCreditsLeft()));
		}
	}

	/**
	 * Opens the credits store, following a try to unlock the icon, or following a click on the
	 * balance when the icon is null.
	 */
	private void openStore(IconData iconTryingToUnlock) {
		String iconId = iconTryingToUnlock == null ? null : Integer.toString(iconTryingToUnlock.id);
		String storeSessionId = UUID.randomUUID().toString();
		Context starter = mActivity != null ? mActivity : mContext;

		Intent intent = new Intent(starter, TeltevikCreditsStoreActivity.class);
		intent.putExtra(TeltevikCreditsStoreActivity.KEY_GENERATE_BY_TRYIMG_TO_UNLOCK_ICON, iconTryingToUnlock != null);
		intent.putExtra(TeltevikCreditsStoreActivity.KEY_ICON_TRYING_TO_UNLOCK, iconId);
		intent.putExtra(TeltevikCreditsStoreActivity.KEY_SOURCE_SCREEN, mScreenName);
		intent.putExtra(TeltevikCreditsStoreActivity.KEY_ID, storeSessionId);
		if (!(starter instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		int creditsLeft = TeltevikStoreManager.getUserCreditsLeft();
		AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.launchingStore, storeSessionId, creditsLeft, creditsLeft, 0,
				iconTryingToUnlock != null, iconId, mScreenName, null, null, null);

		if (mPopup != null) {
			mPopup.dismiss();
		}
		starter.startActivity(intent);
	}

	public interface OnItemContainingLockedIconClickListener {
		void onItemClick(Object iconClickContext);
	}
}
