/*
 * Adds a non-selectable footer to a ListView and decides when to ask for more rows.
 * dispatchTouchEvent records where each touch goes down and whether the finger has since moved
 * above that point. Both scroll callbacks then call checkGetMore. It starts a load only when a
 * listener is set, the list is scrolling, the finger has moved up, the footer is in view, and
 * neither a load nor an earlier load of this pull is pending. getMoreComplete clears the loading
 * state.
 */
package com.tornenex.tracker.pullrefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;

/**
 * ListView with a "get more" footer. When the user scrolls (or drags) the list upwards while its
 * last row is in view, the footer shows it is loading and onGetMore is called: once a pull (from
 * the finger going down to the next time it goes down), and not before getMoreComplete.
 */
public class GetMoreListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnGetMoreListener {
        void onGetMore();
    }

    private final ProgressBar mFooterProgress;
    private final TextView mFooterText;
    private OnGetMoreListener mOnGetMoreListener;
    private int mScrollState = SCROLL_STATE_IDLE;
    private boolean mGettingMore;
    private float mDownY;
    /** Whether the finger is above where it went down, i.e. pulls towards the end of the list. */
    private boolean mMovingUp;
    /** Whether this pull has loaded already. */
    private boolean mPullLoaded;

    public GetMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated with the list as parent so its layout params fit, but not attached;
        // addFooterView adds it as a row that cannot be selected.
        View footer = LayoutInflater.from(context).inflate(R.layout.get_more_footer, this, false);
        mFooterProgress = (ProgressBar) footer.findViewById(R.id.get_more_progress);
        mFooterText = (TextView) footer.findViewById(R.id.get_more_text);
        addFooterView(footer, null, false);
        setOnScrollListener(this);
    }

    public void setOnGetMoreListener(OnGetMoreListener listener) {
        mOnGetMoreListener = listener;
    }

    /** Ends a load: the footer goes back to its hint and the next scroll to the end may load again. */
    public void getMoreComplete() {
        mGettingMore = false;
        mFooterProgress.setVisibility(View.GONE);
        mFooterText.setText(R.string.get_more_hint);
    }

    /** Whether the list can scroll further up (direction < 0) or down (direction > 0). */
    public boolean canScroll(int direction) {
        int childCount = getChildCount();
        if (childCount == 0) {
            return false;
        }
        if (direction < 0) {
            // Upwards: there is more to see when the first visible row is not position 0, or when
            // the top child sticks out above the top padding.
            return getFirstVisiblePosition() > 0 || getChildAt(0).getTop() < getListPaddingTop();
        }
        // Downwards: there is more when rows remain after the visible ones, or when the last
        // child's bottom lies past the bottom padding.
        return getFirstVisiblePosition() + childCount < getCount()
                || getChildAt(childCount - 1).getBottom() > getHeight() - getListPaddingBottom();
    }

    private void checkGetMore() {
        // A fling after the finger lifts keeps a non-idle scroll state and the last value of
        // mMovingUp, so a fling can still start a load.
        if (mGettingMore || mPullLoaded || mOnGetMoreListener == null || mScrollState == SCROLL_STATE_IDLE || !mMovingUp) {
            return;
        }
        // getCount includes the footer, so this holds once the footer row itself is in view; with
        // 20 data rows the footer is position 20.
        if (getLastVisiblePosition() == getCount() - 1) {
            mGettingMore = true;
            mPullLoaded = true;
            mFooterProgress.setVisibility(View.VISIBLE);
            mFooterText.setText(R.string.get_more_loading);
            mOnGetMoreListener.onGetMore();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            // Each new touch starts a new pull, so one more load is allowed.
            mPullLoaded = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mMovingUp = ev.getY() < mDownY;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
        checkGetMore();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        checkGetMore();
    }
}
