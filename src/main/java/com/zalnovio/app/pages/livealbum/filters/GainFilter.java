package com.zalnovio.app.pages.livealbum.filters;

/**
 * Perlin's gain (contrast around the middle) then bias (brightness) of each channel; 0.5 changes nothing.
 */
public class GainFilter extends TransferFilter {

	private float mGain = 0.5f;
	private float mBias = 0.5f;

	public void setGain(float gain) {
		mGain = gain;
	}

	public void setBias(float bias) {
		mBias = bias;
	}

	@Override
	protected float transferFunction(float v) {
		float c = (1.0f / mGain - 2.0f) * (1.0f - 2.0f * v);
		float gained = v < 0.5f ? v / (c + 1.0f) : (c - v) / (c - 1.0f);
		return gained / ((1.0f / mBias - 2) * (1.0f - gained) + 1);
	}
}
