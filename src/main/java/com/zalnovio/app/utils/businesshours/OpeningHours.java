package com.zalnovio.app.utils.businesshours;

/**
 * One opening period of a day, in seconds from the day's midnight. An end at or before the start runs past
 * midnight into the next day.
 */
public class OpeningHours {

	/**
	 * Seconds from midnight. For example, 9:30 is 34200, and a start of 79200 with an end of 7200
	 * runs from 22:00 to 02:00.
	 */
	private int mStartTime;
	private int mEndTime;

	public int getStartTime() {
		return mStartTime;
	}

	public void setStartTime(int startTime) {
		mStartTime = startTime;
	}

	public int getEndTime() {
		return mEndTime;
	}

	public void setEndTime(int endTime) {
		mEndTime = endTime;
	}
}
