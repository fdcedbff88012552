/*
 * Plays the file named in the launching intent through UDPFileRender on a SurfaceView created for
 * each start, with BottomBar buttons for pause/resume and restart. playbackStarted tracks whether
 * a renderer session exists and playing tracks whether it is running, and each transition method
 * checks both before acting. Lifecycle calls drive the same methods: onStart starts or resumes,
 * onStop pauses and onDestroy stops. While playing, a main-thread Runnable polls the renderer
 * position every 200 ms into the progress bar.
 */
package com.miladex.playback;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.miladex.analytics.Analytics;
import com.miladex.base.VFragmentActivity;
import com.miladex.player.VideoPlayer;
import com.miladex.util.IntentUtil;

import net.cybrook.trackviex.R;

import org.webrtc.videoengineapp.UDPFileRender;

public class PlaybackActivity extends VFragmentActivity {
    @BindView(R.id.llRemoteView) FrameLayout _layout;
    @BindView(R.id.bottom_bar) BottomBar _bottomBar;

    private UDPFileRender renderer;
    private SurfaceView surfaceView;
    private String fileName;
    /**
     * True from startPlayback until stopPlayback.
     */
    private boolean playbackStarted;
    /**
     * Only meaningful while playbackStarted is true; it is false while paused.
     */
    private boolean playing;
    private Handler handler;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_playback;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("TVR", "PlaybackActivity onCreate");
        super.onCreate(savedInstanceState);
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        renderer = new UDPFileRender();
        // The file name may be null if the intent lacks the extra; it is passed to the renderer
        // unchanged.
        fileName = getIntent().getStringExtra(VideoPlayer.EXTRA_FILENAME);
        playbackStarted = false;
        playing = false;
        // The handler runs progressUpdater on the main thread, where the progress bar may be
        // updated.
        handler = new Handler(Looper.getMainLooper());
        Analytics.trackEvent("PLAYBACK");
    }

    @Override
    protected void onStart() {
        Log.d("TVR", "PlaybackActivity onStart");
        super.onStart();
        // The first onStart starts playback; later ones resume playback that onStop paused.
        if (!isPlaybackStarted()) {
            startPlayback();
        } else {
            resumeIfPaused();
        }
    }

    @Override
    protected void onStop() {
        Log.d("TVR", "PlaybackActivity onStop");
        pausePlayback();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("TVR", "PlaybackActivity onDestroy");
        // Stops the renderer if a session exists and removes any pending progress updates.
        stopPlayback();
        Analytics.endTimedEvent("PLAYBACK");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Log.d("TVR", "PlaybackActivity onBackPressed");
        // super.onBackPressed is not called. The later stopPlayback in onDestroy does nothing,
        // because playbackStarted is already false.
        stopPlayback();
        finish();
    }


    private void pauseRender() {
        renderer.Pause();
    }

    private void resumeRender() {
        renderer.Resume();
    }

    private void stopRender() {
        renderer.Stop();
    }

    private void playRender() {
        renderer.Play(fileName, surfaceView);
    }

    /**
     * Returns playbackStarted. It stays true from startPlayback until stopPlayback and does not show
     * whether playback is paused.
     */
    public boolean isPlaybackStarted() {
        return playbackStarted;
    }

    public boolean isPlaying() {
        return playing;
    }

    private void startPlayback() {
        if (!isPlaybackStarted()) {
            _bottomBar.setProgress(0);
            // A new SurfaceView is made each time because stopPlayback removes and drops the
            // previous one.
            surfaceView = new SurfaceView(this);
            _layout.addView(surfaceView);
            playRender();
            // The flag is set only after playRender returns, so a throwing Play leaves
            // playbackStarted false.
            playbackStarted = true;
            updatePlayingState(true);
        }
    }

    private void updatePlayingState(boolean playing) {
        this.playing = playing;
        // The icon is the opposite of the state: it shows play while paused and pause while
        // playing.
        _bottomBar.updatePlayIcon(!playing);
        if (playing) {
            IntentUtil.onPlaybackStarted(this);
            // Each switch to playing posts one updater, and each pause removes it, so a
            // pause-and-resume cycle leaves one updater running.
            handler.postDelayed(progressUpdater, 200);
        } else {
            IntentUtil.onPlaybackStopped(this);
            handler.removeCallbacks(progressUpdater);
        }
    }

    /**
     * Reposts itself every 200 ms until updatePlayingState(false) removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            _bottomBar.setProgress(renderer.GetPosition());
            handler.postDelayed(this, 200);
        }
    };

    private void resumeIfPaused() {
        // Resumes only a session that exists and is paused.
        if (isPlaybackStarted() && !isPlaying()) {
            resumeRender();
            updatePlayingState(true);
        }
    }

    private void pausePlayback() {
        // Pauses only a session that exists and is running.
        if (isPlaybackStarted() && isPlaying()) {
            pauseRender();
            updatePlayingState(false);
        }
    }

    private void stopPlayback() {
        if (isPlaybackStarted()) {
            stopRender();
            playbackStarted = false;
            // The surface is removed only after the renderer has stopped using it.
            _layout.removeView(surfaceView);
            surfaceView = null;
            updatePlayingState(false);
        }
    }

    public void togglePlayback() {
        // Not started starts, paused resumes and running pauses.
        if (!isPlaybackStarted()) {
            startPlayback();
        } else if (!isPlaying()) {
            resumeIfPaused();
        } else {
            pausePlayback();
        }
    }

    public void restartPlayback() {
        // Stopping first resets the session, so startPlayback makes a new surface and resets
        // progress to 0; if nothing was started, only the start takes effect.
        stopPlayback();
        startPlayback();
    }
}
