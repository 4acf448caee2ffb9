/*
 * A WebView subclass that adds only the two standard constructors and no behaviour of its own.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class SizeChangedListenerWebView extends WebView {

	public SizeChangedListenerWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SizeChangedListenerWebView(Context context) {
		super(context);
	}
}
