/*
 * Checks how the RangeBar turns drags and setThumbIndices calls into {left, right} tick index
 * pairs. The bar is measured and laid out by hand at 548 by 60 px, with density 2 and 11 ticks.
 * The listener attached before each test stores every announced pair in heard, and last reads the
 * newest one.
 */
package com.tornenex.tracker.view.rangebar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RangeBarTest {

	private RangeBar bar;
	/**
	 * One {left, right} pair per listener call, in call order.
	 */
	private final List<int[]> heard = new ArrayList<int[]>();
	// With 11 ticks on a 548 px wide bar whose thumbs have a 24 px radius, tick i sits at 24 + 50 * i.
	private static final int WIDTH = 548;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Density is raised before the bar is built, so the bar sees 2 from the start. The pixel
		// figures in the comments assume it.
		activity.getResources().getDisplayMetrics().density = 2f;
		bar = new RangeBar(activity);
		bar.setTickCount(11);
		// Measure and layout are called directly because the bar never joins the activity's
		// window. Without them its width would stay 0 and there would be no 548 px span to place
		// ticks on.
		bar.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, WIDTH, 60);
		bar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
			@Override
			public void onIndexChangeListener(RangeBar rangeBar, int left, int right) {
				heard.add(new int[] {left, right});
			}
		});
	}

	private void touch(int action, float x) {
		long now = SystemClock.uptimeMillis();
		// Every touch is at y 30, halfway down the 60 px bar.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, 30, 0);
		bar.dispatchTouchEvent(event);
		event.recycle();
	}

	private int[] last() {
		// Throws IndexOutOfBoundsException when no pair has been heard yet.
		return heard.get(heard.size() - 1);
	}

	/**
	 * Tick positions below follow 24 + 50 * i: tick 6 at 324, 7 at 374, 8 at 424, 9 at 474 and 10
	 * at 524.
	 */
	@Test
	public void draggedThumbReportsTheNearestTickSettlesThereAndStopsAtTheOtherThumb() {
		touch(MotionEvent.ACTION_DOWN, 524);       // right thumb, on tick 10
		touch(MotionEvent.ACTION_MOVE, 352);       // nearer tick 7 (374) than tick 6 (324)
		assertArrayEquals(new int[] {0, 7}, last());
		touch(MotionEvent.ACTION_UP, 352);         // the thumb settles on 374

		touch(MotionEvent.ACTION_DOWN, 400);       // within reach of 374 only
		// 430 is 6 px from tick 8 (424) and 44 px from tick 9 (474), so the right index is
		// expected to become 8.
		touch(MotionEvent.ACTION_MOVE, 430);
		assertArrayEquals(new int[] {0, 8}, last());
		touch(MotionEvent.ACTION_UP, 430);

		touch(MotionEvent.ACTION_DOWN, 24);        // left thumb
		touch(MotionEvent.ACTION_MOVE, 500);       // held back at the right thumb
		assertArrayEquals(new int[] {8, 8}, last());
		touch(MotionEvent.ACTION_UP, 500);

		// Both thumbs now sit on tick 8 at 424, 274 px from a touch at 150. Nothing should be
		// grabbed, so no pair may be added.
		int heardBefore = heard.size();
		touch(MotionEvent.ACTION_DOWN, 150);       // far from both thumbs
		touch(MotionEvent.ACTION_MOVE, 200);
		assertEquals(heardBefore, heard.size());
	}

	@Test
	public void setThumbIndicesKeepsThemOnTheBarAndInOrder() {
		// Out-of-range indices are expected to be pulled in to 0 and 10, the ends of an 11-tick
		// bar.
		bar.setThumbIndices(-3, 48);
		assertArrayEquals(new int[] {0, 10}, last());
		// Indices given in reverse are expected back in order as {2, 7}. Each call also reaches
		// the listener.
		bar.setThumbIndices(7, 2);
		assertArrayEquals(new int[] {2, 7}, last());
	}
}
