/*
 * Keeps icons in a SparseArray keyed by their int id; an icon with an id already present replaces
 * the earlier one.
 */
package com.teltevik.data;

import android.util.SparseArray;

import com.teltevik.IconData;

/**
 * Icons by id.
 */
class IconsHashSet {
	private SparseArray<IconData> mIcons;

	IconsHashSet(int capacity) {
		mIcons = new SparseArray<IconData>(capacity);
	}

	void put(IconData icon) {
		mIcons.put(icon.id, icon);
	}

	IconData get(int id) {
		return mIcons.get(id);
	}
}
