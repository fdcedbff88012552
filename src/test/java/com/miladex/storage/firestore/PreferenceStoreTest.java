/*
 * Checks that place data held on the document server reaches the geofences: a loopback server
 * keeps an encrypted one-place list under users/u1/preferences/cloud, PreferenceStore fetches it,
 * then GeofenceManager syncs from what was fetched. The server answers 401 to any request without
 * Basic auth for u1 and pw.
 */
package com.miladex.storage.firestore;

import android.os.Looper;

import com.google.gson.Gson;
import com.miladex.analytics.Analytics;
import com.miladex.base.AccountPrefs;
import com.miladex.geofencing.GeofenceManager;
import com.miladex.geofencing.PlaceInfo;
import com.miladex.util.CipherUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import stub.server.DocumentsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void geofencesSyncFromThePlacesTheServerHolds() throws Exception {
        DocumentsServer server = DocumentsServer.start("u1", "pw");
        AccountPrefs.setString("user_id", "u1");
        AccountPrefs.setString("password", "pw");
        String places = CipherUtils.encrypt(new Gson().toJson(Collections.singletonList(
                new PlaceInfo("p1", "Home", 52.5, 13.4, 100f, true, false, 1000L))), Analytics.encodeKey);
        server.putDocument("users/u1/preferences/cloud",
                new JSONObject().put("places", new JSONObject().put("stringValue", places)).toString());

        // A one-element array lets the lambda set a flag that the loop can read.
        final boolean[] done = {false};
        PreferenceStore.getInstance().fetch(() -> done[0] = true);
        // 10000000000 ns gives the fetch at most 10 s.
        long end = System.nanoTime() + 10000000000L;
        while (!done[0]) {
            assertTrue("timed out", System.nanoTime() < end);
            // Robolectric runs main-looper work only when idled, so each pass drains it while the
            // sleep leaves time for background work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        server.stop();

        assertEquals(places, PreferenceStore.getInstance().getCloudPlaces());
        GeofenceManager.getInstance().syncFromCloud(true);
        assertEquals("Home", GeofenceManager.getInstance().getPlaces().get(0).getName());
    }
}
