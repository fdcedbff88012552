/*
 * Robolectric tests for folders and lists of video recordings, plus the static helpers that
 * LocationHistoryTest imports. recording() and video() seed database rows and optional files.
 * startMain(), openFolder(), openList() and open() build screens and then idle the main looper so
 * queued work has run. list() lays out a page's RecyclerView so its rows exist as child views, and
 * text() and dialogButton() read what is shown. The database, RecordingManager, UploadQueue,
 * FileStateStore and AccountPrefs outlive a single test, so reset() must run first in every class
 * that uses these helpers.
 */
package com.miladex.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.miladex.base.AccountPrefs;
import com.miladex.base.UploadQueue;
import com.miladex.main.MainActivity;
import com.miladex.main.view.FooterView;
import com.miladex.map.RecordingManager;
import com.miladex.map.UploadHelper;
import com.miladex.model.DaoHelper;
import com.miladex.model.Recording;
import com.miladex.player.VideoPlayer;
import com.miladex.recording.RecordingFileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.cybrook.trackviex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stub.server.DocumentsServer;
import stub.server.MessageRelay;

@RunWith(RobolectricTestRunner.class)
public class RecordingListsTest {
    @Before
    public void setUp() {
        reset();
    }

    /** Permissions granted; no recordings, states or uploads left. */
    static void reset() {
        // Grants the camera, audio, storage and location permissions to the application through
        // its shadow, before any screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // Clears the recording rows, RecordingManager, the upload queue and every stored file
        // state, all of which otherwise carry over from the previous test.
        DaoHelper.get().recordingDao.deleteAll();
        RecordingManager.getInstance().clear();
        UploadQueue.get().clear();
        FileStateStore.clearAll();
    }

    /** A recording of the folder (type 0 video, 1 location): its row and, when local, a file. */
    static Recording recording(int type, String folder, String name, long time, boolean local) throws Exception {
        // Type 0 files go under the recordings directory; every other type goes under the upload
        // helper's directory.
        File file = new File(type == 0 ? RecordingFileStore.getRecordingsDir() : UploadHelper.getInstance().getDirectory(), name);
        // With local false no file is created and only the row is inserted; the cloud-only cases
        // below rely on that.
        if (local) {
            file.createNewFile();
        }
        Recording recording = new Recording();
        recording.setFilename(file.getPath());
        recording.setNickname(folder);
        recording.setType(type);
        recording.setDate(new Date(time));
        // Duration is derived from the time: 2000 ms gives 200, and 1 ms gives 0.
        recording.setDuration(time / 10);
        DaoHelper.get().insertRecording(recording);
        return recording;
    }

    static void video(String folder, String name, long time, boolean local) throws Exception {
        // Shorthand for recording() with type 0.
        recording(0, folder, name, time, local);
    }

