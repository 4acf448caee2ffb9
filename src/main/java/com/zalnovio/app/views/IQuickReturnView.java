package com.zalnovio.app.views;

/**
 * A scrolling view that reports its scroll, so that a bar above it can hide and come back.
 */
public interface IQuickReturnView {

	interface QuickReturnListener {
		void onScrollDown();

		void onScroll(float scroll, boolean up);
	}

	/**
	 * The scrolling view calls the listener as it scrolls.
	 */
	void setQuickReturnListener(QuickReturnListener listener);
}
