package com.zalnovio.app.utils;

import java.util.Locale;

/**
 * The device's units of distance: kilometres, or miles in the countries that measure in miles.
 */
public class UnitLocale {

	private static final double MILES_IN_KM = 0.621371;

	public static boolean isMetric() {
		String country = Locale.getDefault().getCountry();
		// Only the United States, Liberia and Myanmar count as using miles; every other country,
		// or no country, counts as metric.
		return !("US".equals(country) || "LR".equals(country) || "MM".equals(country));
	}

	public static double getDistanceFromKM(float km) {
		// For example, 10 km gives 6.21371 miles.
		return km * MILES_IN_KM;
	}
}
