/*
 * Lays out adapter items horizontally from two values: mSelectedPosition and a pixel mOffset from
 * the centre. Every change to either only calls requestLayout, and layoutItems rebuilds the
 * children from the pair. Touch drives the pair: dragBy shifts mOffset and passes the selection to
 * a neighbour once the offset exceeds half a step. settle and tapAt choose a target, and
 * snapToCentre animates mOffset back to zero through a Scroller that mSnapStep polls each frame.
 * Views leaving the screen go to mRecycled and return to the adapter as convert views.
 */
package com.tornenex.tracker.ecogallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;

/**
 * Horizontal gallery that keeps its selected item in the centre. Dragging moves the items with the
 * finger; on release (or fling) the item nearest the centre becomes the selection and slides into
 * the middle. A tap on a side item selects it. Item spacing comes from android:spacing.
 */
public class EcoGallery extends EcoGalleryAdapterView<SpinnerAdapter> {

    /** How far a fling carries on, in seconds of its release velocity. */
    private static final float FLING_SECONDS = 0.2f;
    private static final int SNAP_DURATION = 250;

    private SpinnerAdapter mAdapter;
    private int mItemCount;
    private final int mSpacing;
    /** How far the selected item's centre lies right of the gallery's centre, in pixels. */
    private int mOffset;
    /** Width of the selected item plus the spacing, i.e. the distance between item centres. */
    private int mStep;
    /**
     * Adapter position of child 0; child i shows position mFirstPosition + i, which
     * getSelectedView and tapAt rely on.
     */
    private int mFirstPosition;
    /**
     * Set by the data observer so the next layout discards every old child instead of reusing it
     * for its position, since the adapter may now hold other data there.
     */
    private boolean mDataChanged;
    /**
     * recycle fills this only while the adapter reports a single view type, and obtainItem takes
     * from it only then.
     */
    private final ArrayList<View> mRecycled = new ArrayList<View>();

    private final int mTouchSlop;
    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mLastX;
    private boolean mDragging;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Keeps the selection valid for the new count. With no items it becomes
            // INVALID_POSITION; a missing or out-of-range one is clamped, so 7 with 5 items
            // becomes 4 and INVALID_POSITION becomes 0, with the offset reset.
            mItemCount = mAdapter.getCount();
            if (mItemCount == 0) {
                mSelectedPosition = INVALID_POSITION;
            } else if (mSelectedPosition == INVALID_POSITION || mSelectedPosition >= mItemCount) {
                mSelectedPosition = Math.max(0, Math.min(mItemCount - 1, mSelectedPosition));
                mOffset = 0;
            }
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    private final Runnable mSnapStep = new Runnable() {
        @Override
        public void run() {
            // Each frame copies the scroller's current x into mOffset and relayouts; the runnable
            // stops reposting once computeScrollOffset reports the scroll finished or forced to an
            // end.
            if (mScroller.computeScrollOffset()) {
                mOffset = mScroller.getCurrX();
                requestLayout();
                ViewCompat.postOnAnimation(EcoGallery.this, this);
            }
        }
    };

    public EcoGallery(Context context) {
        this(context, null);
    }

