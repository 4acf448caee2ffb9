/*
 * Plays four sideways steps (right, left, right, back to centre) as one AnimatorSet, and restarts
 * that same set until it has run mNumOfShakes times. Then it calls the listener once.
 */
package com.zalnovio.app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Shakes a view sideways a number of times, then tells the listener.
 */
public class ShakeAnimation extends AbstractAnimation {

	/**
	 * Offset of each step, in pixels, since the steps animate translationX.
	 */
	private static final float SHAKE_DISTANCE = 20;

	private final View mView;
	private int mNumOfShakes = 2;
	private long mDuration = 500;
	private int mShakeCount;

	public ShakeAnimation(View view) {
		mView = view;
	}

	public ShakeAnimation setNumOfShakes(int numOfShakes) {
		mNumOfShakes = numOfShakes;
		return this;
	}

	public ShakeAnimation setDuration(long duration) {
		mDuration = duration;
		return this;
	}

	@Override
	public void animate() {
		final AnimatorSet shake = new AnimatorSet();
		// Single-value animators start from the view's current translation, so each step goes on
		// from where the last one ended.
		shake.playSequentially(ObjectAnimator.ofFloat(mView, View.TRANSLATION_X, SHAKE_DISTANCE),
				ObjectAnimator.ofFloat(mView, View.TRANSLATION_X, -SHAKE_DISTANCE),
				ObjectAnimator.ofFloat(mView, View.TRANSLATION_X, SHAKE_DISTANCE),
				ObjectAnimator.ofFloat(mView, View.TRANSLATION_X, 0));
		// Each of the four steps gets a quarter of one shake's share: the default 500 / 2 / 4
		// gives 62 ms per step. The max calls avoid dividing by zero shakes and keep at least 1
		// ms.
		shake.setDuration(Math.max(1, mDuration / Math.max(1, mNumOfShakes) / 4));
		shake.setInterpolator(new AccelerateDecelerateInterpolator());
		// Reset so that calling animate again counts from zero.
		mShakeCount = 0;
		shake.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mShakeCount++;
				// With zero or negative shakes the set still plays once, since the count reaches 1
				// before this check.
				if (mShakeCount < mNumOfShakes) {
					shake.start();
				} else if (mListener != null) {
					mListener.onAnimationEnd(ShakeAnimation.this);
				}
			}
		});
		shake.start();
	}
}
