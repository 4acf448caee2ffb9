/*
 * Called by an AbstractAnimation, which passes itself, once the whole animation has finished.
 */
package com.zalnovio.app.animation;

public interface CustomAnimationListener {

	void onAnimationEnd(AbstractAnimation animation);
}
