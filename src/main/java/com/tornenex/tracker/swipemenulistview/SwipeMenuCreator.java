/*
 * The list calls this each time a row is bound, to add that row's buttons.
 */
package com.tornenex.tracker.swipemenulistview;

/**
 * Fills the menu of a row; menu.getViewType() tells which kind of row it is.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
