/*
 * Convolves every pixel's 3x3 neighbourhood with KERNEL into a new array. pixel() clamps
 * coordinates, so border pixels reuse the edge pixels; EdgeFilter shares it.
 */
package com.zalnovio.app.pages.livealbum.filters;

/**
 * A bump (relief) look: the 3x3 kernel -1 -1 0 / -1 1 1 / 0 1 1 over each colour channel, edges repeated;
 * alpha stays.
 */
public class BumpFilter {

	private static final int[] KERNEL = { -1, -1, 0, -1, 1, 1, 0, 1, 1 };

	public int[] filter(int[] argb, int width, int height) {
		int[] result = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int r = 0;
				int g = 0;
				int b = 0;
				for (int k = 0; k < 9; k++) {
					// k % 3 - 1 and k / 3 - 1 map k 0..8 to offsets -1..1; for example, k = 5
					// gives (+1, 0).
					int pixel = pixel(argb, width, height, x + k % 3 - 1, y + k / 3 - 1);
					r += KERNEL[k] * ((pixel >> 16) & 0xff);
					g += KERNEL[k] * ((pixel >> 8) & 0xff);
					b += KERNEL[k] * (pixel & 0xff);
				}
				// The kernel sums to 1, so a flat area keeps its colour; clamp keeps each channel
				// within 0..255.
				result[y * width + x] = (argb[y * width + x] & 0xff000000) | (PointFilter.clamp(r) << 16) | (PointFilter.clamp(g) << 8) | PointFilter.clamp(b);
			}
		}
		return result;
	}

	static int pixel(int[] argb, int width, int height, int x, int y) {
		return argb[Math.min(height - 1, Math.max(0, y)) * width + Math.min(width - 1, Math.max(0, x))];
	}
}
