/*
 * Drives two custom list views inside a Robolectric activity with synthetic finger drags and
 * checks what their listeners report, using the shared events log. The drag helper sends one down,
 * five evenly spaced moves, a held move and an up. It then idles the main looper, so any work the
 * gesture posted has run before anything is asserted. JUnit builds a fresh test instance for each
 * test method, so each test starts with an empty events list.
 */
package com.tornenex.tracker.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListViewsTest {

    /**
     * Ordered log of listener callbacks. Assertions compare its toString, such as "[scroll,
     * refresh]", so both which callbacks happened and their order count.
     */
    private final List<String> events = new ArrayList<String>();

    private static void idle() {
        // Runs main-looper tasks due within one second of Robolectric's clock. In its paused
        // looper mode, posted or delayed work runs only when the looper is idled like this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Moves a finger from one point to another, then holds still before lifting it. */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // Every event shares the down time t, while the event times advance 20 ms per step, giving
        // the view a steady finger speed.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // The path is cut into five equal steps: a drag from y 20 to 300 moves through 76, 132,
        // 188, 244 and 300.
        for (int step = 1; step <= 5; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 5, fromY + (toY - fromY) * step / 5, 0));
        }
        // Repeating the end point 300 ms after the last step makes the latest movement zero, so
        // the lift should not read as a fling.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    @Test
    public void msgListLoadsEarlierMessagesOnlyWhenPulledPastItsHeader() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MsgListView list = new MsgListView(activity, null);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[] { "call 1", "call 2" }));
        // The listener logs each callback and calls refreshComplete at once, so a refresh both
        // starts and ends within one drag.
        list.setInterface(new MsgListView.IRefreshListener() {
            public void onRefresh() {
                events.add("refresh");
                list.refreshComplete();
            }

            public void onScroll() {
                events.add("scroll");
            }
        });
        activity.setContentView(list);
        idle();
        // Child 0 is taken to be the pull header, expected to start at zero height.
        View header = list.getChildAt(0);
        assertEquals(0, header.getHeight());

        // A 20 px pull is expected to report a scroll but fall short of a refresh.
        drag(list, 100, 20, 100, 40);
        assertEquals("[scroll]", events.toString());
        // A 280 px pull, from y 20 to 300, is expected to pass the header: one more scroll, then a
        // refresh.
        drag(list, 100, 20, 100, 300);
        assertEquals("[scroll, scroll, refresh]", events.toString());
        // After the refresh completes and the looper idles, the header is expected back at zero
        // height.
        idle();
        assertEquals(0, list.getChildAt(0).getHeight());
    }

    @Test
    public void horizontalListReportsTheTappedItemAfterScrolling() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HorizontalListView list = new HorizontalListView(activity, null);
        // Every item is a TextView fixed at 100 px wide, so with the list scrolled s px, a tap at
        // x falls on item (x + s) / 100.
        list.setAdapter(new ArrayAdapter<String>(activity, 0) {
            public int getCount() { return 10; }
            public String getItem(int position) { return "buddy " + position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is reused when given, so the adapter also works if the list recycles
                // item views.
                TextView item = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
                item.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
                item.setText(getItem(position));
                return item;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                events.add(position + ":" + ((TextView) view).getText());
            }
        });
        activity.setContentView(list);
        idle();

        // Dragging left by 250 px scrolls the list 250 px. The tap that follows at x 60 then lands
        // at content x 310, which is item 3.
        drag(list, 300, 50, 50, 50);
        // A drag that starts and ends at one point, with no movement, acts as a tap.
        drag(list, 60, 50, 60, 50);
        assertEquals("[3:buddy 3]", events.toString());

        // It stops at the end: the last item ends at the right edge.
        drag(list, 300, 50, -2000, 50);
        // Ten 100 px items make 1000 px of content. Once the list stops with its last item at the
        // right edge, a tap 10 px inside that edge is expected to report item 9.
        drag(list, list.getWidth() - 10, 50, list.getWidth() - 10, 50);
        assertEquals("[3:buddy 3, 9:buddy 9]", events.toString());
    }
}
