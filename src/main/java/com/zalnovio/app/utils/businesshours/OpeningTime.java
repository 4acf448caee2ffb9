package com.zalnovio.app.utils.businesshours;

import java.util.Calendar;
import java.util.HashMap;
import java.util.SimpleTimeZone;

/**
 * A business's opening hours over the week, in the business's own time zone (its offset from UTC in hours;
 * NaN for the device's time zone).
 */
public class OpeningTime {

	private static final int SECONDS_IN_DAY = 24 * 3600;
	private static final int DAYS_IN_WEEK = 7;

	private boolean mAlwaysOpen;
	/**
	 * NaN means the device's own time zone.
	 */
	private double mTimezoneOffset = Double.NaN;
	private HashMap<Integer, OpeningDay> mOpeningDays = new HashMap<Integer, OpeningDay>();

	public boolean getAlwaysOpen() {
		return mAlwaysOpen;
	}

	public void setAlwaysOpen(boolean alwaysOpen) {
		mAlwaysOpen = alwaysOpen;
	}

	public void setTimezoneOffset(double timezoneOffset) {
		mTimezoneOffset = timezoneOffset;
	}

	public void setOpeningDay(OpeningDay openingDay) {
		// Days are keyed by day number, so setting a day again replaces the earlier one.
		mOpeningDays.put(openingDay.getDay(), openingDay);
	}

	public HashMap<Integer, OpeningDay> getOpeningDays() {
		return mOpeningDays;
	}

	/**
	 * @return whether the business is open now: in one of today's periods, or in a period of yesterday that runs
	 *         past midnight
	 */
	public boolean isOpenNow() {
		if (mAlwaysOpen) {
			return true;
		}
		Calendar now = Double.isNaN(mTimezoneOffset) ? Calendar.getInstance()
				: Calendar.getInstance(new SimpleTimeZone((int) Math.round(mTimezoneOffset * 3600 * 1000), "branch"));
		// Calendar counts Sunday as 1, so this gives 0 for Sunday through 6 for Saturday, matching
		// OpeningDay.
		int day = now.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int seconds = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
		// Yesterday is checked with the time moved on by a day. At 01:00 on Tuesday, Monday is
		// checked at 90000, which falls inside a 22:00 to 02:00 period (79200 to 93600). Sunday
		// wraps back to Saturday (6).
		return isOpen(day, seconds) || isOpen((day + DAYS_IN_WEEK - 1) % DAYS_IN_WEEK, seconds + SECONDS_IN_DAY);
	}

	private boolean isOpen(int day, int seconds) {
		OpeningDay openingDay = mOpeningDays.get(day);
		if (openingDay == null || openingDay.getDayHours() == null) {
			return false;
		}
		for (OpeningHours hours : openingDay.getDayHours()) {
			// An end at or before the start gains a day, so an end of 7200 becomes 93600. Equal
			// start and end therefore count as open for 24 hours.
			int end = hours.getEndTime() <= hours.getStartTime() ? hours.getEndTime() + SECONDS_IN_DAY : hours.getEndTime();
			if (hours.getStartTime() <= seconds && seconds < end) {
				return true;
			}
		}
		return false;
	}
}
