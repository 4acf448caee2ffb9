package com.zalnovio.app.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A text field that shows a fixed prefix (such as "+" before a country code) ahead of what is typed; the
 * prefix is not part of the text.
 */
public class PrefixedEditText extends EditText {

	private String mPrefix = "";
	private final Paint mPrefixPaint;
	private int mOriginalLeftPadding = -1;

	public PrefixedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPrefixPaint = new Paint(getPaint());
	}

	public void setPrefix(String prefix) {
		mPrefix = prefix == null ? "" : prefix;
		// The padding is read only once, before the first prefix widens it, so a later prefix
		// replaces the earlier one instead of adding to it.
		if (mOriginalLeftPadding < 0) {
			mOriginalLeftPadding = getCompoundPaddingLeft();
		}
		setPadding(mOriginalLeftPadding + (int) mPrefixPaint.measureText(mPrefix), getPaddingTop(), getPaddingRight(), getPaddingBottom());
	}

	public void setPrefixTextColor(int color) {
		mPrefixPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The prefix is drawn on the first line's baseline inside the padding it reserved. Adding
		// the scroll offset keeps it in place while the text scrolls.
		canvas.drawText(mPrefix, Math.max(0, mOriginalLeftPadding) + getScrollX(), getLineBounds(0, null), mPrefixPaint);
	}
}
