/*
 * Robolectric tests for folders of location recordings (type 1), built on the static helpers of
 * RecordingListsTest. Each test starts from reset() and seeds database rows and upload-directory
 * files with recording(). It then opens either the main screen and a folder row, or a folder list
 * directly, and drives clicks and events before reading row views. Tests share state only through
 * the database, the file directory and FileStateStore, so the reset before each test keeps counts
 * from leaking between tests.
 */
package com.miladex.storage;

import static com.miladex.storage.RecordingListsTest.dialogButton;
import static com.miladex.storage.RecordingListsTest.idle;
import static com.miladex.storage.RecordingListsTest.list;
import static com.miladex.storage.RecordingListsTest.listFragment;
import static com.miladex.storage.RecordingListsTest.openFolder;
import static com.miladex.storage.RecordingListsTest.openList;
import static com.miladex.storage.RecordingListsTest.recording;
import static com.miladex.storage.RecordingListsTest.startMain;
import static com.miladex.storage.RecordingListsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.miladex.eventbus.EventBus;
import com.miladex.eventbus.RecordingEvent;
import com.miladex.main.MainActivity;
import com.miladex.map.UploadHelper;
import com.miladex.model.Recording;
import com.miladex.storage.event.LocationHistoryNextFileEvent;
import com.miladex.util.TimeFormatter;

import java.io.File;
import java.util.Date;

import net.cybrook.trackviex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationHistoryTest {

    @Before
    public void setUp() {
        // The same reset RecordingListsTest uses, so both classes start from an empty database,
        // queue and state store.
        RecordingListsTest.reset();
    }

    @Test
    public void locationFolderOpensAndADownloadedRecordingIsViewed() throws Exception {
        // a and b land in folder u1 and c in u2; recording() sets each duration to time/10, so b,
        // at 2000 ms, gets 200.
        recording(1, "u1", "a.txt", 1000, true);
        recording(1, "u1", "b.txt", 2000, true);
        // Only b.txt gets a state entry; the row expectations for b below rest on it, while a has
        // none.
        FileStateStore.setState("b.txt", 1, 1);
        recording(1, "u2", "c.txt", 3000, true);
        MainActivity main = startMain();
        RecyclerView folders = list(main, LocationHistoryFragment.class);
        assertEquals("u1", text(folders.getChildAt(0), R.id.name));
        // The u1 row counts a and b, so "2"; c belongs to u2 and is not counted here.
        assertEquals("2", text(folders.getChildAt(0), R.id.count));

        RecordingFileListActivity activity = openFolder(main, folders, 0);
        assertTrue(listFragment(activity) instanceof LocationRecordingFragment);
        // Rows come newest first: row 0 is b (2000 ms), shown by its duration 200, and row 1 is a,
        // shown by the date of its 1000 ms time.
        RecyclerView files = list(activity, LocationRecordingFragment.class);
        // b is only in the cloud
        assertEquals(TimeFormatter.formatDuration(200), text(files.getChildAt(0), R.id.text_r1));
        assertEquals(TimeFormatter.formatDate(new Date(1000)), text(files.getChildAt(1), R.id.text_r2));
        // The play control is shown on b's row and hidden on a's.
        assertEquals(View.VISIBLE, files.getChildAt(0).findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, files.getChildAt(1).findViewById(R.id.play).getVisibility());

        // Registers an activity in the shadow package manager that accepts ACTION_VIEW for the
        // file scheme with any MIME type, so the preview click has a viewer to resolve to.
        ComponentName viewer = new ComponentName("viewer.app", "viewer.app.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("*/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // Previewing a, which has a local file, must start an activity whose data path is a.txt
        // inside the upload directory.
        files.getChildAt(1).findViewById(R.id.preview).performClick();
        assertEquals(new File(UploadHelper.getInstance().getDirectory(), "a.txt").getPath(),
                shadowOf(activity).getNextStartedActivity().getData().getPath());
    }

    /** The deleted route stays out of the list after the cloud is turned off. */
    @Test
    public void deleteMarksLocationRecordingsDeleted() throws Exception {
        // Only a is kept, so its file can be checked after the delete.
        Recording a = recording(1, "u1", "a.txt", 1000, true);
        recording(1, "u1", "b.txt", 2000, true);
        RecordingFileListActivity activity = openList("u1", 1);
        // A long click on row 1, the older a, starts selection with that row.
        list(activity, LocationRecordingFragment.class).getChildAt(1).performLongClick();
        activity.findViewById(R.id.selection_delete).performClick();
        // Each idle runs queued main-looper work: first the confirm dialog appears, then the
        // delete is carried out after OK.
        idle();
        dialogButton("OK").performClick();
        idle();

        // The file of a stays on disk, while the header count falls from 2 to 1.
        assertTrue(new File(a.getFilename()).exists());
        assertEquals("1", text(activity.getWindow().getDecorView(), R.id.text_count));
        // Reopening the list after the cloud is disabled must still show 1, so the deleted mark
        // holds without the cloud.
        CloudStorageFactory.disableCloud(activity);
        assertEquals("1", text(openList("u1", 1).getWindow().getDecorView(), R.id.text_count));
    }

    @Test
    public void recordingEventAddsARowAndNextFileEventRemovesOne() throws Exception {
        recording(1, "u1", "a.txt", 1000, true);
        // The list is opened holding a only; new.txt is inserted afterwards, so only the posted
        // event can put it on screen.
        RecordingFileListActivity activity = openList("u1", 1);
        Recording made = recording(1, "u1", "new.txt", 5000, true);
        EventBus.post(new RecordingEvent(1, made.getId().toString()));
        FileListAdapter adapter = (FileListAdapter) list(activity, LocationRecordingFragment.class).getAdapter();
        // The new recording sits first, and the count of 3 is the two recordings plus the footer
        // row that footerIsTheLastRowAndHasNoItem shows as the last item.
        assertEquals("new.txt", adapter.getItemAt(0));
        assertEquals(3, adapter.getItemCount());

        // A next-file event naming a.txt takes one row away, leaving new.txt and the footer.
        EventBus.post(new LocationHistoryNextFileEvent("a.txt"));
        assertEquals(2, adapter.getItemCount());
    }
}
