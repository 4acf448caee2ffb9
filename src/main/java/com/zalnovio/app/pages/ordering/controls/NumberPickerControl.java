/*
 * A drop-down field whose value is a whole number chosen in a dialog. It builds on
 * DropDownListAbstractControl and uses that class's fields for the selection state, the text view,
 * the background layout, the caption and the translations. Call setMinValue and setMaxValue before
 * the user taps the field, because a tap builds a NumberPicker from them. Done stores the number
 * and removes the error background; Clear hands over to the base clear(). isValid requires a pick
 * on a mandatory field and marks a failing field with a thick error background.
 */
package com.zalnovio.app.pages.ordering.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils.Strings;

/**
 * A drop-down field that picks a whole number between its minimum and maximum (a card's expiry month or
 * year) in a dialog; it shows its default text until a number is picked.
 */
public class NumberPickerControl extends DropDownListAbstractControl {
	/**
	 * Translation keys for the dialog's Done and Clear buttons.
	 */
	public static final String LMS_CLEAR_KEY = "{$OrderingSelectionClear}";
	public static final String LMS_DONE_KEY = "{$OrderingSelectionDone}";

	/**
	 * The range is 0..0 until the setters run. mSelectedNumber holds -1 until a number is set.
	 */
	private int mMinValue;
	private int mMaxValue;
	private int mSelectedNumber = -1;

	public NumberPickerControl(Context context) {
		super(context);
	}

	public NumberPickerControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NumberPickerControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMinValue(int minValue) {
		mMinValue = minValue;
	}

	public void setMaxValue(int maxValue) {
		mMaxValue = maxValue;
	}

	/**
	 * @return the picked number, or -1 when none is
	 */
	public int getSelectedNumber() {
		// Returns -1 whenever mItemSelected is false, even if mSelectedNumber still holds an
		// earlier number.
		return mItemSelected ? mSelectedNumber : -1;
	}

	/**
	 * Can be called before the view exists; in that case only the value is stored. The number is
	 * not checked against the range.
	 */
	public void setSelectedNumber(int number) {
		mSelectedNumber = number;
		mItemSelected = true;
		if (mSelectionTextView != null) {
			mSelectionTextView.setText(String.valueOf(number));
		}
	}

	@Override
	protected View.OnClickListener getOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final NumberPicker picker = new NumberPicker(getContext());
				picker.setMinValue(mMinValue);
				picker.setMaxValue(mMaxValue);
				// Without wrapping, scrolling stops at the minimum and the maximum.
				picker.setWrapSelectorWheel(false);
				// The wheel opens on the previous pick, or else on the minimum. For example, with
				// a range of 1..12 and nothing picked, it shows 1.
				picker.setValue(mItemSelected ? mSelectedNumber : mMinValue);

				AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setTitle(mCaption).setView(picker).create();
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Strings.getTranslatedText(LMS_DONE_KEY, mOverrideTranslation, null),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setSelectedNumber(picker.getValue());
								// Resource 0 removes the error background that showAsInvalid set.
								mSubOptionSelectionLayout.setBackgroundResource(0);
							}
						});
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Strings.getTranslatedText(LMS_CLEAR_KEY, mOverrideTranslation, null),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								clear();
							}
						});
				alertDialog.show();
			}
		};
	}

	@Override
	public boolean isValid() {
		// isMandatory, isItemSelected and clear come from the base class.
		if (isMandatory() && !isItemSelected()) {
			showAsInvalid(null);
			return false;
		}
		return true;
	}

	/**
	 * errMsg is ignored; the error shows only as the field's background.
	 */
	public void showAsInvalid(String errMsg) {
		mSubOptionSelectionLayout.setBackgroundResource(R.drawable.field_error_bg_thick);
	}
}
