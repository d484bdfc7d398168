/*
 * Handles touches in dispatchTouchEvent before the ListView sees them, with one small state
 * machine per gesture. A down chooses the touched row. The first move past the touch slop then
 * decides the gesture. A vertical move becomes a scroll and is passed on. A horizontal move
 * becomes a swipe that is kept and fed to that row. setAdapter wraps every adapter in
 * SwipeMenuAdapter so rows are SwipeMenuLayouts, and those rows call back createMenu and
 * onMenuItemClick.
 */
package com.tornenex.tracker.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows slide left under a horizontal swipe to show a menu of buttons behind them.
 * One row is open at a time: while one is open, a touch anywhere but on its buttons only closes it.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /** Returns true to keep the menu open after the click, false to close it. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public interface OnMenuStateChangeListener {
        void onMenuOpen(int position);

        void onMenuClose(int position);
    }

    /**
     * NONE lasts until the slop is passed. SWIPE means the row follows the finger, SCROLL means
     * the ListView handles the gesture, and BLOCKED covers the rest of a gesture that only closed
     * an open menu. Each down resets the state to NONE.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SWIPE = 1;
    private static final int TOUCH_SCROLL = 2;
    private static final int TOUCH_BLOCKED = 3;

    /** The row touched last; it is the one whose menu a swipe opens or closes. */
    public SwipeMenuLayout mTouchView;

    private final int mTouchSlop;
    private int mTouchState;
    private float mDownX;
    private float mDownY;
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Null is passed through unwrapped, so clearing the adapter works as in ListView.
        super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(this, adapter));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    void createMenu(SwipeMenu menu) {
        if (mMenuCreator != null) {
            mMenuCreator.create(menu);
        }
    }

    void onMenuItemClick(SwipeMenuLayout row, int index) {
        // With no listener set, a click always closes the menu.
        boolean keepOpen = mOnMenuItemClickListener != null
                && mOnMenuItemClickListener.onMenuItemClick(row.getPosition(), row.getMenu(), index);
        if (!keepOpen) {
            row.smoothCloseMenu();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mDownX = ev.getX();
                mDownY = ev.getY();
                mTouchState = TOUCH_NONE;
                int position = pointToPosition((int) mDownX, (int) mDownY);
                // pointToPosition gives an adapter position. Subtracting the first visible
                // position turns it into a child index.
                View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                SwipeMenuLayout touched = row instanceof SwipeMenuLayout ? (SwipeMenuLayout) row : null;
                if (mTouchView != null && mTouchView.isOpen()) {
                    // A down on the open row's buttons, at or right of the menu's left edge, goes
                    // on to them. Any other down closes the menu and the whole gesture is
                    // consumed. For example, with row right 1080 and menu 300, x 900 reaches a
                    // button while x 700 only closes.
                    if (touched != mTouchView || mDownX < mTouchView.getRight() - mTouchView.getMenuWidth()) {
                        mTouchView.smoothCloseMenu();
                        mTouchState = TOUCH_BLOCKED;
                        return true;
                    }
                } else {
                    // With no menu open, the touched row becomes the swipe target, or null when
                    // the down is off any row.
                    mTouchView = touched;
                }
                return super.dispatchTouchEvent(ev);
            }
            case MotionEvent.ACTION_MOVE: {
                if (mTouchState == TOUCH_BLOCKED) {
                    return true;
                }
                if (mTouchState == TOUCH_NONE) {
                    // Vertical movement is tested first, so a diagonal move past the slop on both
                    // axes scrolls the list.
                    if (Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                        mTouchState = TOUCH_SCROLL;
                    } else if (Math.abs(ev.getX() - mDownX) > mTouchSlop
                            && mTouchView != null && mTouchView.canSwipe()) {
                        mTouchState = TOUCH_SWIPE;
                        // The start is reset to where the swipe was recognised, so the row does
                        // not jump by the slop distance.
                        mDownX = ev.getX();
                        mTouchView.swipeStart();
                        if (getParent() != null) {
                            // Stops a scrolling parent from taking the rest of this gesture.
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        // A copy of the event sent as a cancel makes the ListView drop its pressed
                        // row and any pending click or long press.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (mTouchState == TOUCH_SWIPE) {
                    // dx is measured from the swipe start, not from the previous move.
                    mTouchView.swipe((int) (ev.getX() - mDownX));
                    return true;
                }
                return super.dispatchTouchEvent(ev);
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // The state is reset before returning, so the next gesture starts from NONE
                // whatever happens here.
                int state = mTouchState;
                mTouchState = TOUCH_NONE;
                if (state == TOUCH_BLOCKED) {
                    return true;
                }
                if (state == TOUCH_SWIPE) {
                    mTouchView.swipeEnd();
                    return true;
                }
                return super.dispatchTouchEvent(ev);
            }
            default:
                // Other actions, such as extra pointers, are swallowed during a swipe or a blocked
                // gesture.
                return mTouchState == TOUCH_BLOCKED || mTouchState == TOUCH_SWIPE || super.dispatchTouchEvent(ev);
        }
    }
}
