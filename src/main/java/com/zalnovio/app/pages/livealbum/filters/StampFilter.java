package com.zalnovio.app.pages.livealbum.filters;

/**
 * A rubber stamp look: the image blurred (radius), then each pixel black or white by its brightness
 * against the threshold (0..1), with a soft band of the softness's width between.
 */
public class StampFilter extends PointFilter {

	private int mRadius = 5;
	private float mThreshold = 0.5f;
	private float mSoftness = 0;
	private int mBlack = 0xff000000;
	private int mWhite = 0xffffffff;
	private float mLower;
	private float mUpper;

	public void setRadius(int radius) {
		mRadius = radius;
	}

	public void setThreshold(float threshold) {
		mThreshold = threshold;
	}

	public void setSoftness(float softness) {
		mSoftness = softness;
	}

	public void setBlack(int black) {
		mBlack = black;
	}

	public void setWhite(int white) {
		mWhite = white;
	}

	@Override
	public int[] filter(int[] argb, int width, int height) {
		mLower = 255 * 3 * (mThreshold - mSoftness * 0.5f);
		mUpper = 255 * 3 * (mThreshold + mSoftness * 0.5f);
		return super.filter(blur(argb, width, height), width, height);
	}

	@Override
	public int filterRGB(int x, int y, int argb) {
		float sum = ((argb >> 16) & 0xff) + ((argb >> 8) & 0xff) + (argb & 0xff);
		float t;
		if (sum < mLower) {
			t = 0;
		} else if (sum >= mUpper) {
			t = 1;
		} else {
			t = (sum - mLower) / (mUpper - mLower);
			t = t * t * (3 - 2 * t);
		}
		int mixed = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int black = (mBlack >>> shift) & 0xff;
			int white = (mWhite >>> shift) & 0xff;
			mixed |= ((int) (black + t * (white - black)) & 0xff) << shift;
		}
		return mixed;
	}

	/** A Gaussian blur of the colour channels, across then down, edges repeated. */
	private int[] blur(int[] argb, int width, int height) {
		if (mRadius < 1) {
			return argb;
		}
		float sigma = mRadius / 3.0f;
		float[] kernel = new float[2 * mRadius + 1];
		float total = 0;
		for (int i = -mRadius; i <= mRadius; i++) {
			kernel[i + mRadius] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
			total += kernel[i + mRadius];
		}
		int[] across = new int[argb.length];
		int[] down = new int[argb.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				across[y * width + x] = blurAt(argb, width, height, x, y, 1, 0, kernel, total);
			}
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				down[y * width + x] = blurAt(across, width, height, x, y, 0, 1, kernel, total);
			}
		}
		return down;
	}

	private int blurAt(int[] argb, int width, int height, int x, int y, int dx, int dy, float[] kernel, float total) {
		float r = 0;
		float g = 0;
		float b = 0;
		for (int i = -mRadius; i <= mRadius; i++) {
			int pixel = BumpFilter.pixel(argb, width, height, x + i * dx, y + i * dy);
			float weight = kernel[i + mRadius];
			r += weight * ((pixel >> 16) & 0xff);
			g += weight * ((pixel >> 8) & 0xff);
			b += weight * (pixel & 0xff);
		}
		return (argb[y * width + x] & 0xff000000) | (clamp(Math.round(r / total)) << 16) | (clamp(Math.round(g / total)) << 8) | clamp(Math.round(b / total));
	}
}
