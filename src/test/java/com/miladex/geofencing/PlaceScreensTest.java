/*
 * Drives the place screens under Robolectric with the fake geofencing client set up by
 * GeofenceManagerTest: PlaceListFragment, the add form and the edit screen inside a bare
 * FragmentActivity, and the places page of MainActivity. Tests click views, idle the main looper
 * after each step, then compare the visible texts, the registered geofences and the stored place
 * string. They cover list order, adding, toggling and removing, the tips panel, a missing plan or
 * location permission, the launcher toolbar, and edits to another device's places, which go only
 * to a stub documents server.
 */
package com.miladex.geofencing;

import static com.miladex.geofencing.GeofenceManagerTest.idle;
import static com.miladex.geofencing.GeofenceManagerTest.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.gson.Gson;
import com.miladex.analytics.Analytics;
import com.miladex.base.AccountPrefs;
import com.miladex.billing.BillingManager;
import com.miladex.main.MainActivity;
import com.miladex.main.devices.Device;
import com.miladex.storage.firestore.DeviceDocStoreTest;
import com.miladex.storage.firestore.PreferenceStore;
import com.miladex.util.CipherUtils;
import com.miladex.util.FragmentNavigator;

import net.cybrook.trackviex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.server.DocumentsServer;

@RunWith(RobolectricTestRunner.class)
public class PlaceScreensTest {

    final Device phone = new Device(1, "Pixel", "d1");
    FragmentActivity activity;
    GeofencingClient service;

    @Before
    public void setUp() throws Exception {
        service = GeofenceManagerTest.setUpPlayServices();
        // A bare FragmentActivity that hosts the fragments; launcher() replaces it with
        // MainActivity.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Idling after FragmentNavigator.show lets the fragment transaction and posted work finish
     * before the test reads views.
     */
    void show(Fragment fragment) {
        FragmentNavigator.show(activity, fragment);
        idle();
    }

    /**
     * The most recently added fragment; throws if the activity holds none.
     */
    Fragment top() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    void click(View view) {
        view.performClick();
        idle();
    }

    /** Fills the shown add form with the name and one place's values (arrive only), then adds. */
    void add(String name) {
        // Reads the form from the top fragment, so the add form must already be on top.
        View form = top().getView();
        ((EditText) form.findViewById(R.id.edit_place_name)).setText(name);
        ((EditText) form.findViewById(R.id.edit_place_lat)).setText("51.5");
        ((EditText) form.findViewById(R.id.edit_place_lng)).setText("-0.12");
        ((EditText) form.findViewById(R.id.edit_place_radius)).setText("200");
        // This click turns the leave option off, leaving only arrive set.
        click(form.findViewById(R.id.check_leave));
        click(form.findViewById(R.id.btn_add));
    }

    /** The launcher on its places page, places H and O stored. */
    ActivityController<MainActivity> launcher() {
        // H has time 1 and O has time 2, so the list shows O first.
        AccountPrefs.setPlaceString(GeofenceManagerTest.encrypt(place("H", true, false, 1), place("O", true, false, 2)));
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        activity = launcher.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // Page 2 is the places page, the same fragment tests fetch with getFragment(2); idling
        // lets the page switch settle.
        idle();
        return launcher;
    }

    /** The shown texts of a view and its children, joined by "|". */
    static String texts(View view) {
        // A view that is not VISIBLE, whether GONE or INVISIBLE, adds nothing, and neither do its
        // children.
        if (view.getVisibility() != View.VISIBLE) return "";
        // TextView subclasses such as EditText and Button count too, so a row showing Place A and
        // Arrive gives "Place A|Arrive|".
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    @Test
    public void theListShowsPlacesNewestFirst() {
        GeofenceManager.getInstance().setPlaces(new ArrayList<>(Arrays.asList(
                place("A", true, true, 1), place("C", false, true, 3), place("B", true, false, 2))));
        PlaceListFragment list = PlaceListFragment.newInstance(phone, true);
        show(list);

        // Times 1, 3 and 2 come back as C, B, A, newest first, each followed by its label: Leave,
        // Arrive, or Arrive and leave.
        assertEquals("Place C|Leave|Place B|Arrive|Place A|Arrive and leave|", texts(list._recyclerView));
    }

    @Test
    public void theEmptyListOpensTheAddFormWhichAddsAPlace() {
        PlaceListFragment list = PlaceListFragment.newInstance(phone, true);
        show(list);
        assertEquals(View.GONE, list._recyclerView.getVisibility());
        // Child 4 of the empty view is the control that opens the add form.
        click(((ViewGroup) list._emptyVw).getChildAt(4));
        add("Home");

        assertTrue(top() == list);
        assertEquals("Home|Arrive|", texts(list._recyclerView));
        // The new place's id is generated, so it is read from the manager to look up its geofence.
        PlaceInfo added = GeofenceManager.getInstance().getPlaces().get(0);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, service.getGeofences().get(added.getId()).getTransitionTypes());
    }

    @Test
    public void theEditScreenTogglesAndRemovesAPlace() {
        GeofenceManager.getInstance().setPlaces(new ArrayList<>(Arrays.asList(place("A", true, true, 1))));
        PlaceListFragment list = PlaceListFragment.newInstance(phone, true);
        show(list);
        click(list._recyclerView.getChildAt(0));

        // Turns leaving off for A: the tip now mentions arriving only, and the geofence keeps just
        // the enter transition.
        click(top().getView().findViewById(R.id.control_place_leaves));
        PlaceEditFragment edit = (PlaceEditFragment) top();
        assertEquals("You are told when this device arrives at Place A.", edit._textPlaceTip.getText().toString());
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, service.getGeofences().get("A").getTransitionTypes());
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());

