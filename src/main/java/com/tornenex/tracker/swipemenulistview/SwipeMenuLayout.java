/*
 * A row as two children: the adapter's view filling the width, and a horizontal strip of buttons
 * laid out beyond the right edge. The whole layout scrolls horizontally, with scrollX going from 0
 * (closed) to the menu width (open). SwipeMenuListView drives a drag by calling swipeStart, then
 * swipe on each move, then swipeEnd. swipeEnd animates to open or closed with a Scroller stepped
 * once per frame. bind resets the row each time the adapter reuses the layout for a position.
 */
package com.tornenex.tracker.swipemenulistview;

import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import java.util.List;

/**
 * One row of a SwipeMenuListView: the adapter's row view, with the row's menu buttons laid out just
 * past its right edge. Opening the menu scrolls the row left by the width of the buttons.
 */
public class SwipeMenuLayout extends FrameLayout {

    private final SwipeMenuListView mListView;
    private final View mContentView;
    private final LinearLayout mMenuView;
    private final Scroller mScroller;
    private SwipeMenu mMenu;
    private int mPosition;
    private boolean mSwipEnable;
    private boolean mOpen;
    private int mSwipeStartX;

    /**
     * Moves the Scroller on one frame and reposts itself until computeScrollOffset reports the
     * end. forceFinished elsewhere stops this chain at its next run.
     */
    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                ViewCompat.postOnAnimation(SwipeMenuLayout.this, this);
            }
        }
    };

    SwipeMenuLayout(SwipeMenuListView listView, View contentView) {
        super(listView.getContext());
        mListView = listView;
        mContentView = contentView;
        mScroller = new Scroller(getContext());
        ViewGroup.LayoutParams lp = contentView.getLayoutParams();
        // The row keeps its own height when it has layout params, but its width always fills the
        // list.
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT,
                lp != null ? lp.height : LayoutParams.WRAP_CONTENT));
        mMenuView = new LinearLayout(getContext());
        addView(mMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    View getContentView() {
        return mContentView;
    }

    int getPosition() {
        return mPosition;
    }

    SwipeMenu getMenu() {
        return mMenu;
    }

    /** Shows the row at this position with its menu, closed. */
    void bind(int position, SwipeMenu menu, boolean swipEnable) {
        mPosition = position;
        mMenu = menu;
        mSwipEnable = swipEnable;
        // A recycled layout may have been left open for another row. Closing it first keeps this
        // row from appearing open.
        closeMenu();
        mMenuView.removeAllViews();
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            TextView button = new TextView(getContext());
            button.setBackgroundDrawable(item.getBackground());
            button.setGravity(Gravity.CENTER);
            button.setText(item.getTitle());
            if (item.getTitleSize() > 0) {
                button.setTextSize(item.getTitleSize());
            }
            button.setTextColor(item.getTitleColor());
            // The captured index is the button's place in the menu, which is what onMenuItemClick
            // reports.
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListView.onMenuItemClick(SwipeMenuLayout.this, index);
                }
            });
            mMenuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(),
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The content spans the full width and the menu starts at x = width, so the menu is off
        // screen while scrollX is 0. For example, width 1080 with a 300-pixel menu puts the menu
        // at 1080..1380.
        int width = getMeasuredWidth();
        mContentView.layout(0, 0, width, mContentView.getMeasuredHeight());
        mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), getMeasuredHeight());
    }

    int getMenuWidth() {
        return mMenuView.getWidth();
    }

    boolean canSwipe() {
        return mSwipEnable && mMenuView.getChildCount() > 0;
    }

    boolean isOpen() {
        return mOpen;
    }

    void swipeStart() {
        // Stops any running animation and records the current offset. A drag that starts on a
        // half-open row then continues from there.
        mScroller.forceFinished(true);
        mSwipeStartX = getScrollX();
    }

    /** Follows the finger: dx is how far it has moved right since swipeStart. */
    void swipe(int dx) {
        // Moving the finger left gives a negative dx and a larger scroll, clamped to 0..menu
        // width. With start 0 and a 300-pixel menu, dx -120 gives scrollX 120, and dx -500 stops
        // at 300.
        scrollTo(Math.max(0, Math.min(getMenuWidth(), mSwipeStartX - dx)), 0);
    }

    /** On release the menu opens if more than half of it shows, and closes otherwise. */
    void swipeEnd() {
        // With a 300-pixel menu, a release at scrollX 151 opens the menu and one at 150 closes it.
        if (getScrollX() > getMenuWidth() / 2) {
            smoothOpenMenu();
        } else {
            smoothCloseMenu();
        }
    }

    void smoothOpenMenu() {
        // mOpen changes when the animation starts, not when it ends, so the list treats the row as
        // open at once.
        mOpen = true;
        smoothScrollTo(getMenuWidth());
    }

    public void smoothCloseMenu() {
        mOpen = false;
        smoothScrollTo(0);
    }

    void closeMenu() {
        mScroller.forceFinished(true);
        mOpen = false;
        scrollTo(0, 0);
    }

    private void smoothScrollTo(int x) {
        mScroller.forceFinished(true);
        // Animates from the current offset, so an interrupted animation carries on from where it
        // stopped.
        mScroller.startScroll(getScrollX(), 0, x - getScrollX(), 0);
        ViewCompat.postOnAnimation(this, mScrollStep);
    }
}
