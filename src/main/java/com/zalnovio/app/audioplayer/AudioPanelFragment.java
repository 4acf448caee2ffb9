/*
 * Shows a playback control bar for a bound AudioService, with play/pause, previous/next, a seek
 * bar, track name, artwork, position and duration. onCreateView inflates and themes the view,
 * registers a display-lock broadcast receiver, and starts and binds the service. Once the service
 * connects, the fragment registers as its event listener and redraws. Each state event is posted
 * to the UI thread, where updateUI redraws the controls and a once-per-second position refresh is
 * started or stopped. When the player is neither playing nor loading and no display lock is held,
 * a delayed runnable stops playback and hides the container after five seconds; lock broadcasts
 * postpone this.
 */
package com.zalnovio.app.audioplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

public class AudioPanelFragment extends Fragment implements AudioService.AudioEventListener {

    /**
     * Delay in milliseconds between position refreshes while playing.
     */
    private static final long POS_UPDATE_INTERVAL = 1000;
    /**
     * Delay before mClosePlayer runs: 5 * 1000 = 5000 ms.
     */
    private static final long CLOSE_PLAYER_TIMEOUT = 5 * 1000;

    private TextView         mTrackName;
    private TextView         mTrackPosition;
    private TextView         mTrackDuration;
    private SeekBar 		 mSeekBar;
    private ImageView 	     mPlayButton;
    private ImageView        mPlayingImage;
    private ImageView        mErrorImage;
    private ProgressBar      mLoadingProgress;

    /**
     * Tint for the error image and the error text. onCreateView replaces it with a layout color
     * and skips tinting the image when that color is 0.
     */
    private int              mErrorColor = Color.RED;

    /**
     * This is the parent ViewGroup passed to onCreateView, not the inflated bar. updateUI shows it
     * and mClosePlayer hides it.
     */
    private View mContainer;

    // Number of outstanding display locks; the player is only auto-hidden when this is zero.
    private int mDisplayLocked = 0;


    /**
     * Null until the service connects, and null again after a disconnect or unbindService; every
     * callback checks it before use.
     */
    private AudioService.LocalBinder mBinder;

    /**
     * Runs both the position refresh and the hide timer on the thread that constructed the
     * fragment.
     */
    private Handler mHandler = new Handler();

