/*
 * Decorates the adapter given to the list. getView wraps each row view in a SwipeMenuLayout and
 * rebuilds that row's menu on every call. Every other ListAdapter call goes straight to the
 * wrapped adapter, so counts, ids, view types and data observers all stay the wrapped adapter's
 * own.
 */
package com.tornenex.tracker.swipemenulistview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Wraps the adapter given to a SwipeMenuListView: every row view is put into a SwipeMenuLayout
 * carrying the menu the list's creator builds for that row.
 */
class SwipeMenuAdapter implements WrapperListAdapter {

    private final SwipeMenuListView mListView;
    private final ListAdapter mAdapter;

    SwipeMenuAdapter(SwipeMenuListView listView, ListAdapter adapter) {
        mListView = listView;
        mAdapter = adapter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is one of the layouts this method returned earlier. The wrapped adapter is
        // offered the row view inside it to reuse.
        SwipeMenuLayout layout = (SwipeMenuLayout) convertView;
        View recycled = layout != null ? layout.getContentView() : null;
        View content = mAdapter.getView(position, recycled, parent);
        // The layout's content view is final. So a new layout is needed whenever the wrapped
        // adapter built a fresh view instead of reusing the old one.
        if (layout == null || content != recycled) {
            layout = new SwipeMenuLayout(mListView, content);
        }
        int menuType;
        boolean swipEnable;
        // Only a BaseSwipListAdapter decides per row. Any other adapter has its view type used as
        // the menu type, and every row may be swiped.
        if (mAdapter instanceof BaseSwipListAdapter) {
            menuType = ((BaseSwipListAdapter) mAdapter).getSwipeMenuType(position);
            swipEnable = ((BaseSwipListAdapter) mAdapter).getSwipEnableByPosition(position);
        } else {
            menuType = mAdapter.getItemViewType(position);
            swipEnable = true;
        }
        // The menu is rebuilt on each call and bind closes the row. So a recycled layout never
        // shows the menu or open state of the row it showed before.
        SwipeMenu menu = new SwipeMenu(menuType);
        mListView.createMenu(menu);
        layout.bind(position, menu, swipEnable);
        return layout;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mAdapter;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return mAdapter.isEmpty();
    }
}
