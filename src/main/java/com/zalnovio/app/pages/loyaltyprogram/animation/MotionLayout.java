/*
 * Lets the user drag a supplied content view downward by changing its translationY, keeping it
 * between 0 and mThreshold pixels, and animates it back to rest when the finger lifts.
 * setContentLayout must be called first; until then, or while motion is disabled, onTouchEvent
 * refuses the gesture. The first handled touch looks up the current ViewPager page as the top card
 * and its locked-card child. When top scaling is enabled, that child fades in during a drag and
 * out on release. The finger is followed by pointer id and handed to another pointer when it
 * lifts. For pull-to-refresh, the class only stores the listener and a refreshable flag.
 */
package com.zalnovio.app.pages.loyaltyprogram.animation;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.animation.TensionInterpolator;
import com.zalnovio.app.pages.generic.IPullToRefreshView;

public class MotionLayout extends RelativeLayout implements IPullToRefreshView {

	/**
	 * Sentinel for mActivePointerId when no pointer is followed; it is set when a drag ends.
	 */
	public static final int INVALID_POINTER_ID = -1;
	public static final int PULL_TO_REFRESH_MAX_VALUE = 50;
	private static int REFRESH_PULL_AREA = -1;
	private final static double DISORDERED_MAX_ROTATION_RADIANS = Math.PI / 64;
	private boolean mDragging;
	private int mTouchSlop;
	private float startY;
	private View mContentLayout;
	private View mTopLayout;
	private View mLockedCardLayout;
	private ViewPager mViewPager;
	/**
	 * Upper bound in pixels for the content's translationY while dragging.
	 */
	private int mThreshold = 245;
	private final Rect childRect = new Rect();
	/**
	 * Reused to hold the inverse of this layout's matrix when a touch point is mapped to a pivot,
	 * so no Matrix is allocated per touch.
	 */
	private final Matrix mMatrix = new Matrix();
	private PullToRefreshListener mListener;
	private boolean mPullDownEnabled;

	public MotionLayout(Context context) {
		super(context);
		init(context);
	}

