package com.zalnovio.app.pages.loyaltyprogram.animation;

import android.animation.Animator;

/**
 * An animator listener that does nothing unless told: override only what matters.
 */
public class AnimatorListenerWrapper implements Animator.AnimatorListener {

	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