    /**
     * Counts lock and unlock broadcasts. For example, two locks and then one unlock leave 1, which
     * cancels the pending hide. A second unlock brings the count to 0 and restarts the five-second
     * timer. Extra unlocks are clamped at 0 instead of going negative.
     */
    private BroadcastReceiver mDisplayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("como.audio.display.lock".equals(intent.getAction())) {
                    // Broadcasts without this extra are ignored, so they neither change the count
                    // nor touch the timer.
                    if (intent.hasExtra("como.audio.display.lock.on")) {
                        boolean lock = intent.getBooleanExtra("como.audio.display.lock.on", false);
                        if (lock) {
                            mDisplayLocked++;
                        } else {
                            mDisplayLocked--;
                        }
                        if (mDisplayLocked < 0) {
                            mDisplayLocked = 0;
                        }
                        // Reaching zero schedules another hide attempt. mClosePlayer still checks
                        // shouldHide when it runs, so audio that is playing is not stopped.
                        if(mDisplayLocked == 0){
                            startHideTimer();
                        } else {
                            mHandler.removeCallbacks(mClosePlayer);
                        }
                    }
                }
            }

        }
    };

    /**
     * The binder is stored before registering and redrawing, because updateUI does nothing while
     * mBinder is null.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBinder = (AudioService.LocalBinder) service;
            mBinder.registerEventListener(AudioPanelFragment.this);
            updateUI();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the field turns clicks, seeks and events into no-ops until a new bind.
            mBinder = null;
        }
    };

    /**
     * Re-posts itself every second. onAudioEvent removes it before posting it again or when
     * leaving state 2, so only one chain runs at a time.
     */
    private Runnable mUpdatePosition = new Runnable() {
        @Override
        public void run() {
            updatePosition();
            mHandler.postDelayed(this, POS_UPDATE_INTERVAL);
        }
    };

    /**
     * Each call adds another pending post. removeCallbacks elsewhere cancels all pending posts of
     * mClosePlayer at once.
     */
    private void startHideTimer(){
        mHandler.postDelayed(mClosePlayer, CLOSE_PLAYER_TIMEOUT);
    }

    private Runnable mClosePlayer = new Runnable() {
        @Override
        public void run() {
            // The conditions are checked when the runnable fires, not when it was scheduled, so a
            // track that started playing in the meantime keeps playing.
            if(mBinder != null && shouldHide()) {
                mBinder.stop();
                if(mContainer != null){
                    mContainer.setVisibility(View.GONE);
                }
            }
        }
    };

    // Hide only when no lock is held and the player is neither loading (1) nor playing (2).
    private boolean shouldHide(){
        return mDisplayLocked == 0 &&
                mBinder.getState() != 1 &&
                mBinder.getState() != 2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        mContainer = container;
        // Reset so that a recreated view does not inherit locks counted for an earlier view.
        mDisplayLocked = 0;

        // The right-to-left setting picks the mirrored layout here and flips the seek bar further
        // down.
        boolean isRTL = Injector.getInstance().inject(IAppData.class).isRtl();

        View view = inflater.inflate(isRTL ?
                R.layout.audio_page_control_bar_rtl :
                R.layout.audio_page_control_bar, container, false);

        mPlayButton = (ImageView) view.findViewById(R.id.action_play);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBinder == null) {
                    return;
                }
                int state = mBinder.getState();
                // The button toggles: it pauses while playing (2) and resumes from pause, stopped
                // or error (3, 4, 5). Loading (1) and state 0 do nothing.
                if (state == 2) {
                    mBinder.pause();
                } else if (state == 3 ||
                        state == 4 ||
                        state == 5) {

                    mBinder.resume();
                }
            }
        });
        view.findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBinder != null) {
                    mBinder.prevTrack();
                }
            }
        });
        view.findViewById(R.id.action_forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBinder != null) {
                    mBinder.nextTrack();
                }
            }
        });

        mTrackName = (TextView) view.findViewById(R.id.track_name);
        mTrackPosition = (TextView) view.findViewById(R.id.track_position);
        mTrackDuration = (TextView) view.findViewById(R.id.audio_player_duration);
        mErrorImage = (ImageView) view.findViewById(R.id.error_image);
        mLoadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);
        mPlayingImage = (ImageView) view.findViewById(R.id.playing_image);

        mSeekBar = (SeekBar) view.findViewById(R.id.action_seek);

        // Each color is read from a layout tag named by a string resource and then applied to the
        // drawables as a multiply tint.
        Resources resources = mSeekBar.getResources();

        int indeterminateProgressColor = LayoutApplier.getInstance().getDefaultBgColorForTag(resources.getString(R.string.audio_player_tag_progress));
        mLoadingProgress.getIndeterminateDrawable().setColorFilter(indeterminateProgressColor, PorterDuff.Mode.MULTIPLY);

        int backgroundColor =  LayoutApplier.getInstance().getDefaultBgColorForTag(resources.getString(R.string.audio_player_tag_seek_bar_background));
        int progressColor = LayoutApplier.getInstance().getDefaultBgColorForTag(resources.getString(R.string.audio_player_tag_seek_bar_progress));
        int thumbColor = LayoutApplier.getInstance().getDefaultBgColorForTag(resources.getString(R.string.audio_player_tag_seek_bar_thumb));

        createSeekBarDrawable(mSeekBar, backgroundColor, progressColor, thumbColor);

        // Rotating 180 degrees around the Y axis mirrors the bar so progress grows from the right;
        // the progress value itself is unchanged.
        if (isRTL) {
            mSeekBar.setRotationY(180);
        }

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }


            public void onStartTrackingTouch(SeekBar seekBar) {
            }


            // Only user drags trigger a seek. Calls to setProgress from updatePosition report
            // fromUser as false, so they never loop back into a seek. The service's return value
            // decides whether the labels refresh at once.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mBinder != null) {
                    if (mBinder.setCurrentTrackPosition(progress)) {
                        updatePosition();
                    }
                }
            }
        });

        mErrorColor = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_txt", "mandatory");
        if (mErrorColor != 0) {
            mErrorImage.setColorFilter(mErrorColor, PorterDuff.Mode.MULTIPLY);
        }

        // The receiver is registered on the view's context here and unregistered in onDestroyView,
        // so it lives only as long as the view.
        IntentFilter filter = new IntentFilter("como.audio.display.lock");
        view.getContext().registerReceiver(mDisplayReceiver, filter);
        LayoutApplier.getInstance().applyColors(view);
        // Binding comes last, after every view exists, because the connection callback calls
        // updateUI, which uses those views.
        bindService();
        return view;
    }

    /**
     * A GradientDrawable thumb is set to white first, so the multiply filter gives exactly the
     * thumb color (white times c equals c). The progress and secondary progress layers share one
     * color.
     */
    private void createSeekBarDrawable(SeekBar seekBar, int background, int progress, int thumb) {

        Drawable thumbDrawable = seekBar.getResources().getDrawable(R.drawable.audio_player_seekbar_thumb);
        if(thumbDrawable != null){
            if(thumbDrawable instanceof GradientDrawable){
                ((GradientDrawable)thumbDrawable).setColor(Color.WHITE);
            }
            thumbDrawable.setColorFilter(thumb, PorterDuff.Mode.MULTIPLY);
            seekBar.setThumb(thumbDrawable);
        }




        Drawable drawable = seekBar.getProgressDrawable();
        // Only a LayerDrawable exposes its background and progress layers by id; any other
        // drawable keeps its own colors.
        if (drawable != null && drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            Drawable backgroundDrawable = layerDrawable.findDrawableByLayerId(android.R.id.background);
            if (backgroundDrawable != null) {
                backgroundDrawable.setColorFilter(background, PorterDuff.Mode.MULTIPLY);
            }

            Drawable progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);

            if (progressDrawable != null) {
                progressDrawable.setColorFilter(progress, PorterDuff.Mode.MULTIPLY);
            }

            progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.secondaryProgress);

            if (progressDrawable != null) {
                progressDrawable.setColorFilter(progress, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * The work touches views, so it is moved onto the UI thread with runOnUiThread. Events that
     * arrive while no activity is attached are dropped.
     */
    @Override
    public void onAudioEvent(final int newState) {
        Runnable runnable = new Runnable() {
            public void run() {
                if (mBinder != null) {
                    if (newState == 2) {
                        // Removing before posting keeps a repeated playing event from starting a
                        // second refresh chain.
                        mHandler.removeCallbacks(mUpdatePosition);
                        mHandler.post(mUpdatePosition);
                    } else {
                        mHandler.removeCallbacks(mUpdatePosition);
                    }
                    updateUI();
                }
            }
        };

        Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Redraws from the service state. Playing, loading or paused shows the container and the track
     * info, while stopped or error resets the button and the duration. Afterwards, any state other
     * than playing or loading arms the hide timer.
     */
    private void updateUI() {
        if (mBinder != null) {
            int state = mBinder.getState();

            boolean isPlaying = state == 2;
            boolean isLoading = state == 1;
            boolean isPause = state == 3;
            boolean stopped = state == 4 || state == 0;
            boolean error = state == 5;

            if (isPlaying || isLoading || isPause) {

                mContainer.setVisibility(View.VISIBLE);
                mErrorImage.setVisibility(View.INVISIBLE);

                if (isLoading) {
                    mPlayingImage.setVisibility(View.GONE);
                    mLoadingProgress.setVisibility(View.VISIBLE);
                } else {
                    mPlayingImage.setVisibility(View.VISIBLE);
                    mLoadingProgress.setVisibility(View.GONE);
                }

                // These two lines set the final visibility. While loading, the artwork becomes
                // INVISIBLE, so it keeps its space in the layout.
                mPlayingImage.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
                mLoadingProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);

                // Playing and loading show the pause icon; paused shows the play icon.
                int resId = isPlaying || isLoading ? R.drawable.audio_player_pause : R.drawable.audio_player_play;
                mPlayButton.setImageResource(resId);

                AudioService.Track track = mBinder.getCurrentTrack();

                if (track != null) {
                    mTrackName.setText(track.name);
                    LayoutApplier.getInstance().applyColors(mTrackName);
                    ImageLoader.getInstance().loadImage(mPlayingImage, track.imageUrl, R.drawable.audio_album_default_cover);
                }

                long duration = mBinder.getCurrentTrackDuration();

                // The duration is cast to int for setMax, matching the int progress values that
                // updatePosition sets from positions.
                mSeekBar.setMax((int) duration);

                // While loading, the label shows getFormattedTime(0), "0:00", without the " / "
                // prefix. A zero duration hides the label entirely.
                mTrackDuration.setText(isLoading ? getFormattedTime(0) : " / " + getFormattedTime(duration));
                mTrackDuration.setVisibility(0 == duration ? View.GONE : View.VISIBLE);
            } else if (stopped || error) {
                mPlayButton.setImageResource(R.drawable.audio_player_play);
                mTrackDuration.setText(getFormattedTime(0));

                mLoadingProgress.setVisibility(View.GONE);

                mPlayingImage.setVisibility(error ? View.INVISIBLE : View.VISIBLE);
                mErrorImage.setVisibility(error ? View.VISIBLE : View.INVISIBLE);

                // Only the error state replaces the track name and its color; a stopped player
                // keeps the last name shown.
                if (error) {
                    mTrackName.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextAudioError}", null, null));
                    mTrackName.setTextColor(mErrorColor);
                }
            }

            updatePosition();
            // Playing and loading cancel every pending hide; every other state arms another one.
            if(!isPlaying && !isLoading){
                startHideTimer();
            } else {
                mHandler.removeCallbacks(mClosePlayer);
            }
        }
    }

    /**
     * A negative position hides the position label and resets the bar to 0.
     */
    private void updatePosition() {
        if (mBinder != null) {
            long currentPosition = mBinder.getCurrentTrackPosition();
            if (currentPosition < 0) {
                mTrackPosition.setVisibility(View.GONE);
                mSeekBar.setProgress(0);
            } else {
                mSeekBar.setProgress((int) currentPosition);
                mTrackPosition.setVisibility(View.VISIBLE);
                mTrackPosition.setText(getFormattedTime(currentPosition));
            }
        }
    }

    /**
     * Truncates to whole seconds. For example, 3,725,000 ms is 3725 s, which is 1 hour, 2 minutes
     * and 5 seconds, formatted as "1:02:05". 65,000 ms gives "1:05".
     */
    private String getFormattedTime(long milliseconds) {
        String result = "";
        long seconds = milliseconds / 1000;

        long second = seconds % 60;
        long minute = (seconds / 60) % 60;
        long hour = (seconds / 3600) % 60;

        if (hour > 0) {
            result += String.format("%d:%02d:%02d", hour, minute, second);
        } else {
            result += String.format("%d:%02d", minute, second);
        }
        return result;
    }

    /**
     * Starts the service as well as binding to it, so the service stays started after an unbind
     * until it is stopped. This needs an attached activity, since it uses getActivity().
     */
    public void bindService(){
        if(mBinder == null) {
            Activity activity = getActivity();
            Intent intent = new Intent(activity, AudioService.class);
            activity.startService(intent);
            activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The listener is unregistered before unbinding so that no more events reach this fragment.
     */
    public void unbindService(){
        if (mBinder != null) {
            mBinder.unregisterEventListener(this);
            getActivity().unbindService(mConnection);
            mBinder = null;
        }
    }

    @Override
    public void onDestroyView() {
        // getView() is null when no view was created, and in that case no receiver was registered.
        View v = getView();
        if(v != null) {
            v.getContext().unregisterReceiver(mDisplayReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pending runnables are removed so that neither one fires after the fragment is destroyed.
        unbindService();
        mHandler.removeCallbacks(mClosePlayer);
        mHandler.removeCallbacks(mUpdatePosition);
        super.onDestroy();
    }

}
