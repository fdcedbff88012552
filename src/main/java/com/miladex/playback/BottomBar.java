/*
 * Playback control bar that inflates its own layout with play/pause and restart buttons and a
 * progress bar. Clicks are passed straight to the hosting PlaybackActivity, which in turn drives
 * setProgress and updatePlayIcon, so the bar holds no playback state of its own.
 */
package com.miladex.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import net.cybrook.trackviex.R;

public class BottomBar extends FrameLayout implements View.OnClickListener {
    public ImageView playButton;
    public ImageView restartButton;
    public ProgressBar progressBar;
    public PlaybackActivity activity;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    protected void initViews() {
        // Inflates the layout into this FrameLayout, so the findViewById calls below search the
        // inflated children.
        inflate(getContext(), R.layout.playback_bottom_bar, this);
        playButton = findViewById(R.id.play_bt);
        playButton.setOnClickListener(this);
        restartButton = findViewById(R.id.restart_bt);
        restartButton.setOnClickListener(this);
        progressBar = findViewById(R.id.progress_bar);
        // Progress is clamped to 0 to 100 by the ProgressBar, so larger positions show as full.
        progressBar.setMax(100);
        // The cast needs the view's context to be a PlaybackActivity; any other host throws
        // ClassCastException when the view is built.
        activity = (PlaybackActivity)getContext();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * Passing true shows the play icon, meaning playback is paused; passing false shows the pause
     * icon.
     */
    public void updatePlayIcon(boolean showPlay) {
        playButton.setImageResource(showPlay ?
                R.drawable.ic_play_selectable :
                R.drawable.ic_pause_selectable);
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by reference against the fields set in initViews.
        if (v == playButton) {
            activity.togglePlayback();
        } else if (v == restartButton) {
            activity.restartPlayback();
        }
    }

}
