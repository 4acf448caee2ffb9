package com.zalnovio.app.views;

/**
 * Told when a view's size changes.
 */
public interface OnSizeChangedListener {
	/**
	 * This receives the new width and height in pixels, with no old size.
	 */
	void onSizeChanged(int width, int height);
}