    static void idle() {
        // Runs every task already queued on the main looper, so posted UI updates and dialogs
        // exist before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The laid-out list of the page of this type, else of the opened folder. */
    static RecyclerView list(FragmentActivity activity, Class<?> type) {
        // Starts from the fragment in fragment_container; the loop replaces it with each fragment
        // of the requested type, so the last match among all fragments wins, and with no match the
        // container's fragment is used.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            fragment = type.isInstance(page) ? page : fragment;
        }
        // Throws NullPointerException if the chosen fragment has no view yet.
        RecyclerView list = fragment.getView().findViewById(R.id.list);
        // An exact 480 by 4000 pixel measure and layout makes the RecyclerView bind and attach its
        // rows, so getChildAt returns row views.
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    static String text(View row, int id) {
        // The id must name a TextView, or the cast throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static View dialogButton(String text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches only the latest dialog and returns the last view whose text matches, or null
        // when nothing matches.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    static MainActivity startMain() {
        // setup() takes the activity through create, start and resume before the idle.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static RecordingFileListActivity openFolder(Activity main, RecyclerView folders, int position) {
        // Clicks the folder row and expects a request for RecordingFileListActivity; Robolectric
        // does not launch it, so the captured intent is used to build it here.
        folders.getChildAt(position).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordingFileListActivity.class.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    static RecordingFileListActivity open(Intent intent) {
        // Builds and sets up the list activity from the given intent, then idles so its fragment
        // has loaded its rows.
        RecordingFileListActivity activity = Robolectric.buildActivity(RecordingFileListActivity.class, intent)
                .setup().get();
        idle();
        return activity;
    }

    static CloudFileListBaseFragment listFragment(RecordingFileListActivity activity) {
        // Throws ClassCastException if the container holds a fragment of another type.
        return (CloudFileListBaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * With two folders the adapter reports three items; cam1 is at position 0 with 2 recordings
     * and cam2 follows with 1.
     */
    @Test
    public void foldersListedWithCounts() throws Exception {
        video("cam1", "a.mp4", 1000, true);
        video("cam1", "b.mp4", 2000, true);
        video("cam2", "c.mp4", 3000, true);
        MainActivity main = startMain();
        RecyclerView folders = list(main, RecordingFolderFragment.class);

        assertEquals(3, folders.getAdapter().getItemCount());
        assertEquals("cam1", text(folders.getChildAt(0), R.id.name));
        assertEquals("2", text(folders.getChildAt(0), R.id.count));
        assertEquals("1", text(folders.getChildAt(1), R.id.count));
    }

    @Test
    public void folderOpenedAndRecordingPreviewed() throws Exception {
        video("cam1", "old.mp4", 1000, true);
        video("cam1", "new.mp4", 2000, true);
        MainActivity main = startMain();
        RecordingFileListActivity activity = openFolder(main, list(main, RecordingFolderFragment.class), 0);

        // The header shows the folder name and its recording count.
        assertEquals("cam1", text(activity.getWindow().getDecorView(), R.id.text_title));
        assertEquals("2", text(activity.getWindow().getDecorView(), R.id.text_count));
        RecyclerView files = list(activity, RecordingFileListFragment.class);
        // Newest first: new.mp4 (2000 ms) sits above old.mp4 (1000 ms).
        assertEquals("new.mp4", text(files.getChildAt(0), R.id.text_r1));
        assertEquals("old.mp4", text(files.getChildAt(1), R.id.text_r1));

        // Previewing a video row starts a player intent that carries the full file path in
        // EXTRA_FILENAME.
        files.getChildAt(1).findViewById(R.id.preview).performClick();
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(new File(RecordingFileStore.getRecordingsDir(), "old.mp4").getPath(),
                played.getStringExtra(VideoPlayer.EXTRA_FILENAME));
    }

    @Test
    public void twoSelectedAndDeleted() throws Exception {
        video("cam1", "a.mp4", 1000, true);
        video("cam1", "b.mp4", 2000, true);
        video("cam1", "c.mp4", 3000, true);
        MainActivity main = startMain();
        RecordingFileListActivity activity = openFolder(main, list(main, RecordingFolderFragment.class), 0);
        RecyclerView files = list(activity, RecordingFileListFragment.class);

        // positions 0 and 2 (c and a): deleting from the highest down keeps b
        assertTrue(files.getChildAt(0).performLongClick());
        // A plain click while selection is active adds row 2; list() lays the rows out again after
        // the long click.
        list(activity, RecordingFileListFragment.class).getChildAt(2).performClick();
        activity.findViewById(R.id.selection_delete).performClick();
        idle();
        // The confirm dialog must name the number of selected rows.
        assertTrue(dialogButton("Delete 2 recordings?") != null);
        dialogButton("OK").performClick();
        idle();

        // Both files are gone from disk, the adapter count of 2 is b plus the footer row, and edit
        // mode has ended.
        assertEquals("2 recordings deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(RecordingFileStore.getRecordingsDir(), "a.mp4").exists());
        assertFalse(new File(RecordingFileStore.getRecordingsDir(), "c.mp4").exists());
        files = list(activity, RecordingFileListFragment.class);
        assertEquals(2, files.getAdapter().getItemCount());
        assertEquals("b.mp4", text(files.getChildAt(0), R.id.text_r1));
        assertFalse(listFragment(activity).isEditMode());
    }

    static RecordingFileListActivity openList(String folder, int type) {
        // Opens a folder list straight from an intent, skipping the main screen; the type is
        // numbered as recording() numbers it, 0 for video and 1 for location.
        return open(new Intent(RuntimeEnvironment.getApplication(), RecordingFileListActivity.class)
                .putExtra(RecordingFileListActivity.EXTRA_FOLDER, folder)
                .putExtra(RecordingFileListActivity.EXTRA_FOLDER_TYPE, type));
    }

    static void network(int type, boolean cloud, boolean mobileData) {
        // A negative type leaves no active network; any other value installs a connected
        // NetworkInfo of that ConnectivityManager type.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // commit() writes the cloud_enabled and mobile_data flags synchronously, before the list
        // is opened.
        AccountPrefs.getPrefs().edit().putBoolean("cloud_enabled", cloud).putBoolean("mobile_data", mobileData).commit();
    }

    void uploadRows(RecordingFileListActivity activity, int... positions) {
        // The first position is long-clicked to enter selection and the rest are clicked;
        // positions must hold at least one entry, or positions[0] throws.
        list(activity, RecordingFileListFragment.class).getChildAt(positions[0]).performLongClick();
        for (int i = 1; i < positions.length; i++) {
            list(activity, RecordingFileListFragment.class).getChildAt(positions[i]).performClick();
        }
        // The idle lets the upload action show its toast or dialog before the caller asserts.
        activity.findViewById(R.id.selection_upload).performClick();
        idle();
    }

    @Test
    public void folderCountIsCappedAt99() throws Exception {
        // 199 recordings without files: i from 0 to 99 gives cam1 100, and i from 100 to 198 gives
        // cam2 99, so a count above 99 shows "99+" while exactly 99 shows as is.
        for (int i = 0; i < 199; i++) {
            video(i < 100 ? "cam1" : "cam2", "v" + i + ".mp4", i, false);
        }
        MainActivity main = startMain();
        RecyclerView folders = list(main, RecordingFolderFragment.class);
        assertEquals("99+", text(folders.getChildAt(0), R.id.count));
        assertEquals("99", text(folders.getChildAt(1), R.id.count));
    }

    @Test
    public void unreadBadgeShowsDigitsBelowTen() throws Exception {
        video("cam1", "a.mp4", 1, false);
        video("cam2", "b.mp4", 2, false);
        video("cam3", "c.mp4", 3, false);
        // cam1 has 9 unread, shown as "9"; cam2 has 10, so its badge stays visible with no text;
        // cam3 has no entry, so its badge is hidden.
        Map<String, String> unread = new HashMap<>();
        unread.put("cam1", "9");
        unread.put("cam2", "10");
        UnreadPrefs.saveDeviceUnreadMaps(unread, new HashMap<String, String>());
        MainActivity main = startMain();
        RecyclerView folders = list(main, RecordingFolderFragment.class);
        assertEquals("9", text(folders.getChildAt(0), R.id.unread));
        assertEquals(View.VISIBLE, folders.getChildAt(1).findViewById(R.id.unread).getVisibility());
        assertEquals("", text(folders.getChildAt(1), R.id.unread));
        assertEquals(View.GONE, folders.getChildAt(2).findViewById(R.id.unread).getVisibility());
    }

    @Test
    public void otherDevicesMessagesCountUnreadUntilOpenedAndReload() throws Exception {
        // The stub server and message relay are process-wide, so the finally block clears the
        // relay and stops the server even when an assertion fails.
        DocumentsServer server = DocumentsServer.start("u1", "pw");
        try {
            AccountPrefs.setString("user_id", "u1");
            video("cam1", "a.mp4", 1, true);
            // A first MainActivity is created and destroyed before the message is sent, so the
            // message arrives between two launches.
            Robolectric.buildActivity(MainActivity.class).setup().destroy();
            // The payload joins the folder and the file with &&&; it names b.mp4 in cam1, which
            // the next launch shows as one unread.
            MessageRelay.send("u1", "tablet", "new_recording::", "cam1&&&b.mp4");
            MainActivity main = startMain();
            assertEquals("1", text(list(main, RecordingFolderFragment.class).getChildAt(0), R.id.unread));

            // Opening the folder hides its unread badge on the main screen.
            openFolder(main, list(main, RecordingFolderFragment.class), 0);
            assertEquals(View.GONE, list(main, RecordingFolderFragment.class).getChildAt(0).findViewById(R.id.unread).getVisibility());
            // After the rows are removed and a delete message for a.mp4 arrives, the main screen
            // list still reports one item.
            DaoHelper.get().recordingDao.deleteAll();
            MessageRelay.send("u1", "tablet", "delete_recording::", "cam1&&&a.mp4");
            assertEquals(1, list(main, RecordingFolderFragment.class).getAdapter().getItemCount());
        } finally {
            MessageRelay.clear();
            server.stop();
        }
    }

    @Test
    public void footerIsTheLastRowAndHasNoItem() throws Exception {
        video("cam1", "a.mp4", 1, true);
        video("cam1", "b.mp4", 2, true);
        RecordingFileListActivity activity = openList("cam1", 0);
        RecyclerView files = list(activity, RecordingFileListFragment.class);
        FileListAdapter adapter = (FileListAdapter) files.getAdapter();
        // Two recordings give three items: the last child is a FooterView, and getItemAt returns
        // null for its position.
        assertEquals(3, adapter.getItemCount());
        assertTrue(files.getChildAt(2) instanceof FooterView);
        assertNull(adapter.getItemAt(2));
    }

    @Test
    public void uploadSkipsRecordingsOnlyInTheCloud() throws Exception {
        video("cam1", "local.mp4", 1, true);
        video("cam1", "remote.mp4", 2, false);
        // remote.mp4 has no file, only a state entry; only local.mp4 reaches the upload queue, and
        // the toast still reports the start.
        FileStateStore.setState("remote.mp4", 1, 0);
        // Wi-Fi, with the cloud on and mobile data off.
        network(ConnectivityManager.TYPE_WIFI, true, false);
        RecordingFileListActivity activity = openList("cam1", 0);
        uploadRows(activity, 0, 1);
        assertTrue(UploadQueue.get().isPending("local.mp4"));
        assertFalse(UploadQueue.get().isPending("remote.mp4"));
        assertEquals("Upload started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadWithoutNetworkOnlyShowsTheDialog() throws Exception {
        video("cam1", "local.mp4", 1, true);
        // Without an active network the upload only shows the "No network" dialog, and confirming
        // it queues nothing.
        network(-1, true, false);
        RecordingFileListActivity activity = openList("cam1", 0);
        uploadRows(activity, 0);
        assertTrue(dialogButton("No network") != null);
        dialogButton("OK").performClick();
        assertFalse(UploadQueue.get().isPending("local.mp4"));
    }

    @Test
    public void uploadOnMobileDataAsksFirst() throws Exception {
        video("cam1", "local.mp4", 1, true);
        // On mobile data with both flags off, a confirmation comes first and nothing is queued
        // until OK; after OK the upload is queued and edit mode ends.
        network(ConnectivityManager.TYPE_MOBILE, false, false);
        RecordingFileListActivity activity = openList("cam1", 0);
        uploadRows(activity, 0);
        assertTrue(dialogButton("Use mobile data?") != null);
        assertFalse(UploadQueue.get().isPending("local.mp4"));
        dialogButton("OK").performClick();
        assertTrue(UploadQueue.get().isPending("local.mp4"));
        assertFalse(listFragment(activity).isEditMode());
    }
}
