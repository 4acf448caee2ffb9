/*
 * Supplies DateTimeFormatter with the device's first day of the week, its 12/24-hour setting and
 * java.text.DateFormat styles in the default locale.
 */
package com.zalnovio.app.utils.DateTime;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

/**
 * Dates and times in the device locale's formats.
 */
class DeviceFormatter implements DateTimeFormatter.FormattingSupplier {

	@Override
	public int getFirstDayOfWeek() {
		return Calendar.getInstance().getFirstDayOfWeek();
	}

	@Override
	public boolean uses24HoursFormat(Context context) {
		return DateFormat.is24HourFormat(context);
	}

	@Override
	public String format(int output, Date date, int format) {
		// FORMAT_MEDIUM maps to MEDIUM; any other format value falls to SHORT.
		int style = DateTimeFormatter.FORMAT_MEDIUM == format ? java.text.DateFormat.MEDIUM : java.text.DateFormat.SHORT;
		switch (output) {
		case DateTimeFormatter.OUTPUT_DATE:
			return java.text.DateFormat.getDateInstance(style).format(date);
		case DateTimeFormatter.OUTPUT_TIME:
		// A time list is formatted like a single time; an output value not listed here returns
		// null.
		case DateTimeFormatter.OUTPUT_TIME_LIST:
			return java.text.DateFormat.getTimeInstance(style).format(date);
		case DateTimeFormatter.OUTPUT_DATE_TIME:
			return java.text.DateFormat.getDateTimeInstance(style, style).format(date);
		default:
			return null;
		}
	}
}
