/*
 * Plays a list of tracks with one MediaPlayer at a time and reports each change of state to bound
 * listeners and to a status-bar notification. play() packs the tracks into a start intent, and
 * onStartCommand rebuilds the list and calls playTrack. playTrack prepares asynchronously, so
 * onPrepared starts playback and onCompletion moves on to the next track. Bound clients drive the
 * same fields through LocalBinder. Every transition goes through setState, which refreshes the
 * notification and then tells the listeners, and all of these paths share mTracks, mIndex, mState
 * and mPlayer.
 */
package com.zalnovio.app.audioplayer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.zalnovio.app.ConduitApplication;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks of an album, from the one the user picked, one after another to the album's end. The
 * player bar (AudioPanelFragment) binds to it, acts on it through the LocalBinder and is told of each change
 * of state; while a track is on, a notification leads back to the app.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "AudioService";

    /**
     * LOADING lasts from playTrack until onPrepared or an error. PLAYING and PAUSED hold while a
     * prepared player exists, and STOPPED and ERROR follow the player's release. IDLE is only the
     * state before the first track, since nothing sets it again.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_STOPPED = 4;
    public static final int STATE_ERROR = 5;

    private static final String ACTION_PLAY = "com.zalnovio.app.audioplayer.PLAY";
    private static final String EXTRA_NAMES = "names";
    private static final String EXTRA_IMAGES = "images";
    private static final String EXTRA_URLS = "urls";
    private static final String EXTRA_INDEX = "index";
    private static final int NOTIFICATION_ID = 7301;

    public interface AudioEventListener {
        void onAudioEvent(int state);
    }

    public static class Track {
        public final String name;
        public final String imageUrl;
        public final String url;

        public Track(String name, String imageUrl, String url) {
            this.name = name;
            this.imageUrl = imageUrl;
            this.url = url;
        }
    }

    /**
     * onBind hands this to clients, and each method acts on the service's fields directly, so
     * clients must be in the same process.
     */
    public class LocalBinder extends Binder {

        /**
         * A listener that is already registered is not added twice, so it gets each event once.
         */
        public void registerEventListener(AudioEventListener listener) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }

        public void unregisterEventListener(AudioEventListener listener) {
            mListeners.remove(listener);
        }

        public int getState() {
            return mState;
        }

        public void pause() {
            if (mState == STATE_PLAYING) {
                mPlayer.pause();
                setState(STATE_PAUSED);
            }
        }

        public void resume() {
            if (mState == STATE_PAUSED) {
                mPlayer.start();
                setState(STATE_PLAYING);
            } else if ((mState == STATE_STOPPED || mState == STATE_ERROR) && !mTracks.isEmpty()) {
                // After a stop or an error the player has been released, so the current track is
                // prepared again from its start.
                playTrack(mIndex);
            }
        }

        public void stop() {
            stopPlaying();
        }

        public void prevTrack() {
            if (!mTracks.isEmpty()) {
                // Wraps around: with 5 tracks and mIndex 0, (0 + 5 - 1) % 5 = 4, the last track.
                // Adding the size first keeps the left operand from going negative.
                playTrack((mIndex + mTracks.size() - 1) % mTracks.size());
            }
        }

        public void nextTrack() {
            if (!mTracks.isEmpty()) {
                // Wraps from the last track to the first, so mIndex 4 of 5 gives 0, unlike
                // onCompletion, which stops after the last track.
                playTrack((mIndex + 1) % mTracks.size());
            }
        }

        /**
         * @return whether the track moved there: only a track that is on (playing or paused) can
         */
        public boolean setCurrentTrackPosition(int position) {
            if (isPrepared()) {
                mPlayer.seekTo(position);
                return true;
            }
            return false;
        }

        public Track getCurrentTrack() {
            return mTracks.isEmpty() ? null : mTracks.get(mIndex);
        }

        /**
         * @return the current track's length in milliseconds, 0 until it is known
         */
        public long getCurrentTrackDuration() {
            return isPrepared() ? mPlayer.getDuration() : 0;
        }

        /**
         * @return the milliseconds played of the current track, -1 when no track is on
         */
        public long getCurrentTrackPosition() {
            return isPrepared() ? mPlayer.getCurrentPosition() : -1;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final List<AudioEventListener> mListeners = new ArrayList<AudioEventListener>();
    private final List<Track> mTracks = new ArrayList<Track>();
    /**
     * Index into mTracks of the track being played or last played; only playTrack sets it.
     */
    private int mIndex;
    private int mState = STATE_IDLE;
    private MediaPlayer mPlayer;

    /**
     * Plays the tracks from the one at that index on.
     */
    public static void play(Context context, List<Track> tracks, int index) {
        // Intent extras cannot hold Track objects, so the list travels as three parallel arrays of
        // equal length, which onStartCommand zips back together.
        String[] names = new String[tracks.size()];
        String[] images = new String[tracks.size()];
        String[] urls = new String[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            names[i] = tracks.get(i).name;
            images[i] = tracks.get(i).imageUrl;
            urls[i] = tracks.get(i).url;
        }
        context.startService(new Intent(context, AudioService.class).setAction(ACTION_PLAY)
                .putExtra(EXTRA_NAMES, names).putExtra(EXTRA_IMAGES, images).putExtra(EXTRA_URLS, urls).putExtra(EXTRA_INDEX, index));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Listeners belong to bound clients, so once all clients have unbound no listener is
        // notified.
        mListeners.clear();
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            String[] names = intent.getStringArrayExtra(EXTRA_NAMES);
            String[] images = intent.getStringArrayExtra(EXTRA_IMAGES);
            String[] urls = intent.getStringArrayExtra(EXTRA_URLS);
            // A new play request replaces the whole track list.
            mTracks.clear();
            for (int i = 0; names != null && i < names.length; i++) {
                mTracks.add(new Track(names[i], images[i], urls[i]));
            }
            int index = intent.getIntExtra(EXTRA_INDEX, 0);
            // Only a valid index starts a track; for example, index 3 of a 3-track list starts
            // nothing.
            if (index >= 0 && index < mTracks.size()) {
                playTrack(index);
            }
        }
        // Not sticky: if the system kills the service, it is not restarted until a new play intent
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unless the service is already idle or stopped, this releases the player, cancels the
        // notification and tells clients STOPPED before the listeners are dropped.
        stopPlaying();
        mListeners.clear();
        super.onDestroy();
    }

    private void playTrack(int index) {
        // Only one player exists at a time: the previous track's player is released before the new
        // one is made.
        releasePlayer();
        mIndex = index;
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        // LOADING is set before prepareAsync so that listeners and the notification show the new
        // track while it buffers; onPrepared or onError ends this state.
        setState(STATE_LOADING);
        try {
            mPlayer.setDataSource(mTracks.get(index).url);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            Utils.Log.e(TAG, "Can't play " + mTracks.get(index).url, e);
            // A failed setDataSource or prepareAsync leaves no player, so isPrepared stays false
            // and resume() can retry the same index.
            releasePlayer();
            setState(STATE_ERROR);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Starts playback as soon as playTrack's asynchronous prepare completes.
        player.start();
        setState(STATE_PLAYING);
    }

    /**
     * The album plays on to its last track.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        // With 3 tracks, finishing index 1 plays index 2, while finishing index 2 stops playback
        // and cancels the notification.
        if (mIndex + 1 < mTracks.size()) {
            playTrack(mIndex + 1);
        } else {
            stopPlaying();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Utils.Log.e(TAG, "Error " + what + "/" + extra + " playing " + mTracks.get(mIndex).url);
        releasePlayer();
        setState(STATE_ERROR);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance to the next track.
        return true;
    }

    private boolean isPrepared() {
        // During LOADING mPlayer exists but is not prepared yet, so seeking, duration and position
        // are refused until PLAYING or PAUSED.
        return mPlayer != null && (mState == STATE_PLAYING || mState == STATE_PAUSED);
    }

    private void stopPlaying() {
        // Idle and stopped have no player, so a second stop neither changes the state nor notifies
        // listeners again.
        if (mState != STATE_IDLE && mState != STATE_STOPPED) {
            releasePlayer();
            setState(STATE_STOPPED);
        }
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void setState(int state) {
        mState = state;
        showNotification();
        // Iterates over a copy, so a listener may register or unregister itself or others from
        // inside onAudioEvent without breaking the loop.
        for (AudioEventListener listener : new ArrayList<AudioEventListener>(mListeners)) {
            listener.onAudioEvent(state);
        }
    }

    /**
     * While a track is on, the notification names it and leads back to the activity that plays it.
     */
    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Only LOADING, PLAYING and PAUSED keep the notification; any other state removes it.
        if (mState != STATE_LOADING && mState != STATE_PLAYING && mState != STATE_PAUSED) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        // The notification is ongoing, so the user cannot swipe it away while a track is loaded,
        // and its title is the current track's name.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(mTracks.get(mIndex).name)
                .setContentText(getString(R.string.app_name))
                .setOngoing(true);
        // The application supplies the activity to return to. When that is null, the notification
        // has no tap action.
        Class<?> resumeActivity = ((ConduitApplication) getApplication()).getAudioResumeActivityClass();
        if (resumeActivity != null) {
            Intent intent = new Intent(this, resumeActivity).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT replaces the intent in the existing PendingIntent, and
            // SINGLE_TOP reuses an open instance at the top of the stack instead of stacking
            // another.
            builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // The same id is used each time, so every change of state updates the one notification in
        // place.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
