package com.zalnovio.app.animation;

import android.animation.TimeInterpolator;

/**
 * Goes a little past the end, then settles back on it, as if pulled by a spring.
 */
public class TensionInterpolator implements TimeInterpolator {

	private static final float TENSION = 2.0f;

	@Override
	public float getInterpolation(float t) {
		t -= 1.0f;
		// Gives 0 at t=0 and 1 at t=1, and peaks near 1.13 around t=0.56.
		return t * t * ((TENSION + 1) * t + TENSION) + 1.0f;
	}
}
