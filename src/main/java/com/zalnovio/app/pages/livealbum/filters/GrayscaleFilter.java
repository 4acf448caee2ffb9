package com.zalnovio.app.pages.livealbum.filters;

/**
 * Grey of the pixel's luminance (weights 77, 151, 28 of 256); alpha stays.
 */
public class GrayscaleFilter extends PointFilter {

	@Override
	public int filterRGB(int x, int y, int argb) {
		int grey = (((argb >> 16) & 0xff) * 77 + ((argb >> 8) & 0xff) * 151 + (argb & 0xff) * 28) >> 8;
		return (argb & 0xff000000) | (grey << 16) | (grey << 8) | grey;
	}
}
