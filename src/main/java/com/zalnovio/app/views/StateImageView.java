/*
 * An ImageView that tints its drawable from an optional ColorStateList. On each drawable-state
 * change, getSingleState reduces the current state set to one state by priority. The color for
 * that single state is then applied as a MULTIPLY color filter before the superclass handles the
 * change.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

public class StateImageView extends ImageView {

	private ColorStateList mColorStateList = null;
	
	public StateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public StateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public StateImageView(Context context) {
		super(context);
	}
	
	/**
	 * Disabled gives state_empty. Otherwise the order is pressed, then checked, then selected,
	 * then plain enabled. For example, enabled, selected and pressed together give pressed.
	 */
	private int getSingleState(int[] stateSet) {
		
		// Starts as pressed so that the pressed branch can keep it unchanged.
		int mState = android.R.attr.state_pressed;
		boolean mStateSelected = false;
		boolean mStateEnabled = false;
		boolean mStatePressed = false;
		boolean mStateChecked = false;
		
		for (int i = 0 ; i < stateSet.length ; i++) {
			
			if (stateSet[i] == android.R.attr.state_pressed) {
				mStatePressed = true;
			} else if (stateSet[i] == android.R.attr.state_selected) {
				mStateSelected = true;
			} else if (stateSet[i] == android.R.attr.state_enabled) {
				mStateEnabled = true;
			} else if (stateSet[i] == android.R.attr.state_checked) {
				mStateChecked = true;
			}
		}
		
		if (!mStateEnabled) {
			mState = android.R.attr.state_empty;
		} else if (mStatePressed) {
			//Keep the pressed state :
		} else if (mStateChecked) {
			mState = android.R.attr.state_checked;
		} else if (mStateSelected) {
			mState = android.R.attr.state_selected;
		} else {
			mState = android.R.attr.state_enabled;
		}
		
		return mState;
	}
	
	@Override
	protected void drawableStateChanged() {
		
		int singleState = getSingleState(this.getDrawableState());
		int[] mStateSet = {singleState};
		
		if (mColorStateList != null) {
			
			// 0 is returned when the list has no entry matching the single state.
			int color = mColorStateList.getColorForState(mStateSet, 0);
			
			clearColorFilter();
			setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}
		
		super.drawableStateChanged();
	}
	
	public ColorStateList getStateColors() {
		return mColorStateList;
	}
	
	public void setStateColors(ColorStateList stateColors) {
		// The new colors are not applied here and take effect on the next drawable-state change.
		this.mColorStateList = stateColors;
	}
}
