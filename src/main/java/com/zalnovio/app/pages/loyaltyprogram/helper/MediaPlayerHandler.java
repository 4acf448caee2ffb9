package com.zalnovio.app.pages.loyaltyprogram.helper;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the app's short sounds (raw resources), one at a time.
 */
public class MediaPlayerHandler {

	private static MediaPlayerHandler mInstance;
	private MediaPlayer mPlayer;

	public static MediaPlayerHandler getInstance() {
		if (mInstance == null) {
			mInstance = new MediaPlayerHandler();
		}
		return mInstance;
	}

	/**
	 * Plays the sound, unless there is no context to play it in (the screen that asked is gone).
	 */
	public synchronized void playSound(Context context, int rawRes) {
		if (context == null) {
			return;
		}
		if (mPlayer != null) {
			// Stops and frees the sound still playing, so only one plays at a time.
			mPlayer.release();
		}
		// The application context keeps the player from holding the screen; create returns null
		// when the sound can't be played.
		mPlayer = MediaPlayer.create(context.getApplicationContext(), rawRes);
		if (mPlayer != null) {
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
					synchronized (MediaPlayerHandler.this) {
						// Clears only if no newer sound has replaced this player since.
						if (mPlayer == player) {
							mPlayer = null;
						}
					}
				}
			});
			mPlayer.start();
		}
	}
}
