package com.zalnovio.app.pages.loyaltyprogram.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Resizes a view from its size to the given one, and moves its top margin when asked.
 */
public class ResizeAnimation extends Animation {

	private final View mView;
	private final float mFromWidth;
	private final float mFromHeight;
	private final float mToWidth;
	private final float mToHeight;
	private int mFromMarginTop;
	private int mToMarginTop;
	private boolean mMoveMarginTop;

	public ResizeAnimation(View view, float toWidth, float toHeight) {
		mView = view;
		// The start size is read here, so build this after the view is laid out; before layout
		// both are 0 and the view grows from nothing.
		mFromWidth = view.getWidth();
		mFromHeight = view.getHeight();
		mToWidth = toWidth;
		mToHeight = toHeight;
	}

	public void setToLayoutMarginTop(int marginTop) {
		ViewGroup.LayoutParams params = mView.getLayoutParams();
		if (params instanceof ViewGroup.MarginLayoutParams) {
			// The start margin is the one in place when this is called, not when the animation
			// starts.
			mFromMarginTop = ((ViewGroup.MarginLayoutParams) params).topMargin;
			mToMarginTop = marginTop;
			mMoveMarginTop = true;
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams params = mView.getLayoutParams();
		// Linear between the two sizes; from 100 to 300 at interpolatedTime 0.25 gives 150.
		params.width = (int) (mFromWidth + (mToWidth - mFromWidth) * interpolatedTime);
		params.height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
		if (mMoveMarginTop) {
			((ViewGroup.MarginLayoutParams) params).topMargin = (int) (mFromMarginTop + (mToMarginTop - mFromMarginTop) * interpolatedTime);
		}
		// Changing the params alone does not lay the view out again.
		mView.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		// True, because the view's size changes every frame.
		return true;
	}
}
