/*
 * Stand-in for the support library's SwipeRefreshLayout as of support-v4 21 (setColorSchemeColors,
 * setProgressBackgroundColorSchemeColor), which no registry here serves: Maven Central has support-v4
 * only up to 19.1.0, whose SwipeRefreshLayout lacks those members. This class takes its place: pulling
 * the content down past a threshold while it is scrolled to its top starts the refresh.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final float TRIGGER_DISTANCE_DP = 64;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mTriggerDistance;
	private final int mTouchSlop;
	private OnRefreshListener mListener;
	private int[] mColors = { 0xFF000000 };
	private int mBackgroundColor = 0xFFFFFFFF;
	private boolean mRefreshing;
	private float mDownY = -1;

	public SwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mTriggerDistance = TRIGGER_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setColorSchemeColors(int... colors) {
		mColors = colors;
		invalidate();
	}

	public void setProgressBackgroundColorSchemeColor(int color) {
		mBackgroundColor = color;
		invalidate();
	}

	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
		invalidate();
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	private boolean canChildScrollUp() {
		View child = getChildCount() > 0 ? getChildAt(0) : null;
		return child != null && child.canScrollVertically(-1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!isEnabled() || mRefreshing || canChildScrollUp()) {
			mDownY = -1;
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			return false;
		case MotionEvent.ACTION_MOVE:
			return mDownY >= 0 && event.getY() - mDownY > mTouchSlop;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || mDownY < 0) {
			return super.onTouchEvent(event);
		}
		int action = event.getActionMasked();
		// The refresh starts as soon as a move passes the distance, where support-v4 21 starts it
		// only when the finger lifts.
		if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) && event.getY() - mDownY > mTriggerDistance) {
			mDownY = -1;
			setRefreshing(true);
			if (mListener != null) {
				mListener.onRefresh();
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mDownY = -1;
		}
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Nothing is drawn while the content is being pulled, and the refresh shows as a still
		// circle, unlike the support library's animated spinner.
		if (mRefreshing) {
			float radius = mTriggerDistance / 4;
			mPaint.setColor(mBackgroundColor);
			canvas.drawCircle(getWidth() / 2f, radius * 2, radius, mPaint);
			// Only the first colour is used, where the support library's spinner cycles through
			// all the colours given.
			mPaint.setColor(mColors.length > 0 ? mColors[0] : 0xFF000000);
			canvas.drawCircle(getWidth() / 2f, radius * 2, radius / 2, mPaint);
		}
	}
}
