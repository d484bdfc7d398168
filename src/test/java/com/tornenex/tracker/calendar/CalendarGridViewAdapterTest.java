/*
 * Builds the calendar grid adapter for a March day in a Robolectric activity, marks two track days
 * and checks single cells. Cells outside the shown month get no tag and empty text, while cells
 * inside carry their Date as tag and the day number as text. A track day shows its mark only when
 * it lies in the shown month, and view ids are 5000 plus the cell position.
 */
package com.tornenex.tracker.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CalendarGridViewAdapterTest {

	/**
	 * clear() drops the current time's fields, leaving only year, month, day and a fixed 15:30;
	 * the afternoon time shows that cells match by day, not by instant.
	 */
	private static Calendar day(int year, int month, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, dayOfMonth, 15, 30);
		return c;
	}

	@Test
	public void monthDaysCarryTheirDateAndTrackDaysAreMarked() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// March 2015 starts on a Sunday, so the grid opens on Monday 23 February.
		CalendarGridViewAdapter adapter = new CalendarGridViewAdapter(activity, day(2015, Calendar.MARCH, 18));
		ArrayList<Calendar> tracks = new ArrayList<Calendar>();
		tracks.add(day(2015, Calendar.MARCH, 7));
		tracks.add(day(2015, Calendar.APRIL, 2));
		adapter.setPointDates(tracks);
		FrameLayout parent = new FrameLayout(activity);

		// The grid's cells 0 to 5 are February's last six days, so cell 5 is the last of them: id
		// 5000 + 5, no tag, blank text.
		View feb28 = adapter.getView(5, null, parent);
		assertEquals(5005, feb28.getId());
		assertNull(feb28.getTag());
		assertEquals("", ((TextView) feb28.findViewById(R.id.calendar_cell_day)).getText().toString());

		// Cell 6 is the first of March; it is not a track day, so its mark stays invisible.
		View mar1 = adapter.getView(6, null, parent);
		assertEquals(1, dayOf((Date) mar1.getTag()));
		assertEquals(View.INVISIBLE, mar1.findViewById(R.id.calendar_cell_mark).getVisibility());

		// Cell 12 is six cells after March's first, which is the 7th, a track day, so it is
		// marked.
		View mar7 = adapter.getView(12, null, parent);
		assertEquals(5012, mar7.getId());
		assertEquals(7, dayOf((Date) mar7.getTag()));
		assertEquals("7", ((TextView) mar7.findViewById(R.id.calendar_cell_day)).getText().toString());
		assertEquals(View.VISIBLE, mar7.findViewById(R.id.calendar_cell_mark).getVisibility());

		// 2 April falls in the grid's last rows but belongs to the next month: empty, unmarked.
		View apr2 = adapter.getView(38, null, parent);
		// Cells 6 to 36 hold March's 31 days, so cell 38 is the next month's second day; it is the
		// other track day, yet it stays untagged and unmarked.
		assertNull(apr2.getTag());
		assertEquals(View.INVISIBLE, apr2.findViewById(R.id.calendar_cell_mark).getVisibility());

		// The start date reports March, the month shown, not the month of the grid's first cell.
		assertEquals(Calendar.MARCH, adapter.getcalStartDate().get(Calendar.MONTH));
	}

	private static int dayOf(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.DAY_OF_MONTH);
	}
}
