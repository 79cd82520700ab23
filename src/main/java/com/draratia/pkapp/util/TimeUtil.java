package com.draratia.pkapp.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeUtil {
	/** Day of week of a "yyyy-MM-dd" date: 0 = Sunday .. 6 = Saturday; -1 if it cannot be read. */
	public static int getDayofweek(String date) {
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
			return c.get(Calendar.DAY_OF_WEEK) - 1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
