package com.zalnovio.app.pages.generic;

/**
 * A view the user pulls to refresh its content.
 */
public interface IPullToRefreshView {

	/**
	 * Declares no callbacks; it only marks the listener's type.
	 */
	interface PullToRefreshListener {
	}

	void setRefreshable(boolean refreshable);

	boolean isRefreshable();

	void setPullToRefreshListener(PullToRefreshListener listener);
}
