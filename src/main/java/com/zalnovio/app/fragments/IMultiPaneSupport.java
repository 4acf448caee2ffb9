package com.zalnovio.app.fragments;

/**
 * A fragment that can show its list and details side by side on a tablet.
 */
public interface IMultiPaneSupport {
	/**
	 * Set from outside: true shows the list and its details side by side.
	 */
	void setMultiPaneDisplay(boolean multiPaneDisplay);

	boolean isMultiPaneDisplay();
}
