package com.zalnovio.app.pages.livealbum.filters;

/**
 * Solarization: each channel's distance from the middle, doubled.
 */
public class SolarizeFilter extends TransferFilter {

	@Override
	protected float transferFunction(float v) {
		return v > 0.5f ? 2 * (v - 0.5f) : 2 * (0.5f - v);
	}
}
