/*
 * Each emit call adds a new full-size overlay view to the activity's content view. A linear
 * ValueAnimator, whose value is the elapsed milliseconds, drives it. The update listener creates
 * particles until the emitting time is over. The overlay draws each live particle on a straight
 * line from the emitter, fading it out, and is removed when the animation ends. Speed and angle
 * ranges must be set before emit, since each particle reads them when created.
 */
package com.zalnovio.app.views.Particles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Small replacement for the Leonids particle library (plattysoft/Leonids, which the code keeps in its own
 * package and no registry serves): a burst of a drawable's copies flying off a point of the screen, over
 * the activity's content, each living for a while.
 */
public class ParticleSystem {

	private final ViewGroup mParentView;
	private final Drawable mDrawable;
	private final int mMaxParticles;
	private final long mTimeToLive;
	private final float mDpToPx;
	private final Random mRandom = new Random();
	private float mSpeedMin, mSpeedMax;
	private int mMinAngle, mMaxAngle;

	private static class Particle {
		long mStart;
		float mX, mY, mSpeedX, mSpeedY;
	}

	public ParticleSystem(Activity a, int maxParticles, int drawableRedId, long timeToLive) {
		// The activity's content frame; emit does nothing when it is missing.
		mParentView = (ViewGroup) a.findViewById(android.R.id.content);
		mDrawable = a.getResources().getDrawable(drawableRedId);
		mMaxParticles = maxParticles;
		mTimeToLive = timeToLive;
		// Pixels per dp, used to turn the dp speeds into pixels per millisecond.
		mDpToPx = a.getResources().getDisplayMetrics().density;
	}

	/** Speeds in dp per millisecond, angles in degrees (0 is to the right, 90 down). */
	public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
		mSpeedMin = speedMin;
		mSpeedMax = speedMax;
		mMinAngle = minAngle;
		mMaxAngle = maxAngle;
		return this;
	}

	/** Emits particles from the point of the screen, at the rate, for the time (ms); the last ones live on after it. */
	public void emit(int emitterX, int emitterY, final int particlesPerSecond, int emittingTime) {
		if (mParentView == null) {
			return;
		}
		int[] parentLocation = new int[2];
		mParentView.getLocationOnScreen(parentLocation);
		// The emitter comes in screen coordinates and is moved into the parent's, where the
		// overlay draws.
		final float x = emitterX - parentLocation[0];
		final float y = emitterY - parentLocation[1];
		final List<Particle> particles = new ArrayList<Particle>();
		final ParticleField field = new ParticleField(mParentView.getContext(), particles);
		mParentView.addView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Runs for the emitting time plus one lifetime, so the last particles can finish fading
		// before the overlay is removed.
		ValueAnimator animator = ValueAnimator.ofInt(0, (int) (emittingTime + mTimeToLive));
		animator.setDuration(emittingTime + mTimeToLive);
		animator.setInterpolator(new LinearInterpolator());
		final int emitting = emittingTime;
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			private int mActivated;

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int time = (Integer) animation.getAnimatedValue();
				// Particles are created until the count passes particlesPerSecond * time / 1000
				// (integer division), capped by mMaxParticles and stopped after the emitting time.
				// At 100 per second and time 250 the count reaches 26, because one particle is
				// made at time 0.
				while (mActivated < mMaxParticles && time <= emitting && mActivated <= particlesPerSecond * time / 1000) {
					particles.add(newParticle(x, y, time));
					mActivated++;
				}
				field.setTime(time);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mParentView.removeView(field);
			}
		});
		animator.start();
	}

	private Particle newParticle(float x, float y, long time) {
		Particle particle = new Particle();
		// The angle is a whole number of degrees from minAngle up to but not including maxAngle;
		// equal bounds give exactly minAngle.
		double angle = Math.toRadians(mMinAngle + (mMaxAngle > mMinAngle ? mRandom.nextInt(mMaxAngle - mMinAngle) : 0));
		// Speed is uniform in the range and scaled by density: 0.2 dp/ms at density 2 moves 0.4
		// px/ms, or 400 px per second.
		float speed = (mSpeedMin + mRandom.nextFloat() * (mSpeedMax - mSpeedMin)) * mDpToPx;
		particle.mStart = time;
		particle.mX = x;
		particle.mY = y;
		particle.mSpeedX = (float) (speed * Math.cos(angle));
		particle.mSpeedY = (float) (speed * Math.sin(angle));
		return particle;
	}

	private class ParticleField extends View {
		private final List<Particle> mParticles;
		private long mTime;

		ParticleField(Context context, List<Particle> particles) {
			super(context);
			mParticles = particles;
		}

		void setTime(long time) {
			mTime = time;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int width = mDrawable.getIntrinsicWidth();
			int height = mDrawable.getIntrinsicHeight();
			for (Particle particle : mParticles) {
				// Age counts from the particle's own start, so each particle moves and fades on
				// its own clock. Particles past their lifetime are skipped but stay in the list.
				long age = mTime - particle.mStart;
				if (age >= 0 && age < mTimeToLive) {
					int left = (int) (particle.mX + particle.mSpeedX * age - width / 2f);
					int top = (int) (particle.mY + particle.mSpeedY * age - height / 2f);
					// One drawable serves every particle, so bounds and alpha are reset before
					// each draw.
					mDrawable.setBounds(left, top, left + width, top + height);
					// Alpha fades linearly: 255 at birth, 127 at 500 ms into a 1000 ms life, near
					// 0 at the end.
					mDrawable.setAlpha((int) (255 * (mTimeToLive - age) / mTimeToLive));
					mDrawable.draw(canvas);
				}
			}
		}
	}
}
