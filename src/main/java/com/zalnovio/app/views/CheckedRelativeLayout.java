/*
 * Holds a checked flag and reports it as state_checked in the layout's drawable state, so
 * state-list drawables on it switch when setChecked or toggle changes it.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout with a checked state its colours can follow.
 */
public class CheckedRelativeLayout extends RelativeLayout implements Checkable {

	private static final int[] CHECKED_STATE = { android.R.attr.state_checked };
	private boolean mChecked;

	public CheckedRelativeLayout(Context context) {
		super(context);
	}

	public CheckedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {
		// The drawable state is refreshed only when the value actually changes.
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// The superclass array gets one spare slot, which mergeDrawableStates fills with the
		// checked state while checked.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		return mChecked ? mergeDrawableStates(state, CHECKED_STATE) : state;
	}
}
