/*
 * Keeps the selected position for subclasses and reports changes to an OnItemSelectedListener. The
 * subclass calls checkSelectionChanged after layout, which posts mSelectionNotifier. That runnable
 * compares the current position with the last one reported and calls onItemSelected or
 * onNothingSelected.
 */
package com.tornenex.tracker.ecogallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of EcoGallery: an adapter-backed view group with one selected item. The selection listener
 * hears of each change of the selected position once, after the layout that shows it.
 */
public abstract class EcoGalleryAdapterView<T extends Adapter> extends ViewGroup {

    public static final int INVALID_POSITION = -1;

    public interface OnItemSelectedListener {
        void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(EcoGalleryAdapterView<?> parent);
    }

    int mSelectedPosition = INVALID_POSITION;
    /**
     * Last position reported; starting at INVALID_POSITION means an empty gallery reports nothing
     * until an item is selected.
     */
    private int mNotifiedPosition = INVALID_POSITION;
    private boolean mNotifyPending;
    private OnItemSelectedListener mOnItemSelectedListener;

    private final Runnable mSelectionNotifier = new Runnable() {
        @Override
        public void run() {
            mNotifyPending = false;
            if (mSelectedPosition == mNotifiedPosition) {
                return;
            }
            mNotifiedPosition = mSelectedPosition;
            if (mOnItemSelectedListener == null) {
                return;
            }
            if (mSelectedPosition == INVALID_POSITION) {
                mOnItemSelectedListener.onNothingSelected(EcoGalleryAdapterView.this);
            } else {
                mOnItemSelectedListener.onItemSelected(EcoGalleryAdapterView.this, getSelectedView(),
                        mSelectedPosition, getAdapter().getItemId(mSelectedPosition));
            }
        }
    };

    public EcoGalleryAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract T getAdapter();

    public abstract View getSelectedView();

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    /** Called after each layout: posts the listener call if the selection moved since the last one. */
    void checkSelectionChanged() {
        // Posting defers the call until the current layout pass is over, and the pending flag
        // keeps a single runnable queued however many layouts run first. The runnable compares the
        // positions again, so a selection that moves away and back before it runs produces no
        // call.
        if (mSelectedPosition != mNotifiedPosition && !mNotifyPending) {
            mNotifyPending = true;
            post(mSelectionNotifier);
        }
    }
}
