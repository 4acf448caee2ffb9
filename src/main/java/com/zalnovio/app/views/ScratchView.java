/*
 * Keeps a bitmap copy of the surface drawable and, along each finger path, clears a round-capped
 * stroke in it, so whatever lies beneath shows through where it is transparent. In parallel it
 * marks cells of a coarse grid that the brush passed over, so progress comes from a count rather
 * than from reading pixels. resetSurface rebuilds both the bitmap and the grid when the size or
 * drawable changes, which drops any earlier scratching, and onDraw only paints the bitmap.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A surface over what lies beneath it that the finger scratches away. As the finger moves the callback hears
 * how much is scratched off (percent of the surface) and how much still covers (0 to 1).
 */
public class ScratchView extends View {

	public interface OnScratchCallback {
		/**
		 * areaCovered is the percent of grid cells scratched (0 to 100); coverage is the fraction
		 * of cells not yet scratched (0 to 1).
		 */
		void onScratch(float areaCovered, float coverage);
	}

	/**
	 * The stroke width in dp; each progress cell is half this wide in pixels.
	 */
	private static final float BRUSH_DP = 24;

	private Drawable mSurfaceDrawable;
	private OnScratchCallback mOnScratchCallback;
	private Bitmap mSurface;
	private Canvas mSurfaceCanvas;
	private final Paint mErasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mBrush;
	/**
	 * One flag per cell, row-major at row * mColumns + column; mScratchedCount counts the set
	 * flags, so each cell is counted once.
	 */
	private boolean[] mScratchedCells;
	private int mColumns, mRows, mScratchedCount;
	private float mLastX, mLastY;

	public ScratchView(Context context) {
		this(context, null);
	}

	public ScratchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Converts dp to pixels: at density 2 the brush is 48 px and each cell 24 px.
		mBrush = BRUSH_DP * context.getResources().getDisplayMetrics().density;
		// CLEAR makes every pixel under the stroke transparent in the surface bitmap.
		mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mErasePaint.setStyle(Paint.Style.STROKE);
		mErasePaint.setStrokeCap(Paint.Cap.ROUND);
		mErasePaint.setStrokeWidth(mBrush);
	}

	public void setScratchSurfaceDrawable(Drawable drawable) {
		mSurfaceDrawable = drawable;
		// Before the first layout the size is 0, so no bitmap is made here and onSizeChanged draws
		// the drawable later.
		resetSurface(getWidth(), getHeight());
	}

	public void setOnScratchCallback(OnScratchCallback callback) {
		mOnScratchCallback = callback;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetSurface(w, h);
	}

	private void resetSurface(int width, int height) {
		// Rounded up so a partial edge cell still counts: a width of 100 with 24 px cells gives
		// ceil(4.17) = 5 columns.
		mColumns = Math.max(0, (int) Math.ceil(width / (mBrush / 2)));
		mRows = Math.max(0, (int) Math.ceil(height / (mBrush / 2)));
		mScratchedCells = new boolean[mColumns * mRows];
		mScratchedCount = 0;
		mSurface = null;
		if (width > 0 && height > 0) {
			mSurface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mSurfaceCanvas = new Canvas(mSurface);
			if (mSurfaceDrawable != null) {
				mSurfaceDrawable.setBounds(0, 0, width, height);
				mSurfaceDrawable.draw(mSurfaceCanvas);
			}
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A down draws a zero-length line, which the round cap turns into a dot, and marks the
			// cells around that point.
			scratch(x, y, x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			scratch(mLastX, mLastY, x, y);
			break;
		case MotionEvent.ACTION_UP:
			// Up is consumed without scratching or reporting; other actions return false and are
			// not consumed.
			return true;
		default:
			return false;
		}
		mLastX = x;
		mLastY = y;
		if (mOnScratchCallback != null) {
			float total = mScratchedCells.length;
			// With 5 of 20 cells scratched this reports 25 and 0.75.
			mOnScratchCallback.onScratch(mScratchedCount * 100f / total, 1 - mScratchedCount / total);
		}
		return true;
	}

	private void scratch(float fromX, float fromY, float toX, float toY) {
		if (mSurfaceCanvas != null) {
			mSurfaceCanvas.drawLine(fromX, fromY, toX, toY, mErasePaint);
		}
		float cell = mBrush / 2;
		// Samples the segment about every half brush so a fast move leaves no unmarked cells: a 60
		// px move with 24 px cells gives 2 steps, that is points at 0, 30 and 60.
		int steps = Math.max(1, (int) (Math.hypot(toX - fromX, toY - fromY) / cell));
		for (int i = 0; i <= steps; i++) {
			float x = fromX + (toX - fromX) * i / steps;
			float y = fromY + (toY - fromY) * i / steps;
			// Marks cells from one cell before to one cell after the point on each axis: y = 30
			// with 24 px cells spans rows 0 to 2.
			for (int row = (int) ((y - cell) / cell); row <= (int) ((y + cell) / cell); row++) {
				for (int column = (int) ((x - cell) / cell); column <= (int) ((x + cell) / cell); column++) {
					// Indexes off the grid (touches past an edge) are skipped, and a cell already
					// set does not raise the count again.
					if (row >= 0 && row < mRows && column >= 0 && column < mColumns && !mScratchedCells[row * mColumns + column]) {
						mScratchedCells[row * mColumns + column] = true;
						mScratchedCount++;
					}
				}
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mSurface != null) {
			// Cleared pixels are transparent, so what lies under the view shows there.
			canvas.drawBitmap(mSurface, 0, 0, null);
		}
	}
}
