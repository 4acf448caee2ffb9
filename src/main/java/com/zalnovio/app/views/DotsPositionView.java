/*
 * Draws mDotsCount circles of diameter mDotSize in a horizontally centred row, mDotsSpacing apart.
 * The dot at mSelectedPosition gets the selected colour and the rest get the empty colour. Setters
 * that change the row's size request a new layout; colour and selection setters only redraw.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, the selected page's dot in its own colour.
 */
public class DotsPositionView extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mDotSize;
	private int mDotsSpacing;
	private int mEmptyDotColor;
	private int mSelectedDotColor;
	private int mDotsCount;
	private int mSelectedPosition;

	public DotsPositionView(Context context) {
		this(context, null);
	}

	public DotsPositionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDotSize(int dotSize) {
		mDotSize = dotSize;
		requestLayout();
	}

	public void setDotsSpacing(int dotsSpacing) {
		mDotsSpacing = dotsSpacing;
		requestLayout();
	}

	public void setEmptyDotColor(int color) {
		mEmptyDotColor = color;
		invalidate();
	}

	public void setSelectedDotColor(int color) {
		mSelectedDotColor = color;
		invalidate();
	}

	public void setDotsCount(int dotsCount) {
		mDotsCount = dotsCount;
		requestLayout();
	}

	public void setSelectedPosition(int position) {
		mSelectedPosition = position;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Row width is the dots plus the gaps between them: 3 dots of 10 px with 6 px spacing give
		// 3*10 + 2*6 = 42 px, and no dots give 0 rather than a negative gap. Height is one dot,
		// and resolveSize lets the parent's spec override both.
		int width = mDotsCount == 0 ? 0 : mDotsCount * mDotSize + (mDotsCount - 1) * mDotsSpacing;
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(mDotSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int rowWidth = mDotsCount == 0 ? 0 : mDotsCount * mDotSize + (mDotsCount - 1) * mDotsSpacing;
		float radius = mDotSize / 2f;
		// The row is centred in the view's full width, and x is the first dot's centre, hence the
		// added radius. A selected position outside 0..count-1 leaves every dot in the empty
		// colour.
		float x = (getWidth() - rowWidth) / 2f + radius;
		float y = getHeight() / 2f;
		for (int i = 0; i < mDotsCount; i++) {
			mPaint.setColor(i == mSelectedPosition ? mSelectedDotColor : mEmptyDotColor);
			canvas.drawCircle(x, y, radius, mPaint);
			x += mDotSize + mDotsSpacing;
		}
	}
}
