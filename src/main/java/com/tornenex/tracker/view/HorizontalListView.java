/*
 * Touches reach the children first and then a GestureDetector. The detector turns drags into
 * changes of mScrollX, flings into Scroller steps posted each frame, and taps into
 * performItemClick. Each change only requests layout. onLayout then clamps mScrollX, drops
 * children wholly outside the visible width, fetches adapter views for newly uncovered positions
 * and places them. Children stay contiguous from mFirstPosition, so child i is adapter position
 * mFirstPosition + i.
 */
package com.tornenex.tracker.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A list laid out left to right that scrolls and flings sideways. Only the items in view have
 * views; a tap on one reports it to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /** Adapter position of the first child. */
    private int mFirstPosition;
    /** Left edge of the first child, in list coordinates (0 is the left end of the whole list). */
    private int mFirstLeft;
    /** How far the list is scrolled: the list coordinate shown at the left edge. */
    private int mScrollX;
    /**
     * Largest scroll offset; stays Integer.MAX_VALUE until a layout reaches the last item, so
     * drags and flings are unbounded on the right until then.
     */
    private int mMaxScrollX = Integer.MAX_VALUE;
    private boolean mDataChanged;
    private final ArrayList<View> mRecycled = new ArrayList<View>();
    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    /**
     * Each frame applies one Scroller step and reposts itself until the fling ends or onDown stops
     * it; onLayout clamps the value set here.
     */
    private final Runnable mFlingStep = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                mScrollX = mScroller.getCurrX();
                requestLayout();
                ViewCompat.postOnAnimation(HorizontalListView.this, this);
            }
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getParent() != null) {
                    // Keeps a parent such as a vertical scroller from taking the gesture over once
                    // a sideways drag has begun.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // distanceX is the previous x minus the current x, so dragging left by 10 px adds
                // 10 and reveals items further right.
                mScrollX += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated because content moves against the finger; the upper bound
                // mMaxScrollX may still be Integer.MAX_VALUE if the end has not been laid out.
                mScroller.fling(mScrollX, 0, (int) -velocityX, 0, 0, mMaxScrollX, 0, 0);
                ViewCompat.postOnAnimation(HorizontalListView.this, mFlingStep);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = mFirstPosition + i;
                        performItemClick(child, position, mAdapter.getItemId(position));
                        break;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        // Views of the old adapter are neither kept nor recycled, and scrolling restarts at the
        // left end with the right end unknown.
        removeAllViewsInLayout();
        mRecycled.clear();
        mFirstPosition = 0;
        mFirstLeft = 0;
        mScrollX = 0;
        mMaxScrollX = Integer.MAX_VALUE;
        mScroller.forceFinished(true);
        requestLayout();
    }

    /** Has no selection. */
    @Override
    public View getSelectedView() {
        return null;
    }

    /** Has no selection. */
    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int itemHeight = 0;
            if (mAdapter != null && mAdapter.getCount() > 0) {
                // Before the first layout, item 0 is fetched and put in the recycle list, so
                // layout can reuse it instead of inflating it again.
                View item = getChildAt(0);
                if (item == null) {
                    item = mAdapter.getView(0, null, this);
                    mRecycled.add(item);
                }
                measureItem(item, heightMeasureSpec);
                itemHeight = item.getMeasuredHeight();
            }
            height = resolveSize(itemHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    private void measureItem(View item, int heightMeasureSpec) {
        LayoutParams lp = item.getLayoutParams();
        if (lp == null) {
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            item.setLayoutParams(lp);
        }
        // A fixed width is measured exactly; any other width gets no limit, so the item takes its
        // natural width.
        int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        item.measure(widthSpec, getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mAdapter == null) {
            return;
        }
        int count = mAdapter.getCount();
        if (mDataChanged) {
            // Rebinds every item from the first one shown, which stays first if it still exists.
            while (getChildCount() > 0) {
                recycleChild(0);
            }
            // The first position survives the change unless the data shrank below it, in which
            // case the list returns to the start; item widths may have changed, so the right end
            // is learnt again.
            if (mFirstPosition >= count) {
                mFirstPosition = 0;
                mFirstLeft = 0;
                mScrollX = 0;
            }
            mMaxScrollX = Integer.MAX_VALUE;
            mDataChanged = false;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        mScrollX = Math.max(0, Math.min(mScrollX, mMaxScrollX));

        // Drops the items that have left the view on either side.
        while (getChildCount() > 0 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= mScrollX) {
            // mFirstLeft advances by each dropped width so it stays the left edge of the new first
            // child, e.g. 100 px items from mFirstLeft 0 with mScrollX 250 drop two, leaving
            // mFirstLeft 200.
            mFirstLeft += getChildAt(0).getMeasuredWidth();
            mFirstPosition++;
            recycleChild(0);
        }
        int right = mFirstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            // The first child starting at or past the right edge is removed with all after it;
            // right ends as the right edge of the kept children.
            if (right >= mScrollX + width) {
                while (getChildCount() > i) {
                    recycleChild(i);
                }
                break;
            }
            right += getChildAt(i).getMeasuredWidth();
        }
        // Adds the items that have come into view on either side.
        while (mFirstPosition > 0 && mFirstLeft > mScrollX) {
            View item = addItem(mFirstPosition - 1, 0);
            mFirstPosition--;
            mFirstLeft -= item.getMeasuredWidth();
        }
        int next = mFirstPosition + getChildCount();
        while (right < mScrollX + width && next < count) {
            right += addItem(next, getChildCount()).getMeasuredWidth();
            next++;
        }
        if (next >= count) {
            // Every item through the last is placed, so the total width is known: e.g. content 500
            // wide in a view 300 wide gives 200, and content narrower than the view gives 0.
            mMaxScrollX = Math.max(0, right - width);
            if (mScrollX > mMaxScrollX) {
                mScrollX = mMaxScrollX;
                // Scrolled past the end, so the offset is pulled back and layout runs again with
                // the corrected value.
                onLayout(changed, l, t, r, b);
                return;
            }
        }

        // Converts list to view coordinates, e.g. mFirstLeft 200 at mScrollX 250 with no padding
        // puts the first child at x -50, partly off the left edge.
        int x = getPaddingLeft() + mFirstLeft - mScrollX;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        invalidate();
    }

    private View addItem(int position, int index) {
        // A stored view is handed back only when there is a single view type, the most recently
        // stored first; otherwise the adapter gets no convertView.
        View convertView = mRecycled.isEmpty() || mAdapter.getViewTypeCount() != 1
                ? null : mRecycled.remove(mRecycled.size() - 1);
        View item = mAdapter.getView(position, convertView, this);
        measureItem(item, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        addViewInLayout(item, index, item.getLayoutParams(), true);
        return item;
    }

    private void recycleChild(int index) {
        View child = getChildAt(index);
        removeViewInLayout(child);
        if (mAdapter.getViewTypeCount() == 1) {
            mRecycled.add(child);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event even when a child handled it, so a drag that starts on a
        // clickable item still scrolls the list.
        boolean handled = super.dispatchTouchEvent(ev);
        return mGestureDetector.onTouchEvent(ev) || handled;
    }
}
