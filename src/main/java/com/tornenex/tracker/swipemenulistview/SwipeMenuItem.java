/*
 * Plain holder for how one button looks. The app's SwipeMenuCreator sets the values, and
 * SwipeMenuLayout reads them when it builds the button.
 */
package com.tornenex.tracker.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a SwipeMenu: its background, width in pixels, and title (size in sp, colour).
 */
public class SwipeMenuItem {

    private Drawable mBackground;
    /**
     * Width in pixels. The menu strip wraps its buttons, so the sum of these widths is how far an
     * open row slides.
     */
    private int mWidth;
    private String mTitle;
    /**
     * Size in sp. A value of 0 or less keeps the TextView's default size.
     */
    private int mTitleSize;
    /**
     * Passed to setTextColor as is, so it must be a colour int, not a resource id.
     */
    private int mTitleColor;

    public SwipeMenuItem(Context context) {
    }

    Drawable getBackground() {
        return mBackground;
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    int getTitleSize() {
        return mTitleSize;
    }

    public void setTitleSize(int titleSize) {
        mTitleSize = titleSize;
    }

    int getTitleColor() {
        return mTitleColor;
    }

    public void setTitleColor(int titleColor) {
        mTitleColor = titleColor;
    }
}
