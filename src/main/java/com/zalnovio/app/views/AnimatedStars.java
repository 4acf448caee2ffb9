/*
 * Runs a short twinkle animation on three star images from an inflated layout. Each star zooms in,
 * and its zoom listener starts a fade-out. The fade listener restarts the zoom until that star's
 * counter reaches num, so each star runs its own chain with its own start offset and duration. The
 * counters are set to zero only in init, so the sequence plays once for each instance.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalnovio.app.R;

public class AnimatedStars extends RelativeLayout {
	private ImageView star2, star3, star4;
	private Animation zoomIn2, zoomIn3, zoomIn4;
	private Animation fadeOut2, fadeOut3, fadeOut4;
	/**
	 * Number of extra zoom and fade cycles for each star. With 1, a star fades, restarts once
	 * (counter goes 0 to 1), and stops after the second fade.
	 */
	private int num = 1;

	/**
	 * Each star has its own restart counter, checked against num by that star's fade listener.
	 */
	private int counter2;
	private int counter3;
	private int counter4;
	private Context contextView;

	/**
	 * This constructor does not call init, so no stars are inflated and no animation starts. Only
	 * the attribute constructor sets everything up.
	 */
	public AnimatedStars(Context context) {
		super(context);
	}

	public AnimatedStars(Context context, AttributeSet attrs) {

		super(context, attrs);
		contextView = context;
		init();

	}

	/**
	 * Loads the layout and the animations, applies the timings, starts the zoom-ins and wires the
	 * listeners that chain zoom to fade.
	 */
	private void init() {

		LayoutInflater inflater = (LayoutInflater) contextView.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated without being attached, so its views can be looked up and
		// animated here. It is added as a child at the end of init.
		RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(R.layout.scratch_stars, this, false);

		star2 = (ImageView) mainLayout.findViewById(R.id.star2_animation);

		star3 = (ImageView) mainLayout.findViewById(R.id.star3_animation);

		star4 = (ImageView) mainLayout.findViewById(R.id.star4_animation);

		// Each star uses a different zoom resource, and each gets its own fade instance, so the
		// three chains keep separate animation objects and listeners.
		zoomIn2 = AnimationUtils.loadAnimation(contextView, R.anim.zoom_in_85);
		fadeOut2 = AnimationUtils.loadAnimation(contextView, R.anim.fade_out);

		zoomIn3 = AnimationUtils.loadAnimation(contextView, R.anim.zoom_in);
		fadeOut3 = AnimationUtils.loadAnimation(contextView, R.anim.fade_out);

		zoomIn4 = AnimationUtils.loadAnimation(contextView, R.anim.zoom_in_70);
		fadeOut4 = AnimationUtils.loadAnimation(contextView, R.anim.fade_out);

		// Timings in milliseconds: star 2 waits 250 and zooms for 600, star 3 waits 100 and zooms
		// for 500, and star 4 waits 300 and zooms for 750. Every fade lasts 600.
		zoomIn2.setStartOffset(250);
		zoomIn2.setDuration(600);
		fadeOut2.setDuration(600);
		zoomIn3.setStartOffset(100);
		zoomIn3.setDuration(500);
		fadeOut3.setDuration(600);
		zoomIn4.setStartOffset(300);
		zoomIn4.setDuration(750);
		fadeOut4.setDuration(600);

		star2.setAnimation(zoomIn2);
		star2.setAnimation(fadeOut2);

		star3.setAnimation(zoomIn3);
		star3.setAnimation(fadeOut3);

		star4.setAnimation(zoomIn4);
		star4.setAnimation(fadeOut4);

		counter2 = 0;
		counter3 = 0;
		counter4 = 0;

		// startAnimation sets each star's zoom-in as its current animation, replacing the one set
		// just above.
		star2.startAnimation(zoomIn2);
		star3.startAnimation(zoomIn3);
		star4.startAnimation(zoomIn4);

		// The listeners are attached after start; the end callbacks come during drawing, which
		// happens after this constructor has returned.
		zoomIn2.setAnimationListener(zoomIn2Listener);
		fadeOut2.setAnimationListener(fadeOut2Listener);
		zoomIn3.setAnimationListener(zoomIn3Listener);
		fadeOut3.setAnimationListener(fadeOut3Listener);
		zoomIn4.setAnimationListener(zoomIn4Listener);
		fadeOut4.setAnimationListener(fadeOut4Listener);

		this.addView(mainLayout);
	}

	Animation.AnimationListener zoomIn1Listener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}

	};

	Animation.AnimationListener fadeOut1Listener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}

	};

	Animation.AnimationListener zoomIn2Listener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Hands the star straight to its fade-out once the zoom ends.
			star2.startAnimation(fadeOut2);
		}

	};

	Animation.AnimationListener fadeOut2Listener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {

			// Restarts the zoom only while the counter is below num, which ends the chain after
			// num restarts.
			if (counter2 < num) {
				star2.startAnimation(zoomIn2);
				counter2++;
			}
		}
	};

	Animation.AnimationListener zoomIn3Listener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The same zoom-to-fade step for the third star.
			star3.startAnimation(fadeOut3);
		}

	};

	Animation.AnimationListener fadeOut3Listener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (counter3 < num) {
				star3.startAnimation(zoomIn3);
				counter3++;
			}
		}
	};

	Animation.AnimationListener zoomIn4Listener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The same zoom-to-fade step for the fourth star.
			star4.startAnimation(fadeOut4);
		}

	};

	Animation.AnimationListener fadeOut4Listener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (counter4 < num) {
				star4.startAnimation(zoomIn4);
				counter4++;
			}
		}
	};
}