    public EcoGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EcoGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.spacing });
        mSpacing = a.getDimensionPixelOffset(0, 0);
        a.recycle();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScroller = new Scroller(context, new DecelerateInterpolator());
    }

    @Override
    public SpinnerAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(SpinnerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mItemCount = adapter != null ? adapter.getCount() : 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        // A new adapter always starts at item 0 with no offset, and any running snap is stopped so
        // it cannot move the new items.
        mSelectedPosition = mItemCount > 0 ? 0 : INVALID_POSITION;
        mOffset = 0;
        mScroller.forceFinished(true);
        removeAllViewsInLayout();
        mRecycled.clear();
        requestLayout();
    }

    public void setSelection(int position) {
        if (mItemCount == 0) {
            return;
        }
        // Clamps to the item range, so -3 selects 0 and 99 with 10 items selects 9; the item is
        // centred at once, without animation.
        mSelectedPosition = Math.max(0, Math.min(mItemCount - 1, position));
        mOffset = 0;
        mScroller.forceFinished(true);
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        int index = mSelectedPosition - mFirstPosition;
        return mSelectedPosition == INVALID_POSITION || index < 0 || index >= getChildCount()
                ? null : getChildAt(index);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Only a height that is not exact is worked out from the item; the width is always taken
        // straight from the spec.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int itemHeight = 0;
            if (mItemCount > 0) {
                // The selected item sets the height. A view made for it here is laid out for it next.
                View item = getSelectedView();
                if (item == null) {
                    item = mAdapter.getView(mSelectedPosition, null, this);
                    mRecycled.add(item);
                }
                measureItem(item, widthMeasureSpec, heightMeasureSpec);
                itemHeight = item.getMeasuredHeight();
            }
            height = resolveSize(itemHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    private void measureItem(View item, int widthMeasureSpec, int heightMeasureSpec) {
        LayoutParams lp = item.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
            item.setLayoutParams(lp);
        }
        // The gallery's padding is taken off its spec, so with an exact 300-pixel width and 20
        // pixels of padding on each side, a WRAP_CONTENT item may be up to 260 pixels wide.
        item.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width),
                getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutItems();
        checkSelectionChanged();
    }

    /**
     * Puts the selected item at the centre (moved by mOffset) and fills both sides with its
     * neighbours. Items still showing keep their views; new ones reuse views that left.
     */
    private void layoutItems() {
        // Maps each current child by its adapter position so items that stay on screen keep the
        // same view; whatever is left in the map after placing is recycled at the end.
        SparseArray<View> old = new SparseArray<View>();
        for (int i = 0; i < getChildCount(); i++) {
            old.put(mFirstPosition + i, getChildAt(i));
        }
        detachAllViewsFromParent();
        if (mDataChanged) {
            for (int i = 0; i < old.size(); i++) {
                recycle(old.valueAt(i));
            }
            old.clear();
            mDataChanged = false;
        }
        if (mSelectedPosition != INVALID_POSITION) {
            // Centre of the area inside the padding; e.g. width 400 with padding 20 and 40 gives
            // (20 + 400 - 40) / 2 = 190.
            int centre = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2;
            View selected = obtainItem(mSelectedPosition, 0, old);
            int left = centre + mOffset - selected.getMeasuredWidth() / 2;
            placeItem(selected, left);
            // The step is taken from the selected item's width alone, so dragBy and settle treat
            // every item as that wide.
            mStep = selected.getMeasuredWidth() + mSpacing;
            mFirstPosition = mSelectedPosition;

            int edge = left - mSpacing;
            // Fills leftward while the previous item's right edge is still past the left border;
            // each goes in at index 0 so children stay in position order, and mFirstPosition
            // follows the leftmost one placed.
            for (int pos = mSelectedPosition - 1; pos >= 0 && edge > 0; pos--) {
                View item = obtainItem(pos, 0, old);
                placeItem(item, edge - item.getMeasuredWidth());
                edge -= item.getMeasuredWidth() + mSpacing;
                mFirstPosition = pos;
            }
            edge = left + selected.getMeasuredWidth() + mSpacing;
            // Fills rightward until an item would start at or beyond the right edge, appending so
            // child order matches positions.
            for (int pos = mSelectedPosition + 1; pos < mItemCount && edge < getWidth(); pos++) {
                View item = obtainItem(pos, getChildCount(), old);
                placeItem(item, edge);
                edge += item.getMeasuredWidth() + mSpacing;
            }
        }
        // Views that scrolled off, or all old views after a data change, go back to the pool.
        for (int i = 0; i < old.size(); i++) {
            recycle(old.valueAt(i));
        }
        invalidate();
    }

    private View obtainItem(int position, int index, SparseArray<View> old) {
        View item = old.get(position);
        if (item != null) {
            old.remove(position);
            attachViewToParent(item, index, item.getLayoutParams());
            return item;
        }
        // A convert view is only handed over when the adapter has one view type, since a pooled
        // view could otherwise be of the wrong kind.
        View convertView = mRecycled.isEmpty() || mAdapter.getViewTypeCount() != 1
                ? null : mRecycled.remove(mRecycled.size() - 1);
        item = mAdapter.getView(position, convertView, this);
        measureItem(item, MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        addViewInLayout(item, index, item.getLayoutParams(), true);
        return item;
    }

    private void placeItem(View item, int left) {
        int inner = getHeight() - getPaddingTop() - getPaddingBottom();
        // Centres the item vertically inside the padding; e.g. height 100, padding 10 top and
        // bottom and an item 40 high give top 10 + (80 - 40) / 2 = 30.
        int top = getPaddingTop() + (inner - item.getMeasuredHeight()) / 2;
        item.layout(left, top, left + item.getMeasuredWidth(), top + item.getMeasuredHeight());
    }

    private void recycle(View item) {
        removeDetachedView(item, false);
        if (mAdapter.getViewTypeCount() == 1) {
            mRecycled.add(item);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Takes over the gesture once the finger has moved horizontally beyond the touch
                // slop, so children still receive taps and small moves.
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDrag(ev.getX());
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mItemCount == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDrag(ev.getX());
                }
                if (mDragging) {
                    // Moves by the change since the last event, not since the down, so each pixel
                    // of travel is applied once.
                    dragBy((int) (ev.getX() - mLastX));
                    mLastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    // Velocity in pixels per second, which settle scales by FLING_SECONDS; a
                    // cancel settles with no velocity, so it only snaps to the nearest item.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    settle(ev.getActionMasked() == MotionEvent.ACTION_UP ? mVelocityTracker.getXVelocity() : 0);
                } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    tapAt(ev.getX());
                }
                mDragging = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
            default:
                break;
        }
        return true;
    }

    private void startDrag(float x) {
        mDragging = true;
        mLastX = x;
        mScroller.forceFinished(true);
        if (getParent() != null) {
            // Stops ancestors such as a scrolling parent from taking the gesture away while the
            // gallery is dragged.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /** Moves the items by dx; the item whose centre comes nearest the middle becomes the selected one. */
    private void dragBy(int dx) {
        mOffset += dx;
        // With mStep 100 and mOffset 40, a drag of +30 gives 70, past half a step, so the
        // selection moves one item left and mOffset becomes -30, which keeps the same pixels on
        // screen. The loops repeat for drags over several steps and stop at either end of the
        // list.
        while (mStep > 0 && mOffset > mStep / 2 && mSelectedPosition > 0) {
            mSelectedPosition--;
            mOffset -= mStep;
        }
        while (mStep > 0 && mOffset < -mStep / 2 && mSelectedPosition < mItemCount - 1) {
            mSelectedPosition++;
            mOffset += mStep;
        }
        // The first item cannot go right of the centre, nor the last one left of it.
        if (mSelectedPosition == 0) {
            mOffset = Math.min(mOffset, 0);
        }
        if (mSelectedPosition == mItemCount - 1) {
            mOffset = Math.max(mOffset, 0);
        }
        requestLayout();
    }

    /** On release the fling carries the items on a little, then the nearest one snaps to the middle. */
    private void settle(float velocityX) {
        if (mStep > 0) {
            // Rounds where the fling would leave the items to whole steps; e.g. mStep 100, mOffset
            // -20 and velocity -1000 px/s give -20 - 200 = -220, round(-2.2) = -2, so the target
            // is two items right of the selection.
            int target = mSelectedPosition - Math.round((mOffset + velocityX * FLING_SECONDS) / mStep);
            target = Math.max(0, Math.min(mItemCount - 1, target));
            // Re-expresses the current on-screen position relative to the target, so the snap
            // starts from where the items are now; in the example mOffset becomes -20 + 200 = 180,
            // the target's distance right of the centre.
            mOffset += (target - mSelectedPosition) * mStep;
            mSelectedPosition = target;
        }
        snapToCentre();
    }

    private void tapAt(float x) {
        for (int i = 0; i < getChildCount(); i++) {
            View item = getChildAt(i);
            if (x >= item.getLeft() && x < item.getRight() && mFirstPosition + i != mSelectedPosition) {
                int centre = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2;
                mSelectedPosition = mFirstPosition + i;
                // Starts the new selection from the tapped item's current place, so the snap
                // slides it in rather than jumping.
                mOffset = (item.getLeft() + item.getRight()) / 2 - centre;
                snapToCentre();
                return;
            }
        }
    }

    private void snapToCentre() {
        // Animates mOffset from its current value to 0; the layout requested here draws the new
        // selection at once, before the first animation frame.
        mScroller.startScroll(mOffset, 0, -mOffset, 0, SNAP_DURATION);
        ViewCompat.postOnAnimation(this, mSnapStep);
        requestLayout();
    }
}
