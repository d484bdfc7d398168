/*
 * Passes its arguments straight to DatePickerDialog; monthOfYear is zero-based as in Calendar, so
 * January is 0.
 */
package com.tornenex.tracker.view;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * Date picker dialog, with or without an explicit theme.
 */
public class MyDatePickerDialog extends DatePickerDialog {

	/**
	 * theme is a style resource id applied to the dialog.
	 */
	public MyDatePickerDialog(Context context, int theme, OnDateSetListener listener, int year,
			int monthOfYear, int dayOfMonth) {
		super(context, theme, listener, year, monthOfYear, dayOfMonth);
	}

	public MyDatePickerDialog(Context context, OnDateSetListener listener, int year,
			int monthOfYear, int dayOfMonth) {
		super(context, listener, year, monthOfYear, dayOfMonth);
	}
}
