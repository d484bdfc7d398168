/*
 * Maps the 42 grid positions to consecutive days starting at mFirstCell, the Monday on or before
 * the first of the month, and binds each day to a cell. Position p is mFirstCell plus p days, so
 * getItem and getView agree and a position or cell id can be turned back into a date. The caller
 * sets the selection and the point dates through setSelectedDate and setPointDates. They take
 * effect on the next getView, so the caller must ask for a redraw. Today is fixed when the adapter
 * is built.
 */
package com.tornenex.tracker.calendar;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Six weeks, Monday first, around one month. Each cell is a LinearLayout with the id
 * position + 5000. A day of the month carries its Date as the tag and shows its number; days of
 * the weeks that belong to the neighbouring months are empty and have no tag. A day among the
 * point dates (days that have a track) shows a mark; the selected day is highlighted and today's
 * number is coloured.
 */
public class CalendarGridViewAdapter extends BaseAdapter {

	/**
	 * Six rows of seven always cover a month: at most 6 leading days plus 31 days is 37 cells.
	 */
	private static final int CELL_COUNT = 42;
	private static final int ID_BASE = 5000;

	private final Activity mActivity;
	/** The first day of the month shown. */
	private final Calendar calStartDate;
	/** The Monday of the first grid row. */
	private final Calendar mFirstCell;
	/**
	 * Taken once at construction, so an adapter still in use after midnight keeps marking the
	 * earlier day.
	 */
	private final Calendar calToday = Calendar.getInstance();
	private Calendar calSelected;
	private ArrayList<Calendar> mPointDates = new ArrayList<Calendar>();

	public CalendarGridViewAdapter(Activity activity, Calendar month) {
		mActivity = activity;
		calStartDate = Calendar.getInstance();
		// clear() zeroes the time fields, so the start is midnight on the 1st and the dates built
		// from it carry no time of day.
		calStartDate.clear();
		calStartDate.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
		mFirstCell = (Calendar) calStartDate.clone();
		// DAY_OF_WEEK runs from Sunday (1); days back to Monday: Monday 0 ... Sunday 6.
		int back = (calStartDate.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// A month that starts on a Wednesday (DAY_OF_WEEK 4) gives back 2, so the first cell is
		// the Monday two days earlier; a month that starts on a Monday gives 0.
		mFirstCell.add(Calendar.DAY_OF_MONTH, -back);
	}

	public Calendar getcalStartDate() {
		return calStartDate;
	}

	public void setSelectedDate(Calendar selected) {
		calSelected = selected;
	}

	public void setPointDates(ArrayList<Calendar> pointDates) {
		mPointDates = pointDates;
	}

	@Override
	public int getCount() {
		return CELL_COUNT;
	}

	@Override
	public Date getItem(int position) {
		Calendar day = (Calendar) mFirstCell.clone();
		// Calendar.add rolls across month and year ends, so positions past the month land in the
		// next month.
		day.add(Calendar.DAY_OF_MONTH, position);
		return day.getTime();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		// Two calendars match on year and day of year. A null on either side never matches, so
		// with no selection nothing is highlighted.
		return a != null && b != null && a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	private boolean isPointDate(Calendar day) {
		if (mPointDates != null) {
			// A linear scan for each cell; the list may have been replaced or set to null.
			for (Calendar point : mPointDates) {
				if (sameDay(point, day)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout cell = (LinearLayout) (convertView != null ? convertView
				: mActivity.getLayoutInflater().inflate(R.layout.calendar_grid_cell, parent, false));
		TextView dayText = (TextView) cell.findViewById(R.id.calendar_cell_day);
		View mark = cell.findViewById(R.id.calendar_cell_mark);
		// Ids run from 5000 to 5041, so subtracting 5000 from a cell's id gives its position back.
		cell.setId(position + ID_BASE);

		Date date = getItem(position);
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		boolean inMonth = day.get(Calendar.MONTH) == calStartDate.get(Calendar.MONTH)
				&& day.get(Calendar.YEAR) == calStartDate.get(Calendar.YEAR);
		// Days of the neighbouring months are fully reset and return early, because a recycled
		// cell may still carry a tag, colour or mark from an in-month day.
		if (!inMonth) {
			cell.setTag(null);
			cell.setBackgroundColor(Color.TRANSPARENT);
			dayText.setText("");
			mark.setVisibility(View.INVISIBLE);
			return cell;
		}
		// Only in-month cells carry a Date tag, so a null tag marks a cell that is not a day of
		// this month.
		cell.setTag(date);
		dayText.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
		boolean selected = sameDay(day, calSelected);
		cell.setBackgroundColor(selected ? Color.rgb(0, 203, 199) : Color.TRANSPARENT);
		// The selection wins over today: the selected day gets white text on the highlight.
		if (selected) {
			dayText.setTextColor(Color.WHITE);
		} else if (sameDay(day, calToday)) {
			dayText.setTextColor(Color.rgb(0, 150, 146));
		} else {
			dayText.setTextColor(Color.DKGRAY);
		}
		// INVISIBLE rather than GONE keeps the mark's space in the layout.
		mark.setVisibility(isPointDate(day) ? View.VISIBLE : View.INVISIBLE);
		return cell;
	}
}
