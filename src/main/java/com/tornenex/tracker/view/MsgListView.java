/*
 * Pull-to-refresh runs in dispatchTouchEvent, which sees every event before the ListView and moves
 * between idle, pull, release and refreshing. The header's top padding hides or reveals it, and
 * minus its height hides it fully. setState sets the header's text and progress bar, and for idle
 * and refreshing it sets the padding too. Moves are ignored while refreshing, so the header stays
 * open until refreshComplete is called.
 */
package com.tornenex.tracker.view;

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
 * Message list that loads earlier messages when pulled down at its top. Its header is list position
 * 0: it opens as the list is pulled, and a release once it is fully open calls onRefresh, which
 * ends with refreshComplete. onScroll is called whenever the user starts to scroll the list.
 */
public class MsgListView extends ListView implements AbsListView.OnScrollListener {

    public interface IRefreshListener {
        void onRefresh();

        void onScroll();
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    private final View mHeader;
    private final ProgressBar mHeaderProgress;
    private final TextView mHeaderText;
    private final int mHeaderHeight;
    private final int mHeaderPaddingTop;
    private IRefreshListener mListener;
    private int mState = STATE_IDLE;
    /** Where the pull began, or -1 while the list is not pulled at its top. */
    private float mStartY = -1;

    public MsgListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeader = LayoutInflater.from(context).inflate(R.layout.msg_list_header, this, false);
        mHeaderProgress = (ProgressBar) mHeader.findViewById(R.id.msg_list_header_progress);
        mHeaderText = (TextView) mHeader.findViewById(R.id.msg_list_header_text);
        // Measured once, unconstrained, before any layout, to learn the height that counts as a
        // full pull.
        mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mHeaderHeight = mHeader.getMeasuredHeight();
        mHeaderPaddingTop = mHeader.getPaddingTop();
        setHeaderOffset(-mHeaderHeight);
        // Added as not selectable, so a tap on it is not reported as an item click.
        addHeaderView(mHeader, null, false);
        setOnScrollListener(this);
    }

    public void setInterface(IRefreshListener listener) {
        mListener = listener;
    }

    /** Closes the header after a refresh. */
    public void refreshComplete() {
        setState(STATE_IDLE);
    }

    private boolean isAtTop() {
        // True when the header row is first and not scrolled above the top edge; an empty list
        // counts as at the top.
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a press at the top begins a pull; -1 marks none.
                mStartY = isAtTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mState == STATE_REFRESHING) {
                    break;
                }
                // A drag that brings the list back to the top starts a pull from there without
                // lifting the finger.
                if (mStartY < 0 && isAtTop()) {
                    mStartY = ev.getY();
                }
                if (mStartY >= 0) {
                    // The header opens by half the distance the finger has moved.
                    int pull = (int) ((ev.getY() - mStartY) / 2);
                    if (pull > 0) {
                        // e.g. with an 80 px header a 200 px drag gives a pull of 100, so the
                        // state is release and the content sits 20 px below its natural top.
                        setState(pull >= mHeaderHeight ? STATE_RELEASE : STATE_PULL);
                        setHeaderOffset(pull - mHeaderHeight);
                    } else if (mState != STATE_IDLE) {
                        setState(STATE_IDLE);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mStartY = -1;
                if (mState == STATE_RELEASE) {
                    setState(STATE_REFRESHING);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                } else if (mState == STATE_PULL) {
                    // A pull let go before the header fully opened is dropped.
                    setState(STATE_IDLE);
                }
                break;
            default:
                break;
        }
        // Events are always passed on to the ListView, whether pulling or not.
        return super.dispatchTouchEvent(ev);
    }

    private void setState(int state) {
        mState = state;
        mHeaderProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
        switch (state) {
            case STATE_IDLE:
                setHeaderOffset(-mHeaderHeight);
                mHeaderText.setText(R.string.msg_list_pull);
                break;
            case STATE_PULL:
                // Pull and release set only the text; the drag sets the padding itself.
                mHeaderText.setText(R.string.msg_list_pull);
                break;
            case STATE_RELEASE:
                mHeaderText.setText(R.string.msg_list_release);
                break;
            default:
                // Refreshing snaps the header to exactly its natural position, however far it was
                // pulled.
                setHeaderOffset(0);
                mHeaderText.setText(R.string.msg_list_loading);
                break;
        }
    }

    /** Moves the header's content down from fully hidden (-height) to fully shown (0) and beyond. */
    private void setHeaderOffset(int offset) {
        // Offsets are added to the header's own top padding from its layout, which is kept.
        mHeader.setPadding(mHeader.getPaddingLeft(), mHeaderPaddingTop + offset, mHeader.getPaddingRight(),
                mHeader.getPaddingBottom());
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires as a finger drag begins; a fling that follows does not fire it again.
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL && mListener != null) {
            mListener.onScroll();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
