package com.miladex.geofencing;

import static com.miladex.geofencing.GeofenceManagerTest.idle;
import static com.miladex.geofencing.GeofenceManagerTest.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.miladex.main.devices.Device;
import com.miladex.util.FragmentNavigator;

import net.cybrook.trackviex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaceScreensTest {

    final Device phone = new Device(1, "Pixel", "d1");
    FragmentActivity activity;
    GeofencingClient service;

    @Before
    public void setUp() throws Exception {
        service = GeofenceManagerTest.setUpPlayServices();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    void show(Fragment fragment) {
        FragmentNavigator.show(activity, fragment);
        idle();
    }

    Fragment top() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    void click(View view) {
        view.performClick();
        idle();
    }

    /** The shown texts of a view and its children, joined by "|". */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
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

        assertEquals("Place C|Leave|Place B|Arrive|Place A|Arrive and leave|", texts(list._recyclerView));
    }

    @Test
    public void theEmptyListOpensTheAddFormWhichAddsAPlace() {
        PlaceListFragment list = PlaceListFragment.newInstance(phone, true);
        show(list);
        assertEquals(View.GONE, list._recyclerView.getVisibility());
        click(((ViewGroup) list._emptyVw).getChildAt(4));

        View form = top().getView();
        ((EditText) form.findViewById(R.id.edit_place_name)).setText("Home");
        ((EditText) form.findViewById(R.id.edit_place_lat)).setText("51.5");
        ((EditText) form.findViewById(R.id.edit_place_lng)).setText("-0.12");
        ((EditText) form.findViewById(R.id.edit_place_radius)).setText("200");
        click(form.findViewById(R.id.check_leave));
        click(form.findViewById(R.id.btn_add));

        assertTrue(top() == list);
        assertEquals("Home|Arrive|", texts(list._recyclerView));
        PlaceInfo added = GeofenceManager.getInstance().getPlaces().get(0);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, service.getGeofences().get(added.getId()).getTransitionTypes());
    }

    @Test
    public void theEditScreenTogglesAndRemovesAPlace() {
        GeofenceManager.getInstance().setPlaces(new ArrayList<>(Arrays.asList(place("A", true, true, 1))));
        PlaceListFragment list = PlaceListFragment.newInstance(phone, true);
        show(list);
        click(list._recyclerView.getChildAt(0));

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
        PlaceListFragment list = PlaceListFragment.newInstance(phone, false);
        show(list);
        assertEquals(View.VISIBLE, list._layoutTips.getVisibility());

        click(list.getView().findViewById(R.id.image_close));
        assertEquals(View.GONE, list._layoutTips.getVisibility());
        PlaceListFragment again = PlaceListFragment.newInstance(phone, false);
        show(again);
        assertEquals(View.GONE, again._layoutTips.getVisibility());
    }
}
