/*
 * Stand-in for the native file renderer of the WebRTC video engine (a JNI library, not served).
 * Play "plays" the named file into the surface: the position, 0 to 100, advances with the clock
 * while playing, at a pace computed from the file's size; a missing or empty file plays nothing
 * and its position stays 0. Pause holds the position, Resume goes on from it, Stop ends the playing.
 */
package org.webrtc.videoengineapp;

import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.File;

public class UDPFileRender {
    /** Bytes of a recording played per second (about 2 Mbit/s). */
    private static final long BYTES_PER_SECOND = 256 * 1024;
    private static final long MIN_DURATION_MS = 1000;

    private SurfaceView surface;
    private long durationMs;
    /** Time played before the current run. */
    private long playedMs;
    /** Clock time the current run began, or -1 while not running. */
    private long runStartMs = -1;

    public void Play(String path, SurfaceView surface) {
        this.surface = surface;
        long size = path == null ? 0 : new File(path).length();
        durationMs = size > 0
                ? Math.max(MIN_DURATION_MS, size * 1000 / BYTES_PER_SECOND)
                : 0;
        playedMs = 0;
        runStartMs = SystemClock.uptimeMillis();
    }

    public void Pause() {
        if (runStartMs >= 0) {
            playedMs += SystemClock.uptimeMillis() - runStartMs;
            runStartMs = -1;
        }
    }

    public void Resume() {
        if (surface != null && runStartMs < 0) {
            runStartMs = SystemClock.uptimeMillis();
        }
    }

    public void Stop() {
        surface = null;
        playedMs = 0;
        runStartMs = -1;
    }

    public int GetPosition() {
        if (surface == null || durationMs == 0) {
            return 0;
        }
        long elapsed = playedMs;
        if (runStartMs >= 0) {
            elapsed += SystemClock.uptimeMillis() - runStartMs;
        }
        return (int) Math.min(100, elapsed * 100 / durationMs);
    }
}
