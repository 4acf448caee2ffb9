package com.zalnovio.app.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text that ends with an ellipsis where it passes its last line, and tells a listener its new size.
 */
public class EllipsizingTextView extends TextView {

	private OnSizeChangedListener mOnSizeChangedListener;

	public EllipsizingTextView(Context context) {
		this(context, null);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The ellipsis falls at the end of the text.
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public void setmOnSizeChangedListener(OnSizeChangedListener listener) {
		mOnSizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The listener hears the new size after the TextView has handled it. It gets no old size.
		super.onSizeChanged(w, h, oldw, oldh);
		if (mOnSizeChangedListener != null) {
			mOnSizeChangedListener.onSizeChanged(w, h);
		}
	}
}
