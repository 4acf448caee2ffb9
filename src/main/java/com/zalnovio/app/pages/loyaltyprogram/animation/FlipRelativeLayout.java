package com.zalnovio.app.pages.loyaltyprogram.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.zalnovio.app.R;

/**
 * A card with two faces, the front (front_card_layout) and the back (back_card_layout): it shows one at a
 * time and flips between them, turning around its vertical axis.
 */
public class FlipRelativeLayout extends RelativeLayout {

	private static final int FLIP_DURATION = 500;

	private boolean mFlipped;

	public FlipRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isFlipped() {
		return mFlipped;
	}

	public int getFlippedViewId() {
		return R.id.back_card_layout;
	}

	public void toggleFlip() {
		setFlipped(!mFlipped, true);
	}

	public void setFlipped(final boolean flipped, boolean animate) {
		if (flipped == mFlipped) {
			return;
		}
		mFlipped = flipped;
		final View from = findViewById(flipped ? R.id.front_card_layout : R.id.back_card_layout);
		View to = findViewById(flipped ? R.id.back_card_layout : R.id.front_card_layout);
		if (!animate) {
			to.setVisibility(View.VISIBLE);
			from.setVisibility(View.GONE);
			return;
		}
		to.setVisibility(View.INVISIBLE);
		to.bringToFront();
		FlipAnimator animator = new FlipAnimator(this).setFlipToView(to);
		animator.setRotationReversed(!flipped);
		animator.setDuration(FLIP_DURATION);
		animator.setAnimationListener(new AnimationListenerWrapper() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (mFlipped == flipped) {
					from.setVisibility(View.GONE);
				}
			}
		});
		startAnimation(animator);
	}
}
