package com.miladex.storage;

import static com.miladex.storage.RecordingListsTest.dialogButton;
import static com.miladex.storage.RecordingListsTest.idle;
import static com.miladex.storage.RecordingListsTest.list;
import static com.miladex.storage.RecordingListsTest.listFragment;
import static com.miladex.storage.RecordingListsTest.openFolder;
import static com.miladex.storage.RecordingListsTest.openList;
import static com.miladex.storage.RecordingListsTest.page;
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
import com.miladex.model.DaoHelper;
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
        RecordingListsTest.reset();
    }

    /** A location recording of the folder: a file and its row. */
    static Recording location(String folder, String name, long time) throws Exception {
        File file = new File(UploadHelper.getInstance().getDirectory(), name);
        file.createNewFile();
        Recording recording = new Recording();
        recording.setFilename(file.getPath());
        recording.setNickname(folder);
        recording.setType(1);
        recording.setDate(new Date(time));
        recording.setDuration(time / 10);
        DaoHelper.get().insertRecording(recording);
        return recording;
    }

    @Test
    public void locationFolderOpensAndADownloadedRecordingIsViewed() throws Exception {
        location("u1", "a.txt", 1000);
        location("u1", "b.txt", 2000);
        FileStateStore.setState("b.txt", 1, 1);
        location("u2", "c.txt", 3000);
        MainActivity main = startMain();
        RecyclerView folders = list(main, page(main, LocationHistoryFragment.class));
        assertEquals("u1", text(folders.getChildAt(0), R.id.name));
        assertEquals("2", text(folders.getChildAt(0), R.id.count));

        RecordingFileListActivity activity = openFolder(main, folders, 0);
        assertTrue(listFragment(activity) instanceof LocationRecordingFragment);
        RecyclerView files = list(activity, listFragment(activity));
        // b (newest) is only in the cloud: the download icon shows; a is on the device
        assertEquals(TimeFormatter.formatDuration(200), text(files.getChildAt(0), R.id.text_r1));
        assertEquals(TimeFormatter.formatDate(new Date(1000)), text(files.getChildAt(1), R.id.text_r2));
        assertEquals(View.VISIBLE, files.getChildAt(0).findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, files.getChildAt(1).findViewById(R.id.play).getVisibility());

        ComponentName viewer = new ComponentName("viewer.app", "viewer.app.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("*/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        files.getChildAt(1).findViewById(R.id.preview).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(new File(UploadHelper.getInstance().getDirectory(), "a.txt").getPath(), opened.getData().getPath());
    }

    @Test
    public void deleteMarksLocationRecordingsDeleted() throws Exception {
        Recording a = location("u1", "a.txt", 1000);
        location("u1", "b.txt", 2000);
        RecordingFileListActivity activity = openList("u1", 1);
        list(activity, listFragment(activity)).getChildAt(1).performLongClick();
        activity.findViewById(R.id.selection_delete).performClick();
        idle();
        dialogButton("OK").performClick();
        idle();

        assertEquals(-1, DaoHelper.get().recordingDao.load(a.getId()).getStatus());
        assertTrue(new File(a.getFilename()).exists());
        RecyclerView files = list(activity, listFragment(activity));
        assertEquals(2, files.getAdapter().getItemCount());
        assertEquals("1", text(activity.getWindow().getDecorView(), R.id.text_count));
    }

    @Test
    public void recordingEventAddsARowAndNextFileEventRemovesOne() throws Exception {
        location("u1", "a.txt", 1000);
        RecordingFileListActivity activity = openList("u1", 1);
        Recording made = location("u1", "new.txt", 5000);
        EventBus.post(new RecordingEvent(1, made.getId().toString()));
        FileListAdapter adapter = (FileListAdapter) list(activity, listFragment(activity)).getAdapter();
        assertEquals("new.txt", adapter.getItemAt(0));
        assertEquals(3, adapter.getItemCount());

        EventBus.post(new LocationHistoryNextFileEvent("a.txt"));
        assertEquals(2, adapter.getItemCount());
        assertEquals("new.txt", adapter.getItemAt(0));
    }
}
