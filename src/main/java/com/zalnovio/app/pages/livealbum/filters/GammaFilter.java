package com.zalnovio.app.pages.livealbum.filters;

/**
 * Gamma correction: each channel to the power 1 / gamma (above 1 brightens).
 */
public class GammaFilter extends TransferFilter {

	private float mGamma = 1;

	public void setGamma(float gamma) {
		mGamma = gamma;
	}

	@Override
	protected float transferFunction(float v) {
		return (float) Math.pow(v, 1.0 / mGamma);
	}
}
