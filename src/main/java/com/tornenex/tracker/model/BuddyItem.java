/*
 * Plain holder whose public fields the avatar adapter reads directly; the constructor only picks
 * the bitmap source and copies the rest.
 */
package com.tornenex.tracker.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * One entry of the map screen's avatar strip (adapter.BuddyAdapter): a watch of the active
 * account, or the "add a watch" button. mIndex is the watch's buddy index, not its position.
 */
public class BuddyItem {
	public Bitmap mBitmap;
	public boolean mIsSelected;
	public boolean mIsAddButton;
	public ImageView.ScaleType mScaleType;
	public int mIndex;
	public String mNickName;
	public boolean mIsAdmin;

	/**
	 * With needLoadImage the bitmap is decoded from resourceId and bitmap is ignored.
	 */
	public BuddyItem(Context context, boolean isSelected, boolean isAddButton,
			boolean needLoadImage, int resourceId, Bitmap bitmap,
			ImageView.ScaleType scaleType, int index, String imei,
			String nickName, boolean isAdmin) {
		if (needLoadImage) {
			// If the resource cannot be decoded, mBitmap is left null.
			mBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
		} else {
			// The caller's bitmap is kept by reference, so recycling it elsewhere affects this
			// item too.
			mBitmap = bitmap;
		}
		mIsSelected = isSelected;
		mIsAddButton = isAddButton;
		mScaleType = scaleType;
		mIndex = index;
		mNickName = nickName;
		mIsAdmin = isAdmin;
	}
}
