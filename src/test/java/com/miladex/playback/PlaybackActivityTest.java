/*
 * Drives PlaybackActivity through a whole session on Robolectric's controlled clock. A file of
 * known size is opened through VideoPlayer. The progress bar, the play icon and the keep-screen-on
 * flag are then checked after play, pause, resume, restart, leaving, returning and back. Time
 * moves only through idle(millis), so each expected percentage follows from the play time summed
 * by hand. A second test checks that a missing file never moves the bar.
 */
package com.miladex.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;

import com.miladex.player.VideoPlayer;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import net.cybrook.trackviex.R;

@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {

    private PlaybackActivity activity;

    @Test
    public void playsPausesResumesRestartsAndStopsOnBack() throws Exception {
        // 512 KB at the renderer's 256 KB a second: a 2 s recording, 5 percent every 100 ms.
        File file = File.createTempFile("rec", ".mp4");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength gives the file its 524,288 bytes without writing any content.
            out.setLength(512 * 1024);
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayer.open(host, file.getPath());
        // VideoPlayer.open only records a started intent, and the test launches that intent
        // itself, as Robolectric starts no activity on its own.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PlaybackActivity> controller =
                Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
        activity = controller.get();
        BottomBar bar = activity._bottomBar;

        assertPlaying(true);
        // The layout holds one child while playing, and back is expected to remove it.
        assertEquals(1, activity._layout.getChildCount());
        idle(1000);
        // 1000 ms of a 2000 ms file is 50 percent.
        assertProgress(50);

        bar.playButton.performClick();
        assertPlaying(false);
        // While paused, another second leaves the bar at 50.
        idle(1000);
        assertProgress(50);

        bar.playButton.performClick();
        assertPlaying(true);
        idle(600);
        // 600 ms at 5 percent per 100 ms adds 30 to 50, giving 80.
        assertProgress(80);

        bar.restartButton.performClick();
        // Restart puts the bar back to 0 at once, and 200 ms then take it to 10.
        assertEquals(0, bar.progressBar.getProgress());
        idle(200);
        assertProgress(10);

        // Leaving the screen pauses, coming back resumes.
        controller.pause().stop();
        assertPlaying(false);
        // This second passes while stopped; after the return, 200 ms take the bar from 10 to 20,
        // which shows the stopped time was not counted.
        idle(1000);
        controller.restart().resume();
        assertPlaying(true);
        idle(200);
        assertProgress(20);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertPlaying(false);
        // Back also removes the playback view from the layout.
        assertEquals(0, activity._layout.getChildCount());
        file.delete();
    }

    @Test
    public void missingFilePlaysNothing() {
        Intent intent = new Intent().putExtra(VideoPlayer.EXTRA_FILENAME, "gone.mp4");
        activity = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        // Ten seconds, five times the length of the 2 s file in the first test, still leave the
        // bar at 0.
        idle(10000);
        assertEquals(0, activity._bottomBar.progressBar.getProgress());
    }

    private void assertPlaying(boolean playing) {
        assertEquals(playing, activity.isPlaying());
        // The drawable's source resource identifies the icon: pause while playing, play while not.
        int icon = shadowOf(activity._bottomBar.playButton.getDrawable()).getCreatedFromResId();
        assertEquals(playing ? R.drawable.ic_pause_selectable : R.drawable.ic_play_selectable, icon);
        int flags = activity.getWindow().getAttributes().flags;
        // Keep-screen-on is set exactly while playing and cleared otherwise.
        assertEquals(playing, (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    /** The clock also moves a few ms between the steps (frames), so the position is near. */
    private void assertProgress(int expected) {
        // A delta of 3 points covers 60 ms at 5 points per 100 ms.
        assertEquals(expected, activity._bottomBar.progressBar.getProgress(), 3);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due within it.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
