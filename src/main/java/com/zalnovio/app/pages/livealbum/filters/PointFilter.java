/*
 * filter walks the pixels row by row, with i equal to y * width + x, and passes each one with its
 * coordinates to filterRGB.
 */
package com.zalnovio.app.pages.livealbum.filters;

/**
 * A filter that changes each ARGB pixel by itself.
 */
public abstract class PointFilter {

	public int[] filter(int[] argb, int width, int height) {
		int[] result = new int[width * height];
		for (int y = 0, i = 0; y < height; y++) {
			for (int x = 0; x < width; x++, i++) {
				result[i] = filterRGB(x, y, argb[i]);
			}
		}
		return result;
	}

	public abstract int filterRGB(int x, int y, int argb);

	static int clamp(int c) {
		return c < 0 ? 0 : c > 255 ? 255 : c;
	}

	static int brightness(int argb) {
		// A plain average of the channels; pure red gives 85.
		return (((argb >> 16) & 0xff) + ((argb >> 8) & 0xff) + (argb & 0xff)) / 3;
	}
}
