/*
 * Runs the Drive sync against a local DriveServer started for each test, whose access token goes
 * into AccountPrefs. Recordings are written to the recordings directory and inserted as rows, then
 * uploaded, listed, downloaded and sent again through CloudStorageFactory and RecordingStorage.
 * The storage's results come back as main-looper tasks, so waitFor polls a condition while
 * draining the looper for up to 30 seconds. File state 3 is what every upload and download is
 * waited on. Teardown disables the cloud before the server stops.
 */
package com.miladex.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.miladex.base.AccountPrefs;
import com.miladex.base.RecordingStorage;
import com.miladex.eventbus.EventBus;
import com.miladex.model.DaoHelper;
import com.miladex.model.Recording;
import com.miladex.recording.RecordingFileStore;
import com.miladex.storage.event.CloudSynced;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import stub.server.DriveServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Video recordings synced with Drive (the stand-in server) through CloudStorageFactory, as the
 * app's screens use it.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageFactoryTest {
    /**
     * 2,097,152 plus 5000 is 2,102,152 bytes: one full 2,097,152-byte chunk and a second, shorter
     * chunk of 5000 bytes.
     */
    private static final int SIZE = 2097152 + 5000;
    /**
     * The first chunk spans bytes 0 to 2,097,151 of 2,102,152 and is answered 308, meaning more is
     * expected; the last spans 2,097,152 to 2,102,151 and is answered 200.
     */
    private static final String FIRST_CHUNK = "PUT /upload/drive/v3/files bytes 0-2097151/2102152 -> 308";
    private static final String LAST_CHUNK = "PUT /upload/drive/v3/files bytes 2097152-2102151/2102152 -> 200";

    private DriveServer server;

    @Before
    public void setUp() throws Exception {
        server = DriveServer.start();
        AccountPrefs.setAccessToken(server.accessToken());
    }

    @After
    public void tearDown() {
        CloudStorageFactory.disableCloud(RuntimeEnvironment.getApplication());
        server.stop();
    }

    @Test
    public void syncsRecordingsWithTheAppFolder() throws Exception {
        byte[] small = recording("small.mp4", 1000, 0);
        byte[] big = recording("big.mp4", SIZE, 0);

        startCloudAndSync();
        String folderId = server.find("TrackView").id;
        // The account email setting ends up holding the id Drive gave the TrackView folder.
        assertEquals(folderId, AccountPrefs.getAccountEmail());

        RecordingStorage.getInstance().upload("small.mp4", 0);
        RecordingStorage.getInstance().upload("big.mp4", 0);
        // Both uploads run in parallel, and the wait ends only when each has reached state 3.
        waitFor(() -> FileStateStore.getState("small.mp4", 0) == 3 && FileStateStore.getState("big.mp4", 0) == 3);
        assertArrayEquals(small, server.find("small.mp4").content);
        assertArrayEquals(big, server.find("big.mp4").content);
        assertEquals(folderId, server.find("big.mp4").parents.get(0));
        // The big file went up in exactly these two chunks.
        assertTrue(server.requestLog().contains(FIRST_CHUNK));
        assertTrue(server.requestLog().contains(LAST_CHUNK));

        // the next start finds the folder and lists its recordings
        CloudStorageFactory.getCloudStorage().onDetachContext(RuntimeEnvironment.getApplication());
        CloudStorageFactory.startCloud();
        waitFor(() -> CloudStorageFactory.getCloudStorage().getCloudFile("big.mp4") != null);
        assertEquals(1, server.findAll("TrackView").size());
        assertEquals(3, FileStateStore.getState("small.mp4", 0));

        // fetched again in two ranged chunks
        File local = new File(RecordingFileStore.getRecordingsDir(), "big.mp4");
        // Deleting the local copy forces a real download instead of a match against the file on
        // disk.
        local.delete();
        RecordingStorage.getInstance().download("big.mp4");
        waitFor(() -> FileStateStore.getState("big.mp4", 0) == 3);
        assertArrayEquals(big, Files.readAllBytes(local.toPath()));
        // The second ranged GET, answered 206 Partial Content, covers the last 5000 bytes.
        assertTrue(server.requestLog().contains("GET /drive/v3/files/" + server.find("big.mp4").id + " bytes=2097152-2102151 -> 206"));
    }

    /**
     * The row takes the upload's status, so later syncs do not send a pending recording again.
     */
    @Test
    public void pendingRecordingGoesUpAndItsRowSaysSo() throws Exception {
        // Status 2 marks the row as waiting to go up, and startCloud alone is expected to send it.
        recording("pending.mp4", 1000, 2);
        CloudStorageFactory.startCloud();
        // Rows are keyed by the full path, so the lookup rebuilds it from the recordings
        // directory.
        waitFor(() -> DaoHelper.get().getRecording(new File(RecordingFileStore.getRecordingsDir(), "pending.mp4").getPath()).get(0).getStatus() == 3);
    }

    /**
     * Losing the network pauses the upload in flight; with the network back a waiting recording
     * goes up, and the cut one, started again on its session, goes on from the bytes Drive says it
     * holds (308).
     */
    @Test
    public void uploadCutByLostConnectionGoesOnFromDrivesRange() throws Exception {
        byte[] big = recording("big.mp4", SIZE, 0);
        byte[] waiting = recording("waiting.mp4", 500, 0);
        startCloudAndSync();
        networkChanged();

        // the session answer is delivered, the answer to the first chunk is not: the main thread
        // runs one task at a time until Drive has answered the first chunk
        CloudStorageFactory.getCloudStorage().uploadFile("big.mp4", 0);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Running one task at a time, instead of idling, stops right after the first chunk is
        // seen, so Drive's answer to it is still undelivered when the network drops. The loop
        // sleeps when the queue is empty to give the server thread time, and it is bounded at 30 s
        // like waitFor.
        long end = System.currentTimeMillis() + 30000;
        while (!server.requestLog().contains(FIRST_CHUNK)) {
            assertTrue(server.requestLog().toString(), System.currentTimeMillis() < end);
            if (main.isIdle()) {
                Thread.sleep(20);
            } else {
                main.runOneTask();
            }
        }
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be put back later.
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        networkChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // Only one PUT, the first chunk, was sent before the network went away.
        assertEquals(1, server.requestLog().stream().filter(line -> line.startsWith("PUT")).count());

        // waiting.mp4 is marked pending (status 2) while offline, so it should go up once the
        // network returns.
        DaoHelper.get().updateRecording(new File(RecordingFileStore.getRecordingsDir(), "waiting.mp4").getPath(), 2, 0);
        shadowOf(manager).setActiveNetworkInfo(network);
        networkChanged();
        waitFor(() -> FileStateStore.getState("waiting.mp4", 0) == 3 && FileStateStore.getState("big.mp4", 0) == 3);
        assertArrayEquals(waiting, server.find("waiting.mp4").content);
        assertArrayEquals(big, server.find("big.mp4").content);
        // The first chunk is logged twice, once before the cut and once after, and the last chunk
        // then completes the file.
        assertEquals(2, server.requestLog().stream().filter(FIRST_CHUNK::equals).count());
        assertTrue(server.requestLog().contains(LAST_CHUNK));
    }

    @Test
    public void unauthorizedAnswerClearsTheToken() {
        // The server answers 401 from now on, and the storage is expected to empty the stored
        // token in response.
        server.expireToken();
        CloudStorageFactory.getCloudStorage().syncFolderContents("folder", false);
        waitFor(() -> AccountPrefs.getAccessToken().isEmpty());
        assertTrue(server.requestLog().contains("GET /drive/v3/files -> 401"));
    }

    /** Starts the cloud and waits for its first listing, which resets the file states. */
    private static void startCloudAndSync() {
        // AtomicBoolean is used because the subscriber writes the value and a lambda reads it;
        // type 0 is the video listing.
        AtomicBoolean synced = new AtomicBoolean();
        EventBus.EventSubscriber videoSynced = new EventBus.EventSubscriber() {
            public void onEventMainThread(CloudSynced event) {
                synced.set(event.getType() == 0);
            }
        };
        EventBus.register(videoSynced);
        CloudStorageFactory.startCloud();
        waitFor(synced::get);
        // Unregistering keeps this subscriber from seeing later syncs.
        EventBus.unregister(videoSynced);
    }

    /** The app's receivers get the connectivity change at once, before answers waiting on the main thread. */
    private static void networkChanged() {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Calling every registered receiver directly makes them run at once, instead of queuing a
        // broadcast behind main-looper tasks.
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent)) {
            receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
        }
    }

    static byte[] recording(String name, int size, int status) throws Exception {
        byte[] content = new byte[size];
        // Seeding with the size makes the content the same on every run for a given size.
        new Random(size).nextBytes(content);
        File file = new File(RecordingFileStore.getRecordingsDir(), name);
        Files.write(file.toPath(), content);
        Recording recording = new Recording();
        // The row holds the full path with type 0, the given status and size, and both dates set
        // to now.
        recording.setFilename(file.getPath());
        recording.setType(0);
        recording.setStatus(status);
        recording.setDate(new Date());
        recording.setModifydate(new Date());
        recording.setSize(size);
        DaoHelper.get().insertRecording(recording);
        return content;
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        // The deadline is checked before each drain, and an interrupt becomes an AssertionError so
        // that callers need no throws clause.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
