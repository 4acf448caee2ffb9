package com.zalnovio.app.pages.livealbum.filters;

/**
 * Emboss: the image's brightness taken as a height field lit from a direction (azimuth, elevation in
 * radians); the result is the grey of the light each point gets. bumpHeight scales the heights (0 is flat).
 */
public class EmbossFilter {

	private static final float PIXEL_SCALE = 255.9f;

	private float mAzimuth = 135 * (float) Math.PI / 180;
	private float mElevation = 30 * (float) Math.PI / 180;
	private float mWidth45 = 3;

	public void setAzimuth(float azimuth) {
		mAzimuth = azimuth;
	}

	public void setElevation(float elevation) {
		mElevation = elevation;
	}

	public void setBumpHeight(float bumpHeight) {
		mWidth45 = 3 * bumpHeight;
	}

	public int[] filter(int[] argb, int width, int height) {
		double lx = Math.cos(mAzimuth) * Math.cos(mElevation) * PIXEL_SCALE;
		double ly = Math.sin(mAzimuth) * Math.cos(mElevation) * PIXEL_SCALE;
		double lz = Math.sin(mElevation) * PIXEL_SCALE;
		// the normal's x and y against its z (6 * 255 / width45), which a flat field makes infinite
		double scale = mWidth45 / (6 * 255.0);
		int[] result = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				double shade = lz;
				if (x > 0 && y > 0 && x < width - 1 && y < height - 1) {
					int nx = bright(argb, width, x - 1, y - 1) + bright(argb, width, x - 1, y) + bright(argb, width, x - 1, y + 1)
							- bright(argb, width, x + 1, y - 1) - bright(argb, width, x + 1, y) - bright(argb, width, x + 1, y + 1);
					int ny = bright(argb, width, x - 1, y + 1) + bright(argb, width, x, y + 1) + bright(argb, width, x + 1, y + 1)
							- bright(argb, width, x - 1, y - 1) - bright(argb, width, x, y - 1) - bright(argb, width, x + 1, y - 1);
					if (nx != 0 || ny != 0) {
						double light = nx * scale * lx + ny * scale * ly + lz;
						shade = light < 0 ? 0 : light / Math.sqrt(nx * scale * nx * scale + ny * scale * ny * scale + 1);
					}
				}
				int grey = PointFilter.clamp((int) shade);
				result[y * width + x] = 0xff000000 | (grey << 16) | (grey << 8) | grey;
			}
		}
		return result;
	}

	private static int bright(int[] argb, int width, int x, int y) {
		return PointFilter.brightness(argb[y * width + x]);
	}
}
