/*
 * Drives a GetMoreListView with synthetic vertical drags and counts how often its get-more
 * listener fires. A downward drag does nothing and a pull up asks for more once. Further pulls are
 * ignored until getMoreComplete is called, after which the next pull asks again.
 */
package com.tornenex.tracker.pullrefreshview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GetMoreListViewTest {

    private GetMoreListView list;
    private int getMoreCalls;

    /**
     * Sends one gesture at x = 100: a down at fromY, five moves that split the distance evenly
     * (from 20 to 120 each step adds 20), and an up at toY 120 ms after the down.
     */
    private void drag(float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int step = 1; step <= 5; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE,
                    100, fromY + (toY - fromY) * step / 5, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
        // A second of main-looper time lets posted scrolls and callbacks finish before the count
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void pullUpAtTheEndGetsMoreOnceUntilComplete() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new GetMoreListView(activity, null);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[] { "day 1", "day 2", "day 3" }));
        list.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
            public void onGetMore() {
                getMoreCalls++;
            }
        });
        // The list must be attached and laid out before any touch, hence the idle after it.
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        drag(20, 120);
        assertEquals(0, getMoreCalls);
        // Moving from 120 up to 20 is the pull-up; the first one fires the listener.
        drag(120, 20);
        assertEquals(1, getMoreCalls);
        // A second pull while the first request is still open does not call the listener again.
        drag(120, 20);
        assertEquals(1, getMoreCalls);
        // getMoreComplete ends the open request that blocked the previous pull.
        list.getMoreComplete();
        drag(120, 20);
        assertEquals(2, getMoreCalls);
    }
}