        click(edit.getView().findViewById(R.id.btn_remove));
        assertTrue(top() == list);
        assertTrue(GeofenceManager.getInstance().getPlaces().isEmpty());
        assertTrue(service.getGeofences().isEmpty());
        assertEquals(View.VISIBLE, list._emptyVw.getVisibility());
    }

    @Test
    public void theTipsCloseForGood() {
        // With false, the list shows its tips panel.
        PlaceListFragment list = PlaceListFragment.newInstance(phone, false);
        show(list);
        assertEquals(View.VISIBLE, list._layoutTips.getVisibility());

        click(list.getView().findViewById(R.id.image_close));
        assertEquals(View.GONE, list._layoutTips.getVisibility());
        // A new list for the same device keeps the tips hidden, so closing them outlasts the
        // fragment.
        PlaceListFragment again = PlaceListFragment.newInstance(phone, false);
        show(again);
        assertEquals(View.GONE, again._layoutTips.getVisibility());
    }

    @Test
    public void withoutThePlanTheAddFormKeepsNothing() {
        // Plan 0, 0 leaves no places feature, so adding stores nothing, registers nothing, keeps
        // the form up and shows a toast.
        BillingManager.getInstance().setPlanForTest(0, 0);
        PlaceListFragment list = PlaceListFragment.newInstance(phone, true);
        show(list);
        click(((ViewGroup) list._emptyVw).getChildAt(4));
        add("Cafe");

        assertTrue(top() instanceof PlaceAddFragment);
        assertTrue(service.getGeofences().isEmpty());
        assertEquals("", AccountPrefs.getPlaceString());
        assertEquals(activity.getString(R.string.place_plan_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutLocationPermissionTheStoredPlacesStay() {
        // Location is denied on the shared application, so every activity in it is affected.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String stored = GeofenceManagerTest.encrypt(place("H", true, false, 1));
        AccountPrefs.setPlaceString(stored);
        PlaceListFragment list = PlaceListFragment.newInstance(phone, true);
        show(list);
        click(((ViewGroup) list._emptyVw).getChildAt(4));
        add("Cafe");

        // Without permission, the add does not rewrite the stored string, and a permissions dialog
        // appears instead.
        assertEquals(stored, AccountPrefs.getPlaceString());
        assertTrue(service.getGeofences().isEmpty());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("Permissions needed|"));
    }

    @Test
    public void theLauncherShowsTheStoredPlacesOnceLocationIsAllowed() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> launcher = launcher();
        // Without location permission, the list shows nothing even though H and O are stored.
        PlaceListFragment list = (PlaceListFragment) launcher.get().getFragment(2);
        assertEquals("", texts(list._recyclerView));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pausing and resuming the launcher after the grant fills the list and registers both
        // geofences.
        launcher.pause().resume();
        idle();
        assertEquals("Place O|Arrive|Place H|Arrive|", texts(list._recyclerView));
        assertEquals(2, service.getGeofences().size());
    }

    @Test
    public void theLauncherToolbarAddsASecondPlace() {
        PlaceListFragment list = (PlaceListFragment) launcher().get().getFragment(2);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // performIdentifierAction returns true when the item's action was handled, here by opening
        // the add form.
        assertTrue(menu.performIdentifierAction(R.id.action_place_add, 0));
        idle();
        add("Cafe");

        assertEquals("Cafe|Arrive|Place O|Arrive|Place H|Arrive|", texts(list._recyclerView));
    }

    @Test
    public void anotherDevicesPlacesChangeInTheCloudOnly() throws Exception {
        // A stub documents server for user u1 with password pw; the matching credentials stored
        // below let the upload reach it.
        DocumentsServer server = DocumentsServer.start("u1", "pw");
        AccountPrefs.setString("user_id", "u1");
        AccountPrefs.setString("password", "pw");
        activity.getSharedPreferences("cloud_preferences", 0).edit().putString("fields",
                "{\"places\":{\"stringValue\":\"" + GeofenceManagerTest.encrypt(place("B", true, false, 2)) + "\"}}").commit();
        PlaceStore.getInstance().reload();
        // A list for a different device, d2, works on the cloud places instead of this device's
        // stored ones.
        PlaceListFragment list = PlaceListFragment.newInstance(new Device(1, "Galaxy", "d2"), false);
        show(list);
        click(list._recyclerView.getChildAt(0));
        // Turns leaving on for B, which previously only arrived.
        click(top().getView().findViewById(R.id.control_place_leaves));

        // Waits until the upload has created users/u1/preferences/cloud; the server is stopped
        // before any assertion.
        DeviceDocStoreTest.waitFor(() -> server.getDocument("users/u1/preferences/cloud") != null);
        String doc = server.getDocument("users/u1/preferences/cloud");
        server.stop();
        String places = PreferenceStore.getInstance().getCloudPlaces();
        // The uploaded document holds the same encrypted list the preference store keeps, and it
        // decrypts to B with both flags set.
        assertTrue(doc.contains(places));
        assertEquals(new Gson().toJson(Arrays.asList(place("B", true, true, 2))),
                CipherUtils.decrypt(places, Analytics.encodeKey));
        assertEquals("Place B|Arrive and leave|", texts(list._recyclerView));
        // This device gets no geofence and no stored places from the change.
        assertTrue(service.getGeofences().isEmpty());
        assertEquals("", AccountPrefs.getPlaceString());
    }
}
