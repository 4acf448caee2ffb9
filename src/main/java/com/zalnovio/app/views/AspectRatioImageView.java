package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image as wide as its place, as high as its width times the aspect ratio (height / width); a ratio of
 * 0 or less leaves the height to the layout.
 */
public class AspectRatioImageView extends ImageView {

	private float mAspectRatio;

	public AspectRatioImageView(Context context) {
		super(context);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAspectRatio(float aspectRatio) {
		// Only a changed ratio asks for a new layout.
		if (mAspectRatio != aspectRatio) {
			mAspectRatio = aspectRatio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mAspectRatio > 0) {
			int width = getMeasuredWidth();
			// The height from the parent is overridden. For example, width 400 with ratio 0.5625
			// gives height 225.
			setMeasuredDimension(width, Math.round(width * mAspectRatio));
		}
	}
}
