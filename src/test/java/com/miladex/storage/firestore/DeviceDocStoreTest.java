/*
 * Tests DeviceDocStore, a singleton cache of per-device documents under users/u1/devices, against
 * a stub documents server and the MessageRelay log of sent messages. setUp starts the server for
 * u1/pw and writes the account prefs, among them device_name, which shows up in the uploaded
 * document. It also clears the relay and the store, and derives ownPath, this device's document,
 * from FeatureFlags.getUniqueId(). Most results appear only after the calls return, so each test
 * polls with waitFor, which idles the main looper between checks, and counts relay messages by
 * type with count().
 */
package com.miladex.storage.firestore;

import android.os.Looper;

import com.miladex.base.AccountPrefs;
import com.miladex.base.FeatureFlags;
import com.miladex.base.ResourceUtils;
import com.miladex.eventbus.EventBus;
import com.miladex.main.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import stub.server.DocumentsServer;
import stub.server.MessageRelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceDocStoreTest {
    private DocumentsServer server;
    private DeviceDocStore store;
    private String ownPath;

    @Before
    public void setUp() {
        server = DocumentsServer.start("u1", "pw");
        AccountPrefs.setString("user_id", "u1");
        AccountPrefs.setString("password", "pw");
        AccountPrefs.setString("device_token", "token-1");
        AccountPrefs.setString("device_name", "Phone A");
        AccountPrefs.setLoginToken("login-1");
        MessageRelay.clear();
        store = DeviceDocStore.getInstance();
        // The singleton keeps its cache across tests, so it is emptied here.
        store.clearAll();
        ownPath = "users/u1/devices/" + FeatureFlags.getUniqueId();
    }

    @After
    public void tearDown() {
        // Only the server is stopped; the next setUp clears the relay.
        server.stop();
    }

    @Test
    public void fetchUploadsOwnDocumentCachesOthersAndDeletes() throws Exception {
        // tab has a name, a token and login status; unnamed has only a status.
        server.putDocument("users/u1/devices/tab", "{\"dname\":{\"stringValue\":\"Tablet\"},"
                + "\"dtoken\":{\"stringValue\":\"token-2\"},\"status\":{\"stringValue\":\"login\"}}");
        server.putDocument("users/u1/devices/unnamed", "{\"status\":{\"stringValue\":\"login\"}}");
        // A single-element array lets the anonymous subscriber count DocumentsChanged events.
        final int[] changes = {0};
        Object subscriber = new EventBus.EventSubscriber() {
            public void onEventMainThread(FirestoreEvents.DocumentsChanged event) {
                changes[0]++;
            }
        };
        EventBus.register(subscriber);

        // One fetch uploads this device's document, seen as exactly one doc_update relay message.
        store.fetchDocuments();
        waitFor(() -> count("doc_update") == 1);
        // The uploaded document carries device_name as dname and the status login.
        JSONObject own = new JSONObject(server.getDocument(ownPath));
        assertEquals("Phone A", own.getJSONObject("dname").getString("stringValue"));
        assertEquals("login", own.getJSONObject("status").getString("stringValue"));
        // tab is found by uid and by dname, unnamed lacks a dname and is not kept, and
        // getDocuments holds a single document.
        assertEquals("token-2", store.getDtoken("tab"));
        assertEquals("tab", store.getDocByDname("Tablet").getString("uid"));
        assertNull(store.getDocByUid("unnamed"));
        assertEquals(1, store.getDocuments().size());
        // The fetch raises exactly one change event.
        waitFor(() -> changes[0] == 1);

        server.putDocument("users/u1/devices/tv", "{\"dname\":{\"stringValue\":\"TV\"}}");
        // fetchDevice adds one device to the cache without a full fetch.
        store.fetchDevice("tv");
        waitFor(() -> store.getDocByDname("TV") != null);
        EventBus.unregister(subscriber);

        // The cache entry goes at once and the server document afterwards, but the doc_delete
        // message is held back. Half a second of the idleFor helper, which only runs tasks already
        // due, sends none; advancing the main looper clock by two seconds sends exactly one, with
        // payload devices/tab.
        store.deleteDeviceByName("Tablet");
        assertNull(store.getDocByUid("tab"));
        waitFor(() -> server.getDocument("users/u1/devices/tab") == null);
        idleFor(500);
        assertEquals(0, count("doc_delete"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, count("doc_delete"));
        assertEquals("devices/tab", last().payload);

        final boolean[] done = {false};
        // reset marks this device's document logout and empties the cache before the callback
        // runs.
        store.reset(() -> done[0] = true);
        waitFor(() -> done[0]);
        own = new JSONObject(server.getDocument(ownPath));
        assertEquals("logout", own.getJSONObject("status").getString("stringValue"));
        assertTrue(store.getDocuments().isEmpty());
    }

    @Test
    public void documentsWithoutFieldsAreSkipped() throws Exception {
        // A document with no fields is skipped both by the full fetch and by fetchDevice.
        server.putDocument("users/u1/devices/empty", "{}");
        server.putDocument("users/u1/devices/tab", "{\"dname\":{\"stringValue\":\"Tablet\"}}");
        store.fetchDocuments();
        waitFor(() -> store.getDocByUid("tab") != null && count("doc_update") == 1);
        store.fetchDevice("empty");
        idleFor(500);
        assertNull(store.getDocByUid("empty"));
    }

    @Test
    public void uploadIfChangedUploadsOnlyAChangedDocument() throws Exception {
        // A second fetch with unchanged data uploads nothing: after waiting for lastFetchTime,
        // non-empty pendingFields and the own document, 500 ms of idling still leaves one
        // doc_update.
        store.fetchDocuments();
        waitFor(() -> count("doc_update") == 1);
        store.fetchDocuments();
        waitFor(() -> store.lastFetchTime != null && !store.pendingFields.isEmpty()
                && server.getDocument(ownPath) != null);
        idleFor(500);
        assertEquals(1, count("doc_update"));

        // A new device name makes the next fetch upload again.
        AccountPrefs.setString("device_name", "Phone B");
        store.fetchDocuments();
        waitFor(() -> count("doc_update") == 2);
        assertTrue(server.getDocument(ownPath).contains("Phone B"));
    }

    @Test
    public void resetWithWrongPasswordKeepsTheCache() throws Exception {
        server.putDocument("users/u1/devices/tab", "{\"dname\":{\"stringValue\":\"Tablet\"}}");
        store.fetchDocuments();
        waitFor(() -> store.getDocByUid("tab") != null && count("doc_update") == 1);

        // With a wrong password reset does not complete: uploaded turns false, the callback never
        // runs, tab stays cached and the server still holds login for this device.
        AccountPrefs.setString("password", "wrong");
        final boolean[] done = {false};
        store.reset(() -> done[0] = true);
        waitFor(() -> !store.uploaded);
        assertFalse(done[0]);
        assertNotNull(store.getDocByUid("tab"));
        assertTrue(server.getDocument(ownPath).contains("\"login\""));
    }

    @Test
    public void refreshIfStaleFetchesOnlyAfterFiveMinutes() throws Exception {
        // The auto refresh does its first fetch; a marker is then put straight into the cache, so
        // a refetch shows as its loss.
        store.startAutoRefresh();
        waitFor(() -> count("doc_update") == 1);
        JSONObject marker = new JSONObject();
        store.docsByUid.put("marker", marker);

        // 5 * 60 * 1000 ms is five minutes, so 298 s ago is still fresh and the marker survives.
        store.lastFetchTime = new Date(System.currentTimeMillis() - 5 * 60 * 1000 + 2000);
        store.refreshIfStale();
        assertEquals(marker, store.getDocByUid("marker"));

        // 302 s ago is past five minutes, so the cache is cleared at once and a new fetch follows.
        store.lastFetchTime = new Date(System.currentTimeMillis() - 5 * 60 * 1000 - 2000);
        store.refreshIfStale();
        assertNull(store.getDocByUid("marker"));
        waitFor(() -> !store.pendingFields.isEmpty());
    }

    @Test
    public void signedInLaunchUploadsThisDeviceAndForegroundRefreshes() throws Exception {
        server.putDocument("users/u1/devices/tab", "{\"dname\":{\"stringValue\":\"Tablet\"}}");
        // Even with an empty device token, the launched main screen uploads this device and
        // fetches tab.
        AccountPrefs.setString("device_token", "");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> server.getDocument(ownPath) != null && store.getDocByUid("tab") != null);

        server.putDocument("users/u1/devices/tv", "{\"dname\":{\"stringValue\":\"TV\"}}");
        // Date(0) makes the cache stale, so the foreground callback refetches and picks up tv.
        store.lastFetchTime = new Date(0);
        ResourceUtils.getInstance().onAppForeground();
        waitFor(() -> store.getDocByUid("tv") != null);
    }

    @Test
    public void deviceTypeAndLoggedOut() throws Exception {
        // This build is neither the st nor the ws flavour.
        assertEquals("", DeviceDocStore.getDeviceType());
        // status logout counts as logged out; login does not.
        assertTrue(store.isLoggedOut(new JSONObject("{\"status\":{\"stringValue\":\"logout\"}}")));
        assertFalse(store.isLoggedOut(new JSONObject("{\"status\":{\"stringValue\":\"login\"}}")));
    }

    /**
     * Counts relay messages whose type equals the given one; an unknown type gives 0.
     */
    private static int count(String type) {
        int count = 0;
        for (MessageRelay.Message message : MessageRelay.messages()) {
            if (type.equals(message.type)) {
                count++;
            }
        }
        return count;
    }

    private static MessageRelay.Message last() {
        // Throws if the relay holds no messages.
        return MessageRelay.messages().get(MessageRelay.messages().size() - 1);
    }

    private static void idleFor(long millis) throws Exception {
        // Loops for a wall-clock span in 20 ms steps, running main-looper tasks that are due each
        // time; 500 ms gives about 25 rounds.
        long end = System.nanoTime() + millis * 1000000;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 10000000000 ns is a 10 second deadline; the condition is checked before each round, and
        // the assertion fails with "timed out" once the deadline passes while it is still false.
        long end = System.nanoTime() + 10000000000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
