/*
 * Tests the separate rules of Drive sync against a local DriveServer. These are the query strings
 * built by TrackViewStorageCallback and LocationStorageProvider, the Content-Range and Range
 * headers DriveApi puts on 2,097,152-byte chunks, how GoogleDriveStorage moves FileStateStore
 * entries when files are listed, first-folder parsing, and delete by id and rename through a
 * storage's cache. Setup stores the server's token and "folder" as the account email, and teardown
 * clears every file state. The recording and waitFor helpers come from CloudStorageFactoryTest.
 */
package com.miladex.storage;

import com.google.gson.Gson;
import com.miladex.base.AccountPrefs;
import com.miladex.recording.RecordingFileStore;
import com.miladex.storage.cloud.GoogleDriveStorage;
import com.miladex.storage.model.CloudFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Map;

import stub.server.DriveServer;

import static com.miladex.storage.CloudStorageFactoryTest.recording;
import static com.miladex.storage.CloudStorageFactoryTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The rules the Drive sync rests on: the query strings, the chunk headers, the file states, the
 * folder id, and the cache behind delete by id and rename.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveRulesTest {
    private DriveServer server;

    @Before
    public void setUp() throws Exception {
        server = DriveServer.start();
        AccountPrefs.setAccessToken(server.accessToken());
        // The account email setting holds the folder id, as CloudStorageFactoryTest shows, so
        // uploads land under "folder".
        AccountPrefs.setAccountEmail("folder");
    }

    @After
    public void tearDown() {
        // FileStateStore is used through static calls, so without this its states would carry into
        // the next test.
        FileStateStore.clearAll();
        server.stop();
    }

    /** The recording, uploaded by a storage of its own, which caches it. */
    private static GoogleDriveStorage uploaded(String name) {
        // A non-null cloud file means the upload has finished and this storage has cached it.
        GoogleDriveStorage storage = new GoogleDriveStorage(new TrackViewStorageCallback());
        storage.uploadFile(name, 0);
        waitFor(() -> storage.getCloudFile(name) != null);
        return storage;
    }

    @Test
    public void fileNotCachedIsDeletedById() throws Exception {
        recording("gone.mp4", 100, 0);
        uploaded("gone.mp4");
        // A new storage with an empty cache must still delete by the id the server reports.
        new GoogleDriveStorage(new TrackViewStorageCallback()).deleteFileById("gone.mp4", server.find("gone.mp4").id);
        waitFor(() -> server.find("gone.mp4") == null);
    }

    @Test
    public void renamedFileDownloadsUnderItsNewName() throws Exception {
        byte[] content = recording("old.mp4", 1000, 0);
        GoogleDriveStorage storage = uploaded("old.mp4");
        // The rename takes the cached id, the old name and the new name, with null for the two
        // callbacks.
        storage.renameFile(storage.getCloudFile("old.mp4").getId(), "old.mp4", "new.mp4", null, null);
        waitFor(() -> storage.getCloudFile("new.mp4") != null);
        storage.downloadFile("new.mp4");
        waitFor(() -> FileStateStore.getState("new.mp4", 0) == 3);
        assertArrayEquals(content, Files.readAllBytes(new File(RecordingFileStore.getRecordingsDir(), "new.mp4").toPath()));
    }

    @Test
    public void queryStringsOfBothCallbacks() {
        TrackViewStorageCallback video = new TrackViewStorageCallback();
        // Comma-separated ids become an OR of 'in parents' clauses.
        assertEquals("mimeType contains 'video' and trashed=false and ('a' in parents or 'b' in parents)", video.buildFileQuery("a,b"));
        assertEquals("name='TrackView' and trashed=false and mimeType contains 'apps.folder'", video.getAppFolderQuery());

        LocationStorageProvider location = new LocationStorageProvider();
        assertEquals("('a' in parents or 'b' in parents) and trashed=false", location.buildFileQuery("a,b"));
        // A single id needs no parentheses, and empty input yields an empty query.
        assertEquals("'a' in parents and trashed=false", location.buildFileQuery("a"));
        assertEquals("", location.buildFileQuery(""));
        // A change reported to the video callback shows up in the location callback's folder
        // query, so the two share the account's folder list.
        video.onAccountChanged("x,y");
        assertEquals("name='Location' and ('x' in parents or 'y' in parents) and trashed=false and mimeType contains 'apps.folder'", location.getAppFolderQuery());
    }

    @Test
    public void uploadChunksCarryContentRange() throws Exception {
        DriveApi api = new DriveApi("video/mp4");
        // With 4,269,933 bytes, chunks start at 0, 2,097,152 and 4,194,304; the last one spans
        // 4,194,304 to 4,269,932, which is 75,629 bytes, and the body carries exactly those bytes.
        File big = file("big.mp4", 4269933);
        Map<String, String> headers = api.createUploadChunkRequest("https://session", big.getPath(), 2097152, null, null).getHeaders();
        assertEquals("bytes 2097152-4194303/4269933", headers.get("Content-Range"));
        headers = api.createUploadChunkRequest("https://session", big.getPath(), 4194304, null, null).getHeaders();
        assertEquals("bytes 4194304-4269932/4269933", headers.get("Content-Range"));
        assertEquals("75629", headers.get("Content-Length"));
        assertEquals(75629, api.createUploadChunkRequest("https://session", big.getPath(), 4194304, null, null).getBody().length);

        File small = file("small.mp4", 1000);
        // A file smaller than one chunk goes in a single request with no Content-Range.
        assertFalse(api.createUploadChunkRequest("https://session", small.getPath(), 0, null, null).getHeaders().containsKey("Content-Range"));
    }

    @Test
    public void downloadChunksCarryRange() throws Exception {
        DriveApi api = new DriveApi("video/mp4");
        // The size arrives as a JSON string; a 5,000,000-byte file's last range ends at byte
        // 4,999,999.
        CloudFile big = new Gson().fromJson("{\"id\":\"f1\",\"name\":\"big.mp4\",\"size\":\"5000000\"}", CloudFile.class);
        assertEquals("bytes=2097152-4194303", api.createDownloadRequest(big, 2097152, null, null).getHeaders().get("Range"));
        assertEquals("bytes=4194304-4999999", api.createDownloadRequest(big, 4194304, null, null).getHeaders().get("Range"));

        CloudFile small = new Gson().fromJson("{\"id\":\"f2\",\"name\":\"small.mp4\",\"size\":\"1000\"}", CloudFile.class);
        // A file below one chunk is fetched whole with no Range header.
        assertFalse(api.createDownloadRequest(small, 0, null, null).getHeaders().containsKey("Range"));
    }

    @Test
    public void listedFileMovesUnknownToCloudOnlyAndLocalToSynced() {
        GoogleDriveStorage storage = new GoogleDriveStorage(new TrackViewStorageCallback());
        FileStateStore.clearAll();
        // local.mp4 starts in state 0 and loading.mp4 in state 4, both under type 0.
        FileStateStore.setState("local.mp4", 0, 0);
        FileStateStore.setState("loading.mp4", 4, 0);
        for (String name : new String[]{"new.mp4", "local.mp4", "loading.mp4"}) {
            storage.updateFileState(new Gson().fromJson("{\"name\":\"" + name + "\"}", CloudFile.class));
        }
        // Listing moves an unknown name to 1 and state 0 to 3, and leaves 4 alone; -1 is returned
        // for a name with no state under type 1.
        assertEquals(1, FileStateStore.getState("new.mp4", 0));
        assertEquals(3, FileStateStore.getState("local.mp4", 0));
        assertEquals(4, FileStateStore.getState("loading.mp4", 0));
        assertEquals(-1, FileStateStore.getState("new.mp4", 1));
    }

    @Test
    public void resetWithoutAListingClearsTheStates() {
        GoogleDriveStorage storage = new GoogleDriveStorage(new TrackViewStorageCallback());
        FileStateStore.setState("cloud.mp4", 1, 0);
        // A null listing with reset set clears the states, so cloud.mp4 drops from 1 to -1.
        storage.updateFileStates(null, true);
        assertEquals(-1, FileStateStore.getState("cloud.mp4", 0));
    }

    @Test
    public void firstFolderIdIsTheFirstOfTheList() {
        // The first id before any comma is returned, and empty input yields an empty string.
        assertEquals("a", GoogleDriveStorage.firstFolderId("a,b"));
        assertEquals("a", GoogleDriveStorage.firstFolderId("a"));
        assertEquals("", GoogleDriveStorage.firstFolderId(""));
    }

    private static File file(String name, int size) throws Exception {
        // The temp file gets exact sizes so the chunk boundaries above are known.
        File file = File.createTempFile("drive", name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }
}
