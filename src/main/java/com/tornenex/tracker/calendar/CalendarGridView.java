/*
 * A GridView preset for a calendar month: seven equal, stretched columns on a white background.
 */
package com.tornenex.tracker.calendar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.GridView;

/**
 * Month grid: seven columns, one a weekday, as tall as all its rows so a parent that wraps its
 * content shows the whole month.
 */
public class CalendarGridView extends GridView {

	public CalendarGridView(Context context) {
		super(context);
		setNumColumns(7);
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.WHITE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measuring against the largest size a MeasureSpec can hold, in AT_MOST mode, makes the
		// grid report the full height of all its rows instead of scrolling inside a bounded
		// height.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
