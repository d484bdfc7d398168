/*
 * Immutable pair of a caller-chosen id and the title shown for it. PopupMenuView hands the whole
 * item back when its row is chosen.
 */
package com.tornenex.tracker.widget.popupmenu;

/**
 * One row of a PopupMenuView: the id the caller gave it and the text it shows.
 */
public class PopupMenuItem {

	private final int mItemId;
	private final String mTitle;

	public PopupMenuItem(int itemId, String title) {
		mItemId = itemId;
		mTitle = title;
	}

	public int getItemId() {
		return mItemId;
	}

	public String getTitle() {
		return mTitle;
	}
}
