package com.zalnovio.app.core.services;

/**
 * Result of an asynchronous call.
 */
public interface CallBack<T> {

	/**
	 * Each request through AjaxCallback ends in exactly one of these two.
	 */
	void success(T result);

	void fail(String errorMsg);
}
