package com.zalnovio.app.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.zalnovio.app.DeviceSettings;

public class Display {

	/**
	 * Phones show the app in portrait; tablets follow the device.
	 */
	public static void setActivityOrientation(Activity activity) {
		// SCREEN_ORIENTATION_UNSPECIFIED leaves rotation to the system on tablets, while phones
		// are held in portrait.
		activity.setRequestedOrientation(DeviceSettings.isTablet() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
