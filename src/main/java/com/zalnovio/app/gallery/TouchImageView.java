/*
 * Turns touches into zoom and pan of its image. Every event goes to a scale detector and a gesture
 * detector, which update a zoom matrix and a scale factor kept between 1 and 4. applyZoom then
 * combines the fit-to-view matrix with the zoom matrix, or goes back to plain centring once the
 * scale returns to 1. Single taps go to the gallery fragment set through setGalleryFrag, and the
 * pager reads isZoomed to leave drags to this view.
 */
package com.zalnovio.app.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A gallery photo: pinch to zoom, drag while zoomed, a single tap shows or hides the gallery's bars.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private PhotoGalleryFragment mGalleryFrag;
	private float mScale = 1f;
	private final Matrix mZoomMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The new scale is clamped to [1, 4]: at 3 with a factor of 2 it stops at 4, and
				// the matrix is scaled by 4/3 about the pinch focus so that its total scale
				// matches mScale.
				float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
				mZoomMatrix.postScale(scale / mScale, scale / mScale, detector.getFocusX(), detector.getFocusY());
				mScale = scale;
				applyZoom();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mGalleryFrag != null) {
					mGalleryFrag.onSingleTap();
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (isZoomed()) {
					// The scroll distances are the finger's movement reversed, so negating them
					// moves the image along with the finger.
					mZoomMatrix.postTranslate(-distanceX, -distanceY);
					applyZoom();
				}
				// When the image is not zoomed, the scroll is reported as unhandled.
				return isZoomed();
			}
		});
	}

	public void setGalleryFrag(PhotoGalleryFragment galleryFrag) {
		mGalleryFrag = galleryFrag;
	}

	public boolean isZoomed() {
		return mScale > 1f;
	}

	private void applyZoom() {
		if (isZoomed()) {
			setScaleType(ScaleType.MATRIX);
			Matrix matrix = new Matrix();
			// The base matrix fits the drawable's intrinsic size into the view, centred, as
			// FIT_CENTER would; a missing drawable counts as 1 by 1.
			matrix.setRectToRect(new android.graphics.RectF(0, 0, getDrawable() == null ? 1 : getDrawable().getIntrinsicWidth(),
					getDrawable() == null ? 1 : getDrawable().getIntrinsicHeight()),
					new android.graphics.RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
			// The zoom is applied after the fit, so its focus points and pan offsets are in view
			// coordinates.
			matrix.postConcat(mZoomMatrix);
			setImageMatrix(matrix);
		} else {
			// Resetting at scale 1 drops any pan, so the next zoom starts from the fitted image.
			mZoomMatrix.reset();
			setScaleType(ScaleType.FIT_CENTER);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// Always returns true so that the detectors keep receiving the rest of each gesture.
		return true;
	}
}
