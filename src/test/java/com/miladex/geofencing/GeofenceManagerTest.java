/*
 * Checks GeofenceManager against the fake GeofencingClient returned by LocationServices. Places
 * stored encrypted in AccountPrefs or in cloud preferences become geofences whose transitions
 * follow each place's arrive and leave flags. Transitions become relay messages, failed adds post
 * ErrorEvents and are retried for some codes, and a plan with no places clears everything. Each
 * test starts from setUpPlayServices, and errorListener collects the posted ErrorEvents in errors.
 */
package com.miladex.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.miladex.analytics.Analytics;
import com.miladex.base.AccountPrefs;
import com.miladex.base.FeatureFlags;
import com.miladex.billing.BillingManager;
import com.miladex.eventbus.EventBus;
import com.miladex.events.ErrorEvent;
import com.miladex.util.CipherUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.server.MessageRelay;

@RunWith(RobolectricTestRunner.class)
public class GeofenceManagerTest {

    /**
     * A arrives and leaves, B only arrives, and C only leaves; their last arguments, the times,
     * are 1, 2 and 3.
     */
    static final PlaceInfo A = place("A", true, true, 1), B = place("B", true, false, 2), C = place("C", false, true, 3);

    GeofencingClient service;
    final List<ErrorEvent> errors = new ArrayList<>();
    final Object errorListener = new EventBus.EventSubscriber() {
        public void onEventMainThread(ErrorEvent event) {
            errors.add(event);
        }
    };

    /**
     * Every place sits at the same point, 51.5, -0.12, with radius 150. Only the id, flags and
     * time vary, and the name is "Place " + id.
     */
    static PlaceInfo place(String id, boolean arrive, boolean leave, long time) {
        return new PlaceInfo(id, "Place " + id, 51.5, -0.12, 150f, arrive, leave, time);
    }

    /**
     * Stores places in the format the manager reads back: the Gson JSON of the list, encrypted
     * with Analytics.encodeKey.
     */
    static String encrypt(PlaceInfo... places) {
        return CipherUtils.encrypt(new Gson().toJson(Arrays.asList(places)), Analytics.encodeKey);
    }

