package com.miladex.player;

import android.content.Context;
import android.content.Intent;

import com.miladex.playback.PlaybackActivity;

/**
 * Opens a recording in PlaybackActivity, which reads the path from EXTRA_FILENAME.
 */
public class VideoPlayer {
    public static final String EXTRA_FILENAME = "com.miladex.EXTRA_FILENAME";

    public static void open(Context context, String path) {
        Intent intent = new Intent(context, PlaybackActivity.class);
        intent.putExtra(EXTRA_FILENAME, path);
        context.startActivity(intent);
    }
}
