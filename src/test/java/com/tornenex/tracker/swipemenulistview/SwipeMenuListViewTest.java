/*
 * Lays out a three-row SwipeMenuListView in an activity and drives it with synthetic horizontal
 * drags. It checks when row menus open, spring back or close, and that button clicks are reported.
 * The adapter decides per row whether swiping is allowed and which menu type applies. The creator
 * builds one 80-pixel button per unit of that type, so an open menu is 80 times the type wide.
 * Rows are 60 pixels tall, so a touch at ROW × n + 30 lands in the middle of row n.
 */
package com.tornenex.tracker.swipemenulistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwipeMenuListViewTest {

    private static final int ROW = 60;
    /**
     * Each click is recorded as position/viewType/index so one string comparison checks all three.
     */
    private final List<String> clicks = new ArrayList<String>();
    private SwipeMenuListView list;

    private void showList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new SwipeMenuListView(activity);
        // Rows 0 and 1 may swipe; row 1 has two buttons (type 2), row 0 one (type 1); row 2 none.
        list.setAdapter(new BaseSwipListAdapter() {
            public int getCount() { return 3; }
            public Object getItem(int position) { return position; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = new TextView(parent.getContext());
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW));
                return row;
            }
            public boolean getSwipEnableByPosition(int position) { return position != 2; }
            public int getSwipeMenuType(int position) { return position == 1 ? 2 : 1; }
        });
        list.setMenuCreator(new SwipeMenuCreator() {
            public void create(SwipeMenu menu) {
                // The view type is the row's menu type: row 1 gets buttons b0 and b1, row 0 only
                // b0.
                for (int i = 0; i < menu.getViewType(); i++) {
                    SwipeMenuItem item = new SwipeMenuItem(null);
                    item.setBackground(new ColorDrawable(Color.RED));
                    item.setWidth(80);
                    item.setTitle("b" + i);
                    menu.addMenuItem(item);
                }
            }
        });
        list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                clicks.add(position + "/" + menu.getViewType() + "/" + index);
                return false;
            }
        });
        activity.setContentView(list);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * One drag at height y: a down at fromX, five even moves, an up at toX 120 ms in, then a
     * second of looper time for the open or close scroll to settle; with fromX equal to toX it is
     * a tap.
     */
    private void touch(float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int step = 1; step <= 5; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    private SwipeMenuLayout row(int position) {
        // Child index equals adapter position while the list is unscrolled and all three rows are
        // shown.
        return (SwipeMenuLayout) list.getChildAt(position);
    }

    @Test
    public void swipeOpensTheRowMenuAndAButtonClickReportsAndClosesIt() {
        showList();
        int width = list.getWidth();

        // A 150-pixel drag left on row 1 opens its two-button menu, 2 × 80 = 160 wide, so the row
        // scrolls by 160.
        touch(width - 20, width - 170, ROW + 30);
        assertSame(row(1), list.mTouchView);
        assertTrue(row(1).isOpen());
        assertEquals(160, row(1).getScrollX());

        // A tap on the first of the two buttons, which now show at the right end of row 1.
        touch(width - 150, width - 150, ROW + 30);
        // The tap at width − 150 lies between width − 160 and width − 80, the first button, so row
        // 1, type 2, index 0 is reported and the menu closes.
        assertEquals("[1/2/0]", clicks.toString());
        assertFalse(row(1).isOpen());
        assertEquals(0, row(1).getScrollX());
    }

    @Test
    public void shortSwipeSpringsBackTouchElsewhereClosesAndLockedRowsStayShut() {
        showList();
        int width = list.getWidth();

        // A 30-pixel drag is too short to open row 0's 80-pixel menu, so the row scrolls back to
        // 0.
        touch(width - 20, width - 50, 30);
        assertFalse(row(0).isOpen());
        assertEquals(0, row(0).getScrollX());

        // A 100-pixel drag, wider than the menu, leaves it open.
        touch(width - 20, width - 120, 30);
        assertTrue(row(0).isOpen());
        // Row 2 may not swipe; touching it only closes row 0's menu.
        touch(width - 20, width - 200, 2 * ROW + 30);
        assertFalse(row(0).isOpen());
        assertEquals(0, row(0).getScrollX());
        assertTrue(clicks.isEmpty());

        // The same drag on row 2, which the adapter bars from swiping, leaves it shut and
        // unscrolled.
        touch(width - 20, width - 200, 2 * ROW + 30);
        assertFalse(row(2).isOpen());
        assertEquals(0, row(2).getScrollX());
    }
}
