/*
 * Holds the ordered buttons of one row's menu and the row kind it was built for. SwipeMenuLayout
 * adds the buttons left to right in list order.
 */
package com.tornenex.tracker.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons shown behind one row when it is swiped open. The list makes one per row and hands it
 * to its SwipeMenuCreator, with the view type the adapter gave that row.
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();
    private final int mViewType;

    /**
     * Package-private, so only SwipeMenuAdapter makes menus, a fresh one on every getView.
     */
    SwipeMenu(int viewType) {
        mViewType = viewType;
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }

    public int getViewType() {
        return mViewType;
    }
}
