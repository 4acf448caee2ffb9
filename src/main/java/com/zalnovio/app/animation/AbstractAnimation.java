package com.zalnovio.app.animation;

/**
 * An animation of a view that runs on its own once asked, and tells its listener when it ends.
 */
public abstract class AbstractAnimation {

	/**
	 * May be null; subclasses check before calling it.
	 */
	protected CustomAnimationListener mListener;

	public void setListener(CustomAnimationListener listener) {
		mListener = listener;
	}

	public abstract void animate();
}