    /** Play services present, location allowed, plan level 3, a fresh GeofenceManager. */
    static GeofencingClient setUpPlayServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clearing the cached check and the singleton makes the next GeofenceManager.getInstance
        // pick up these Play services and permission settings instead of state left by an earlier
        // test.
        setStatic(FeatureFlags.class, "playServicesChecked", null);
        setStatic(GeofenceManager.class, "instance", null);
        BillingManager.getInstance().setPlanForTest(1, 3);
        return LocationServices.getGeofencingClient(app);
    }

    /**
     * Writes a private static field by name through reflection. The null receiver selects the
     * static field, and a renamed field throws NoSuchFieldException.
     */
    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper clock, so delayed runnables due within the given seconds run.
     */
    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Before
    public void setUp() throws Exception {
        service = setUpPlayServices();
        EventBus.register(errorListener);
    }

    @After
    public void tearDown() {
        EventBus.unregister(errorListener);
    }

    List<String> ids() {
        // A copy of the ids the fake client has registered; tests compare it with ordered lists.
        return new ArrayList<>(service.getGeofences().keySet());
    }

    /**
     * Stores the places, runs init and idles, so the client's task results are handled before the
     * test looks.
     */
    GeofenceManager initWith(PlaceInfo... places) {
        AccountPrefs.setPlaceString(encrypt(places));
        GeofenceManager manager = GeofenceManager.getInstance();
        manager.init();
        idle();
        return manager;
    }

    @Test
    public void initRegistersTheStoredPlacesWithTheirTransitions() {
        initWith(A, B, C, place("D", false, false, 4));

        // D has neither flag, so it gets no geofence.
        assertEquals(Arrays.asList("A", "B", "C"), ids());
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT,
                service.getGeofences().get("A").getTransitionTypes());
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, service.getGeofences().get("B").getTransitionTypes());
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, service.getGeofences().get("C").getTransitionTypes());
    }

    @Test
    public void aTransitionIsReportedWithThePlaceName() {
        initWith(A, B);
        MessageRelay.clear();

        // B has no exit transition registered, so the fake client does not deliver that one; only
        // the enter produces a message.
        assertFalse(service.sendTransition("B", Geofence.GEOFENCE_TRANSITION_EXIT));
        assertTrue(service.sendTransition("B", Geofence.GEOFENCE_TRANSITION_ENTER));
        idle();

        assertEquals(1, MessageRelay.messages().size());
        assertEquals("place_arrive", MessageRelay.messages().get(0).type);
        // The payload is the place id and the name joined by &&&.
        assertEquals("B&&&Place B", MessageRelay.messages().get(0).payload);
    }

    @Test
    public void initWithoutThePlanClearsAll() {
        GeofenceManager manager = initWith(A, B);
        BillingManager.getInstance().setPlanForTest(0, 0);

        manager.init();
        idle();

        assertTrue(ids().isEmpty());
        assertTrue(manager.getPlaces().isEmpty());
    }

    @Test
    public void aFailedAddPostsAnErrorAndReAddsOnlyUnconfirmedPlacesAfterAMinute() {
        GeofenceManager manager = initWith(A, B);
        // Removing A and B from the client directly, without telling the manager, shows which
        // places the retry adds again.
        service.removeGeofences(Arrays.asList("A", "B"));
        service.failNextTask(13);

        manager.updatePlace(B);
        idle();
        assertEquals(1, errors.size());
        assertEquals("PLACE_ADD: Unknown error (13)", errors.get(0).getMessage());

        // The retry comes at 60 seconds: nothing at 59, then B alone, because A's earlier add had
        // succeeded.
        idleFor(59);
        assertTrue(ids().isEmpty());
        idleFor(1);
        assertEquals(Arrays.asList("B"), ids());
    }

    @Test
    public void theThreeGeofenceCodesAreNotRetried() {
        GeofenceManager manager = initWith(A, B);
        service.removeGeofences(Arrays.asList("B"));
        // Each of these codes posts an error but leaves B unadded, even after 120 seconds.
        for (int code : new int[]{GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE,
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES,
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS}) {
            service.failNextTask(code);
            manager.updatePlace(B);
            idleFor(120);
        }

        assertEquals(3, errors.size());
        assertEquals(Arrays.asList("A"), ids());
    }

    @Test
    public void syncFromCloudKeepsTheCloudList() {
        GeofenceManager manager = initWith(A, B);
        // Cloud preferences hold a JSON fields map whose places entry carries the encrypted list
        // as a stringValue.
        RuntimeEnvironment.getApplication().getSharedPreferences("cloud_preferences", Context.MODE_PRIVATE).edit()
                .putString("fields", "{\"places\":{\"stringValue\":\"" + encrypt(B, C) + "\"}}").commit();

        manager.syncFromCloud(true);
        idle();

        assertEquals(Arrays.asList(B, C), manager.getPlaces());
        assertEquals(Arrays.asList("B", "C"), ids());
        // The local stored copy is rewritten to the cloud list as well.
        assertEquals(new Gson().toJson(Arrays.asList(B, C)),
                CipherUtils.decrypt(AccountPrefs.getPlaceString(), Analytics.encodeKey));
    }

    @Test
    public void syncFromCloudKeepsThePlacesWhenTheCloudListCannotBeRead() {
        GeofenceManager manager = initWith(A, B);
        RuntimeEnvironment.getApplication().getSharedPreferences("cloud_preferences", Context.MODE_PRIVATE).edit()
                .putString("fields", "{\"places\":{\"stringValue\":\"not-encrypted\"}}").commit();

        manager.syncFromCloud(true);
        idle();

        assertEquals(Arrays.asList(A, B), manager.getPlaces());
        assertEquals(Arrays.asList("A", "B"), ids());
    }

    @Test
    public void updatePlaceWithBothFlagsOffRemovesItsGeofence() {
        GeofenceManager manager = initWith(A, B);

        manager.updatePlace(place("A", false, false, 1));
        idle();

        assertEquals(Arrays.asList("B"), ids());
    }
}
