package com.zalnovio.app.pages.ordering.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A drop-down field showing one value that the screen sets (a card's type); it offers no choices of its own.
 */
public class SingleSelectionControl extends DropDownListAbstractControl {

	public SingleSelectionControl(Context context) {
		super(context);
	}

	public SingleSelectionControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SingleSelectionControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSelectedValue(String value) {
		// Needs the field's view to exist already.
		mSelectionTextView.setText(value);
		mItemSelected = true;
	}

	@Override
	protected View.OnClickListener getOnClickListener() {
		// No listener: tapping the field offers nothing to choose.
		return null;
	}

	@Override
	public boolean isValid() {
		// Only answers; unlike the other fields it marks nothing as invalid.
		return !isMandatory() || isItemSelected();
	}
}
