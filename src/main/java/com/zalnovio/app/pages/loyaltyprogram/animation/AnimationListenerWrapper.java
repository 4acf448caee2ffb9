package com.zalnovio.app.pages.loyaltyprogram.animation;

import android.view.animation.Animation;

/**
 * An animation listener that does nothing unless told: override only what matters.
 */
public class AnimationListenerWrapper implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
