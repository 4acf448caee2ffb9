package com.zalnovio.app.pages.livealbum.filters;

/**
 * Inverts the colours; alpha stays.
 */
public class InvertFilter extends PointFilter {

	@Override
	public int filterRGB(int x, int y, int argb) {
		return argb ^ 0x00ffffff;
	}
}
