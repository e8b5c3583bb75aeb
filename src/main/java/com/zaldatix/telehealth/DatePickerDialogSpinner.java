package com.zaldatix.telehealth;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * Date picker dialog that shows the day, month and year spinners instead of a calendar.
 */
public class DatePickerDialogSpinner extends DatePickerDialog {

	public DatePickerDialogSpinner(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
		// The Holo dialog theme gives the date picker its spinner mode.
		super(context, android.R.style.Theme_Holo_Light_Dialog, listener, year, month, dayOfMonth);
	}
}
