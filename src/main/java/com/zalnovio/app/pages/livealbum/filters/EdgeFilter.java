/*
 * Runs both Sobel kernels over each colour channel of every pixel's 3x3 neighbourhood, using
 * BumpFilter.pixel for edges, and writes each channel's gradient length into a new array.
 */
package com.zalnovio.app.pages.livealbum.filters;

/**
 * Edges (Sobel): each colour channel's gradient length, so flat areas turn black; alpha stays.
 */
public class EdgeFilter {

	private static final int[] SOBEL_H = { -1, -2, -1, 0, 0, 0, 1, 2, 1 };
	private static final int[] SOBEL_V = { -1, 0, 1, -2, 0, 2, -1, 0, 1 };

	public int[] filter(int[] argb, int width, int height) {
		int[] result = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int[] h = new int[3];
				int[] v = new int[3];
				for (int k = 0; k < 9; k++) {
					int pixel = BumpFilter.pixel(argb, width, height, x + k % 3 - 1, y + k / 3 - 1);
					for (int c = 0; c < 3; c++) {
						// c = 0, 1, 2 selects red, green and blue (shifts 16, 8, 0).
						int value = (pixel >> (16 - 8 * c)) & 0xff;
						h[c] += SOBEL_H[k] * value;
						v[c] += SOBEL_V[k] * value;
					}
				}
				int out = argb[y * width + x] & 0xff000000;
				for (int c = 0; c < 3; c++) {
					// A sharp vertical step from 0 to 255 gives h = 0 and v = 4 * 255 = 1020;
					// divided by 1.8 that is 566, which clamps to 255.
					out |= PointFilter.clamp((int) (Math.sqrt(h[c] * h[c] + v[c] * v[c]) / 1.8)) << (16 - 8 * c);
				}
				result[y * width + x] = out;
			}
		}
		return result;
	}
}