	public MotionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MotionLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MotionLayout(Context context, AttributeSet attrs, int defStyleAttr,
						int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);

	}

	private float mLastTouchX;
	private float mLastTouchY;
	/**
	 * Holds a pointer id rather than an index, because a pointer's index can change as other
	 * fingers go down or up.
	 */
	private int mActivePointerId = INVALID_POINTER_ID;
	private boolean motionEnabled = true;

	public boolean isMotionEnabled() {
		return motionEnabled;
	}

	private boolean mTopScaleEnabled = true;

	/**
	 * Enables or disables dragging of the content layout.
	 * When top scaling is disabled the drag threshold is lowered.
	 */
	public void setMotionEnabled(boolean enable, boolean zoomEnabled) {
		this.motionEnabled = enable;
		this.mTopScaleEnabled  = zoomEnabled;

		// Once lowered to 120, the threshold stays there, because a later call with zoomEnabled
		// true does not restore 245.
		if (!zoomEnabled) {
			this.mThreshold = 120;
		}
	}


	/**
	 * Whether the locked card overlay is shown while the content is dragged.
	 */
	public boolean isTopScaleEnabled() {
		return mTopScaleEnabled;
	}


	@Override
	public boolean onTouchEvent(MotionEvent ev) {

        // Returning false here for ACTION_DOWN means Android sends the rest of that gesture
        // elsewhere.
        if (mContentLayout == null || !isMotionEnabled())
        {
            return false;
        }

		if (mTopLayout == null && mViewPager != null)
		{
			// Finds the page whose tag equals the current item index as a boxed Integer. The
			// lookup only runs while mTopLayout is null, so the first page found is kept for later
			// gestures.
			this.mTopLayout = mViewPager.findViewWithTag(mViewPager.getCurrentItem());
			if (mTopLayout != null)
			{
				this.mLockedCardLayout = mTopLayout.findViewById(R.id.locked_card_layout);
			}
		}

			final int action = ev.getActionMasked();

			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				final int pointerIndex = ev.getActionIndex();
				final float y = ev.getY(pointerIndex);

				// Remember where we started (for dragging)
				mLastTouchY = y;
				// Save the ID of this pointer (for dragging)
				mActivePointerId = ev.getPointerId(pointerIndex);

				// Takes y relative to the content's top and maps it through this layout's inverse
				// matrix, so the pivot lands under the finger in untransformed coordinates.
				final float[] touchPoint = { y - mContentLayout.getTop() };
		        this.getMatrix().invert(mMatrix);
		        mMatrix.mapPoints(touchPoint);
		        this.setPivotY(touchPoint[0]);

				// Claiming ACTION_DOWN is what makes the later MOVE and UP events arrive here.
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {

				// A tap that never passed the touch slop leaves the content and cards untouched.
				if (mDragging) {
					mDragging = false;
					mActivePointerId = INVALID_POINTER_ID;

					// Over 250 ms, sends the content back to translationY 0 and its pivot back to
					// its vertical centre.
					final PropertyValuesHolder animTranslationY = PropertyValuesHolder
							.ofFloat("translationY", 0);
					final PropertyValuesHolder animPivotY = PropertyValuesHolder
							.ofFloat("pivotY", mContentLayout.getHeight() / 2.0f);

					final ValueAnimator anim = ObjectAnimator.ofPropertyValuesHolder(
							mContentLayout, animTranslationY, animPivotY)
							.setDuration(250);

					anim.setInterpolator(new AccelerateInterpolator());
					anim.start();

                    // restore top card
                    if (mTopLayout != null){
                        mTopLayout.animate()
                                .setDuration(250)
                                .setInterpolator(new TensionInterpolator())
                                .scaleX(1f)
                                .scaleY(1f);
                    }

					if (isTopScaleEnabled() && mLockedCardLayout != null)
					{
						mLockedCardLayout.animate()
							.setDuration(200)
							.alpha(0);

						// Resetting the flag lets the next drag fade the locked card in again.
						mLockedCardVisible = false;
					}
				}
				
				return true;
			}
			case MotionEvent.ACTION_MOVE: {
				final int pointerIndex = ev.findPointerIndex(mActivePointerId);
				final float y = ev.getY(pointerIndex);

				// mLastTouchY only advances once dragging, so before the slop is passed the delta
				// is measured from the down point. With a slop of 8, a move to +5 does nothing,
				// then a move to +10 starts the drag and shifts the content by the full 10.
				final float deltaY = y - mLastTouchY;

				if (Math.abs(deltaY) > mTouchSlop) {
					mDragging = true;
				}

				if (mDragging) {

						float newTranslationY = mContentLayout.getTranslationY()
								+ deltaY;
					
					
						mContentLayout.getTop();

						// Moves that would leave the range 0 to mThreshold are dropped, not
						// clamped. At 240 with a threshold of 245, a delta of 10 gives 250, so the
						// content stays at 240 while mLastTouchY still advances and the excess is
						// lost.
						if (newTranslationY <= mThreshold && newTranslationY >= 0) {
							mContentLayout.setTranslationY(newTranslationY);
							
	
							if (isTopScaleEnabled() && mLockedCardLayout != null)
							{
								// Starts the fade from 0 to 0.95 only on the first in-range move
								// of a drag.
								if (!mLockedCardVisible)
								{
									mLockedCardLayout.setAlpha(0);
									mLockedCardLayout.animate().setDuration(200).alpha(0.95f);

									mLockedCardVisible = true;
								}
							}
						}

						mLastTouchY = y;
				}
				return true;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				final int pointerIndex = ev.getActionIndex();
				final int pointerId = ev.getPointerId(pointerIndex);

				if (pointerId == mActivePointerId) {
					// This was our active pointer going up. Choose a new
					// active pointer and adjust accordingly.
					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					// Takes the other of indexes 0 and 1 as the new active pointer, and rebases
					// the last position so the next move does not jump.
					mLastTouchX = ev.getX(newPointerIndex);
					mLastTouchY = ev.getY(newPointerIndex);
					mActivePointerId = ev.getPointerId(newPointerIndex);
				}
				break;
			}
			}
			// Every other action, such as ACTION_POINTER_DOWN, is consumed without effect.
			return true;
	}

    /**
     * Variant handler that moves this whole layout by changing its topMargin rather than
     * translating the content. It logs each action, and on release animates this view's
     * translation and both pivots.
     */
    public boolean onTouchEvent_current_view(MotionEvent ev) {
		Log.d("Touch Event", MotionEvent
				.actionToString(ev.getActionMasked())
				+ " ");

		final int action = ev.getActionMasked();

		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			final int pointerIndex = ev.getActionIndex();
			final float x = ev.getX(pointerIndex);
			final float y = ev.getY(pointerIndex);

			// Remember where we started
			mLastTouchX = x;
			mLastTouchY = y;
			// Save the ID of this pointer
			mActivePointerId = ev.getPointerId(pointerIndex);

			// Maps both coordinates relative to this layout's left and top through the inverse
			// matrix, so the pivot sits under the finger.
			final float[] touchPoint = { x - this.getLeft(),
					y - this.getTop() };
			this.getMatrix().invert(mMatrix);
			mMatrix.mapPoints(touchPoint);
			this.setPivotX(touchPoint[0]);
			this.setPivotY(touchPoint[1]);

			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {

			if (mDragging) {
				mDragging = false;
				mActivePointerId = INVALID_POINTER_ID;

				final PropertyValuesHolder animTranslationY = PropertyValuesHolder
						.ofFloat("translationY", 0);
				final PropertyValuesHolder animPivotX = PropertyValuesHolder
						.ofFloat("pivotX", this.getWidth() / 2.0f);
				final PropertyValuesHolder animPivotY = PropertyValuesHolder
						.ofFloat("pivotY", this.getHeight() / 2.0f);

				final ValueAnimator anim = ObjectAnimator.ofPropertyValuesHolder(
						this, animTranslationY, animPivotX, animPivotY).setDuration(
						250);

				anim.setInterpolator(new AccelerateInterpolator());
				anim.start();
			}

			break;
		}
		case MotionEvent.ACTION_MOVE: {
			final int pointerIndex = ev.findPointerIndex(mActivePointerId);
			final float y = ev.getY(pointerIndex);

			final float deltaY = y - mLastTouchY;

			if (Math.abs(deltaY) > mTouchSlop) {
				mDragging = true;
				Utils.Log.d("touch", "dragging == true");
			}

			if (mDragging) {
				Utils.Log.d("touch", "delta y:" + deltaY);

				RelativeLayout.LayoutParams layoutParams = (LayoutParams) this
						.getLayoutParams();
				// Casting to int drops the fraction of each delta, because mLastTouchY still moves
				// to the exact y.
				layoutParams.topMargin = (int) (layoutParams.topMargin + deltaY);
				this.setLayoutParams(layoutParams);

				mLastTouchY = y;
			}

			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			final int pointerIndex = ev.getActionIndex();
			final int pointerId = ev.getPointerId(pointerIndex);

			if (pointerId == mActivePointerId) {
				// This was our active pointer going up. Choose a new
				// active pointer and adjust accordingly.
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				mLastTouchX = ev.getX(newPointerIndex);
				mLastTouchY = ev.getY(newPointerIndex);
				mActivePointerId = ev.getPointerId(newPointerIndex);
			}
			break;
		}
		}
		return true;
	}

    private int mFlingSlop;

    /**
     * Reads the density-scaled distance a finger must travel before a move counts as a drag.
     */
    private void init(Context context) {
		ViewConfiguration vc = ViewConfiguration.get(getContext());
		mFlingSlop = vc.getScaledMinimumFlingVelocity();

		mTouchSlop = vc.getScaledTouchSlop();
    }

	/**
	 * The listener is only stored here.
	 */
	@Override
	public void setPullToRefreshListener(PullToRefreshListener listener) {
		mListener = listener;

	}

	@Override
	public boolean isRefreshable() {
		return mPullDownEnabled;
	}

	@Override
	public void setRefreshable(boolean refreshable) {
		mPullDownEnabled = refreshable;

	}

    /**
     * Must be set before touches are handled, or onTouchEvent returns false for every event.
     */
    public void setContentLayout(View mLayout) {
        this.mContentLayout = mLayout;
    }

    /**
     * Used to find the top card when the first touch is handled.
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    /**
     * Records whether the locked-card fade-in has already started for the current drag.
     */
    private boolean mLockedCardVisible = false;
}
