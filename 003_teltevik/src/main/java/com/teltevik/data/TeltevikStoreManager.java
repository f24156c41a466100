/*
 * Keeps the user's store credits and the set of unlocked icon ids in the shared preferences file
 * "com.teltevik.SHARED_PREFERENCES". forceInit must run before most other calls, since they read
 * sContext or sUnlockedIds; it fills the old-name map and then loads the unlocked ids into memory.
 * An icon shows as locked only when the store is enabled, the icon is flagged locked and its id is
 * not in the unlocked set. Unlocking adds the id to the in-memory set, saves the whole set back,
 * then subtracts the icon's price by reading the balance and writing the new value.
 */
package com.teltevik.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class TeltevikStoreManager {
	private static final String TAG = "TeltevikStoreManager";

	private static final String KEY_STORE_CREDITS = "com.teltevik.KEY_STORE_CREDITS";
	private static final String KEY_UNLOCKED_ICONS = "com.teltevik.UNLOCKED_ICONS";
	private static final HashSet<String> EMPTY_UNLOCKED_ICONS = new HashSet<String>();
	/**
	 * Joins ids when the set is saved as one string on Android versions below Honeycomb.
	 */
	private static final String IDS_DIVIDER = ";;";
	/**
	 * In-memory copy of the saved unlocked ids, held as decimal strings of IconData.id; it is the
	 * only thing isIconUnlocked consults.
	 */
	private static HashSet<String> sUnlockedIds;

	private static Context sContext = null;

	/**
	 * Filled in forceInit and read only by populateUnlockedIds, to turn stored file names into
	 * their ids.
	 */
	private static HashMap<String, String> sOldPathsToIds = null;

	static void forceInit(Context context) {
		if (sContext != null) {
			// A repeated call is only logged; the context, map and unlocked ids are all replaced
			// anyway.
			Log.e(true, TAG, "Calling init of TeltevikStoreManager more than once");
		}

		sContext = context;
		sOldPathsToIds = new HashMap<String, String>();
		// Maps old icon file names, stored in place of ids, to their ids
		sOldPathsToIds.put("usa_eagle.png", "494");
		sOldPathsToIds.put("bye_flag.png", "145");
		sOldPathsToIds.put("time_pocketwatch.png", "612");
		sOldPathsToIds.put("shy_rambo_turtle.png", "391");
		sOldPathsToIds.put("sad_rambo_turtle.png", "365");
		sOldPathsToIds.put("in_love_rambo_turtle.png", "183");
		sOldPathsToIds.put("burned_peacok.png", "74");
		sOldPathsToIds.put("cool_peacok.png", "164");
		sOldPathsToIds.put("depressed_peacok.png", "148");
		sOldPathsToIds.put("in_love_peacok.png", "357");
		sOldPathsToIds.put("socks_chirstmas.png", "622");
		sOldPathsToIds.put("bells.png", "33");
		sOldPathsToIds.put("lollipop_chirstmas.png", "300");
		sOldPathsToIds.put("rose.png", "563");
		sOldPathsToIds.put("penguin.png", "377");
		sOldPathsToIds.put("panda.png", "328");
		sOldPathsToIds.put("beer_bottle.png", "184");
		sOldPathsToIds.put("guitar_electric.png", "204");
		sOldPathsToIds.put("guitar_classic.png", "180");

		// Must come after the map is filled, because loading translates stored names through it.
		populateUnlockedIds();
	}

	public static boolean isStoreEnabled() {
		return TeltevikPrivateConfig.getInstance().creditsStoreEnabled;
	}

	/**
	 * Does the icon appear locked?
	 * @param icon
	 * @return
	 */
	public static boolean isIconLocked(IconData icon) {
		// A null icon counts as not locked.
		if (icon == null) {
			return false;
		}

		// The store check comes first, so with the store disabled a locked icon still returns
		// false and isIconUnlocked is not consulted.
		if ((isStoreEnabled()) && (icon.isLocked) && (!isIconUnlocked(icon))) {
			return true;
		}

		return false;
	}

	/**
	 * Add the additional amount to the current amount of credits
	 * @param additionalCredits
	 */
	public static void addUserCreditsAvailable(int additionalCredits) {
		// Reads the stored balance and writes back the sum, e.g. 10 current plus 5 gives 15; a
		// negative argument lowers the balance.
		int currentAmount = getUserCreditsLeft();
		int newAmount = currentAmount + additionalCredits;
		Log.i(TAG, "Adding more credits. Current amount: " + currentAmount
				+ ". Addition: " + additionalCredits + ". New total: " + newAmount);
		writeNewValueToUserCredits(newAmount);
	}

	/**
	 * Writes into perferences file. Doesn't get old value, very dangerous
	 * function!
	 * 
	 * @param newAmount
	 */
	private static void writeNewValueToUserCredits(int newAmount) {
		// Overwrites the stored value outright, so callers must compute newAmount from
		// getUserCreditsLeft first.
		SharedPreferences prefs = sContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());

		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(KEY_STORE_CREDITS, newAmount);
		edit.commit();
	}

	/**
	 * Checks if there are enough credits available to buy this icon
	 * @param icon
	 * @return
	 */
	public static boolean canUserBuyIcon(IconData icon) {
		int currentCredits = getUserCreditsLeft();
		int iconPrice = TeltevikPrivateConfig.getInstance().getIconPriceInCredits(icon);

		// Equal amounts count as enough: 25 credits buy an icon priced 25, 20 credits do not.
		if (currentCredits >= iconPrice) {
			return true;
		}

		return false;
	}

	/**
	 * Marks this icon as unlocked and decreases the user's credits available
	 * 
	 * @param icon
	 */
	@SuppressLint("NewApi")
	public static void unlockIconAndDecreaseCredits(String screenName, IconData icon) {
		String id = Integer.toString(icon.id);
		// add returns false when the id is already present; that case is logged as an error, but
		// the set is still saved and the price is still deducted below.
		boolean wasAbsent = sUnlockedIds.add(id);
		int iconPrice = TeltevikPrivateConfig.getInstance().getIconPriceInCredits(icon);

		if (!wasAbsent) {
			// Icon id already exists in unlocked ids
			Log.e(true, TAG, "Unlocking icon id which is already unlocked:" + id);
		} else {
			Log.i(TAG, "Unlocked icon id: " + id);
			GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Store", "Unlocked Icon", id, 0L);
			// Reported before the deduction, so getUserCreditsLeft still gives the balance before
			// purchase and the second value is that balance minus the price.
			AnalyticsReporter.reportStoreEvent(AnalyticsReporter.StoreEventAction.unlockIcon, null, getUserCreditsLeft(), getUserCreditsLeft() - iconPrice, iconPrice,
					false, id, screenName, null, null, null);
		}

		SharedPreferences prefs = sContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());

		SharedPreferences.Editor edit = prefs.edit();
		// The format written here must match what populateUnlockedIds reads for the same Android
		// version.
		if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
			edit.putStringSet(KEY_UNLOCKED_ICONS, sUnlockedIds);
		} else {
			// For example, ids 12 and 40 become "12;;40;;" or "40;;12;;", as set order is not
			// fixed.
			String unlockedIdsString = convertSetToIdsString(sUnlockedIds);
			edit.putString(KEY_UNLOCKED_ICONS, unlockedIdsString);
		}
		edit.commit();

		// Runs after the unlock is committed, as a separate commit.
		decreaseUserCreditsAvailable(iconPrice);

	}

	/**
	 * Subtracts the subtraction from the current amount of credits
	 * @param subtraction
	 */
	private static void decreaseUserCreditsAvailable(int subtraction) {
		int currentAmount = getUserCreditsLeft();
		// For example, 30 credits minus a price of 25 leaves 5.
		int newAmount = currentAmount - subtraction;
		Log.i(TAG, "Decreasing credits. Current amount: " + currentAmount + ". Decrease: "
				+ subtraction);
		writeNewValueToUserCredits(newAmount);
	}

	/**
	 * Checks if this icon was unlocked already
	 * 
	 * @param icon
	 * @return
	 */
	public static boolean isIconUnlocked(IconData icon) {
		// Unlike isIconLocked, a null icon is not handled here.
		String id = Integer.toString(icon.id);
		return sUnlockedIds.contains(id);
	}

	/**
	 * Returns the amount of credits left for this user. The first time ever,
	 * the configured initial amount is also saved in the shared prefs file.
	 * 
	 * @return
	 */
	public static int getUserCreditsLeft() {
		SharedPreferences prefs = sContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());

		// Saving the configured start value on first read fixes the balance, so later changes to
		// the configured value do not alter it.
		if (!prefs.contains(KEY_STORE_CREDITS)) {
			// first time we're getting this form the preferences, so lets write
			// the initial value in there
			Log.i(
					TAG,
					"Shared perfs do not contain a value for remaining credits, setting it to the configured initial value of: "
							+ TeltevikPrivateConfig.getInstance().creditsStoreInitialCredits);
			writeNewValueToUserCredits(TeltevikPrivateConfig.getInstance().creditsStoreInitialCredits);
		}

		int result = prefs.getInt(KEY_STORE_CREDITS, TeltevikPrivateConfig.getInstance().creditsStoreInitialCredits);

		return result;
	}

	@SuppressLint("NewApi")
	private static void populateUnlockedIds() {
		SharedPreferences prefs = sContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());
		Set<String> result = null;

		// A missing key is only logged; the reads below then give an empty set.
		if (!prefs.contains(KEY_UNLOCKED_ICONS)) {
			Log.i(TAG, "Shared perfs do not contain a value for unlocked icons, so no locked icon will be unlocked");
		}

		if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
			try {
				// Throws ClassCastException when the key holds a string, as written on Android
				// versions below Honeycomb.
				result = prefs.getStringSet(KEY_UNLOCKED_ICONS, EMPTY_UNLOCKED_ICONS);
			} catch (ClassCastException ex) {
				// The value was stored as a string, so write it again
				// in the set format
				Log.i(TAG,
						"Unlocked icons key doesn't contain a set, so user probably upgraded android version. Converting to a set");
				String resultString = prefs.getString(KEY_UNLOCKED_ICONS, "");
				result = convertIdsStringToSet(resultString);

				SharedPreferences.Editor edit = prefs.edit();
				// Rewrites the value as a set so later reads take the normal path.
				edit.putStringSet(KEY_UNLOCKED_ICONS, result);
				edit.commit();
			}
		} else {
			String resultString = prefs.getString(KEY_UNLOCKED_ICONS, "");
			result = convertIdsStringToSet(resultString);
		}

		// A fresh set is built so that stored file names can be swapped for ids without touching
		// the set returned by preferences, e.g. "rose.png" becomes "563" while "77" stays as is.
		sUnlockedIds = new HashSet<String>();
		// Replace old ids
		for (String id : result) {
			String newId = sOldPathsToIds.get(id);
			if (newId == null) {
				sUnlockedIds.add(id);
			} else {
				sUnlockedIds.add(newId);
			}
		}
	}

	private static Set<String> convertIdsStringToSet(String unlockedIdsString) {
		// String.split drops trailing empty pieces, so "12;;40;;" gives 12 and 40; an empty string
		// gives one empty piece, so the set holds one empty id.
		String[] ids = unlockedIdsString.split(IDS_DIVIDER);
		HashSet<String> result = new HashSet<String>();

		if ((ids != null) && (ids.length > 0)) {
			result.addAll(Arrays.asList(ids));
		} else {
			Log.w(false, TAG, "No ids to extract from ids string:" + unlockedIdsString);
		}

		return result;
	}

	/**
	 * Each id is followed by the divider, so the result ends with ";;"; a null or empty set gives
	 * "".
	 */
	private static String convertSetToIdsString(HashSet<String> set) {
		StringBuilder result = new StringBuilder("");

		if ((set == null) || (set.isEmpty())) {
			Log.w(false, TAG, "No ids to convert to string:" + set);
		} else {
			for (String id : set) {
				result.append(id);
				result.append(IDS_DIVIDER);
			}
		}

		return result.toString();
	}
}
