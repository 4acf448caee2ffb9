package com.zalnovio.app.gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalnovio.app.R;

/**
 * The gallery's pager: a zoomed photo keeps the drag for itself.
 */
public class TouchViewPager extends ViewPager {

	public TouchViewPager(Context context) {
		super(context);
	}

	public TouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @return the photo view of the current page, or null before it is laid out
	 */
	public TouchImageView getCurrentImageView() {
		// A page is found by a tag equal to its position as an Integer; pages tagged any other way
		// are never found.
		View page = findViewWithTag(Integer.valueOf(getCurrentItem()));
		return page == null ? null : (TouchImageView) page.findViewById(R.id.image);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		TouchImageView current = getCurrentImageView();
		// While the photo is zoomed the pager does not intercept, so a drag pans the photo instead
		// of turning the page.
		if (current != null && current.isZoomed()) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}
}
