package com.zalnovio.app.utils.businesshours;

import java.util.ArrayList;

/**
 * The opening periods of one day of the week (0 Sunday ... 6 Saturday).
 */
public class OpeningDay {

	private int mDay;
	/**
	 * This is null until set, and OpeningTime treats a null list as closed.
	 */
	private ArrayList<OpeningHours> mDayHours;

	public int getDay() {
		return mDay;
	}

	public void setDay(int day) {
		mDay = day;
	}

	public ArrayList<OpeningHours> getDayHours() {
		return mDayHours;
	}

	public void setDayHours(ArrayList<OpeningHours> dayHours) {
		mDayHours = dayHours;
	}
}
