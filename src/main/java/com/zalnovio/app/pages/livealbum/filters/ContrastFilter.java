package com.zalnovio.app.pages.livealbum.filters;

/**
 * Brightness (a factor) then contrast (a factor around the middle) of each channel.
 */
public class ContrastFilter extends TransferFilter {

	private float mBrightness = 1;
	private float mContrast = 1;

	public void setBrightness(float brightness) {
		mBrightness = brightness;
	}

	public void setContrast(float contrast) {
		mContrast = contrast;
	}

	@Override
	protected float transferFunction(float v) {
		return (v * mBrightness - 0.5f) * mContrast + 0.5f;
	}
}
