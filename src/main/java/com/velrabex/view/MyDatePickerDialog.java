/*
 * Adds nothing to DatePickerDialog: the constructor passes its arguments straight through, and the
 * month is zero-based, as in the platform dialog.
 */
package com.velrabex.view;

import android.app.DatePickerDialog;
import android.content.Context;

/** The birthday picker: the listener gets the date when the user confirms it. */
public class MyDatePickerDialog extends DatePickerDialog {

	public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear,
			int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}
}
