/*
 * Keeps a most-recently-used list of icon ids in a static Stack and mirrors it into
 * SharedPreferences as a single string joined by ";;". forceInit must run before addRecentIcon or
 * isEmpty, because both read the static state directly; getRecentIcons alone tolerates a null
 * stack.
 */
package com.teltevik.emoticons.button;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Stack;

public class TeltevikRecentIconsManager {

	static private final String TAG = "TeltevikRecentIconsManager";
	
	static private final String KEY_RECENT_ICONS = "com.teltevik.RECENT_ICONS";
	static private final String IDS_DIVIDER = ";;";
	
	static private Context sContext = null;
	/**
	 * The bottom (index 0) holds the oldest id and the top holds the newest.
	 */
	static private Stack<String> sRecentIcons = null;
	
	static public void forceInit(Context context) {
		if (sContext != null) {
			Log.w(true, TAG, "Calling init of TeltevikRecentIconsManager more than once");
		}
		sContext = context;
		populateRecentIds();
	}
	
	static public void addRecentIcon(String iconId) {
		
		// Removing first moves an id that is already present to the top, so it is never listed
		// twice.
		sRecentIcons.remove(iconId);
		sRecentIcons.push(iconId);
		
		// Trims from the bottom, so the oldest ids go first. Example with a limit of 3: [b,c,a]
		// plus d becomes [b,c,a,d], then [c,a,d].
		while (sRecentIcons.size() > TeltevikPrivateConfig.getInstance().getMaxIconsInRecentsTab()) {
			sRecentIcons.remove(0);
		}
		
		SharedPreferences prefs = sContext.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		SharedPreferences.Editor edit = prefs.edit();
		LinkedHashSet<String> set = new LinkedHashSet<String>();
		for (int i=0;i<sRecentIcons.size();i++) {
			set.add(sRecentIcons.get(i));
		}
		// The stack always holds at least the id just pushed, so this write is reached on every
		// call that stays within a positive limit.
		if (set.size() > 0) {
			String recentIdsString = convertSetToIdsString(set);
			edit.putString(KEY_RECENT_ICONS, recentIdsString);
			edit.commit();	
		}	
	}
	
	static boolean isEmpty() {
		return sRecentIcons.isEmpty();
	}
	
	static String[] getRecentIcons() {
		String[] result = new String[sRecentIcons==null ? 0 : sRecentIcons.size()];
		if (result.length > 0) {
			int lastIndex = result.length-1;
			// Walks the stack from top to bottom, so the result lists the newest id first.
			for (int i=lastIndex;i>-1;i--) {
				result[lastIndex-i] = sRecentIcons.get(i);
			}
			return result;
		} else {
			return result;
		}
	}
	
	static private void populateRecentIds() {
		SharedPreferences prefs = sContext.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		if (!prefs.contains(KEY_RECENT_ICONS)) {
			Log.i(TAG, "Shared perfs do not contain a value for recent icons, so this tab will be empty");
		}
		
		sRecentIcons = new Stack<String>();
		
		// A missing key yields "", which leaves the stack empty.
		String resultString = prefs.getString(KEY_RECENT_ICONS, "");
		if (resultString.length() == 0) {
			return;
		}
		
		LinkedHashSet<String> result = convertIdsStringToSet(resultString);
		
		sRecentIcons.addAll(result);
	}
	
	static private LinkedHashSet<String> convertIdsStringToSet(String idsString) {
		String[] ids = idsString.split(IDS_DIVIDER);
		LinkedHashSet<String> result = new LinkedHashSet<String>();
		if (ids != null && ids.length>0) {
			result.addAll(Arrays.asList(ids));
		} else {
			Log.w(false, TAG, "No ids to extract from ids string:"+idsString);
		}
		return result;
	}
	
	static private String convertSetToIdsString(LinkedHashSet<String> ids) {
		StringBuilder sb = new StringBuilder("");
		if (ids != null && !ids.isEmpty()) {
			for (String id : ids) {
				sb.append(id);
				sb.append(IDS_DIVIDER);
			}
			// Deletes the trailing divider, so {x,y} becomes "x;;y".
			sb.delete(sb.length()-IDS_DIVIDER.length(), sb.length());
		} else {
			Log.w(false, TAG, "No ids to convert to string:"+ids);
		}
		return sb.toString();
	}
}
