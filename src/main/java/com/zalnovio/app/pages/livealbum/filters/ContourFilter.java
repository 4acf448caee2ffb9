package com.zalnovio.app.pages.livealbum.filters;

/**
 * Contour lines: the brightness cut into levels (shifted by offset), and a black line, as strong as the
 * brightness changes there (times scale), drawn over the image where neighbouring pixels fall in different
 * levels.
 */
public class ContourFilter {

	private float mLevels = 5;
	private float mScale = 1;
	private float mOffset = 0;

	public void setLevels(int levels) {
		mLevels = levels;
	}

	public void setScale(float scale) {
		mScale = scale;
	}

	public void setOffset(float offset) {
		mOffset = offset;
	}

	public int[] filter(int[] argb, int width, int height) {
		int[] level = new int[256];
		int offset = (int) (mOffset * 256 / mLevels);
		for (int i = 0; i < 256; i++) {
			level[i] = PointFilter.clamp((int) (255 * Math.floor(mLevels * (i + offset) / 256) / (mLevels - 1) - offset));
		}
		int[] result = argb.clone();
		for (int y = 1; y < height - 1; y++) {
			for (int x = 1; x < width - 1; x++) {
				int nw = PointFilter.brightness(argb[(y - 1) * width + x - 1]);
				int ne = PointFilter.brightness(argb[(y - 1) * width + x]);
				int sw = PointFilter.brightness(argb[y * width + x - 1]);
				int se = PointFilter.brightness(argb[y * width + x]);
				if (level[nw] != level[ne] || level[nw] != level[sw] || level[ne] != level[se] || level[sw] != level[se]) {
					int v = Math.min(255, (int) (mScale * (Math.abs(nw - ne) + Math.abs(nw - sw) + Math.abs(ne - se) + Math.abs(sw - se))));
					int pixel = argb[y * width + x];
					int keep = 255 - v;
					result[y * width + x] = (pixel & 0xff000000) | ((((pixel >> 16) & 0xff) * keep / 255) << 16)
							| ((((pixel >> 8) & 0xff) * keep / 255) << 8) | ((pixel & 0xff) * keep / 255);
				}
			}
		}
		return result;
	}
}
