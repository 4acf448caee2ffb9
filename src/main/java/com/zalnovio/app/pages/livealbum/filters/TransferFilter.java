package com.zalnovio.app.pages.livealbum.filters;

/**
 * A filter that maps each colour channel (0..1) through the same function; alpha stays.
 */
public abstract class TransferFilter extends PointFilter {

	private int[] mTable;

	protected abstract float transferFunction(float v);

	@Override
	public int[] filter(int[] argb, int width, int height) {
		mTable = new int[256];
		for (int i = 0; i < 256; i++) {
			mTable[i] = clamp((int) (255 * transferFunction(i / 255.0f)));
		}
		return super.filter(argb, width, height);
	}

	@Override
	public int filterRGB(int x, int y, int argb) {
		return (argb & 0xff000000) | (mTable[(argb >> 16) & 0xff] << 16) | (mTable[(argb >> 8) & 0xff] << 8) | mTable[argb & 0xff];
	}
}
