package com.tornenex.tracker.swipemenulistview;

import android.widget.BaseAdapter;

/**
 * Adapter for a SwipeMenuListView: each row says whether it may be swiped and which menu it gets.
 */
public abstract class BaseSwipListAdapter extends BaseAdapter {

    /** Whether the row at this position may be swiped open. */
    public abstract boolean getSwipEnableByPosition(int position);

    /** The view type passed to the SwipeMenuCreator for this row's menu. */
    public abstract int getSwipeMenuType(int position);
}
