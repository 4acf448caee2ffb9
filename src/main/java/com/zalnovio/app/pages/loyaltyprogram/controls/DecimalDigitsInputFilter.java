package com.zalnovio.app.pages.loyaltyprogram.controls;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Lets a field hold a decimal number with at most the given number of digits after the point.
 */
public class DecimalDigitsInputFilter implements InputFilter {

	private final Pattern mPattern;

	public DecimalDigitsInputFilter(int digitsAfterPoint) {
		mPattern = Pattern.compile("[0-9]*(\\.[0-9]{0," + digitsAfterPoint + "})?");
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Builds the text as it would be after the edit; on no match the replaced slice is
		// returned, which undoes the edit.
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
		// With 2 digits, "12.34" and "" pass but "12.345" is refused.
		return mPattern.matcher(result).matches() ? null : dest.subSequence(dstart, dend);
	}
}
