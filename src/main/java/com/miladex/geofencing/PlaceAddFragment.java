package com.miladex.geofencing;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;

import com.miladex.base.BaseFragment;
import com.miladex.eventbus.EventBus;
import com.miladex.events.PlaceAddedEvent;
import com.miladex.main.devices.Device;

import java.util.ArrayList;
import java.util.UUID;

import net.cybrook.trackviex.R;

/**
 * A form that adds a place: name, latitude, longitude, radius in metres, arrive and leave. The
 * place is saved (this device's also given to GeofenceManager, another device's kept in the cloud)
 * and posted as PlaceAddedEvent; the screen then closes.
 */
public class PlaceAddFragment extends BaseFragment {

    /** Geofencing watches at most 100 geofences for an app. */
    static final int MAX_PLACES = 100;

    @BindView(R.id.edit_place_name) EditText _editName;
    @BindView(R.id.edit_place_lat) EditText _editLat;
    @BindView(R.id.edit_place_lng) EditText _editLng;
    @BindView(R.id.edit_place_radius) EditText _editRadius;
    @BindView(R.id.check_arrive) CheckBox _checkArrive;
    @BindView(R.id.check_leave) CheckBox _checkLeave;

    Device device;
    boolean self;

    public static PlaceAddFragment newInstance(Device device, boolean self) {
        PlaceAddFragment fragment = new PlaceAddFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_device", device);
        args.putBoolean("key_self", self);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutResId = R.layout.fragment_place_add;
        device = getArguments().getParcelable("key_device");
        self = getArguments().getBoolean("key_self", false);
    }

    @OnClick(R.id.btn_add)
    void addPlace() {
        if (!PlaceEditFragment.canChange(getActivity(), self)) {
            return;
        }
        String name = _editName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            _editName.setError(getString(R.string.place_add_name_missing));
            return;
        }
        Double lat = readNumber(_editLat, -90, 90);
        Double lng = readNumber(_editLng, -180, 180);
        Double radius = readNumber(_editRadius, 1, 100000);
        if (lat == null || lng == null || radius == null) {
            return;
        }

        ArrayList<PlaceInfo> places = PlaceStore.getInstance().getPlacesFor(device, self);
        if (places.size() >= MAX_PLACES) {
            GeofenceDialogs.showLimitDialog(getActivity());
            return;
        }
        PlaceInfo place = new PlaceInfo(UUID.randomUUID().toString(), name, lat, lng, radius.floatValue(),
                _checkArrive.isChecked(), _checkLeave.isChecked(), System.currentTimeMillis());
        places.add(place);
        PlaceStore.getInstance().setPlacesFor(device, self, places);
        if (self) {
            GeofenceManager.getInstance().addGeofence(place);
        }
        getFragmentManager().popBackStack();
        EventBus.post(new PlaceAddedEvent(place));
    }

    /**
     * The number in the field, or null (with the field's error set) when it is not one within
     * [min, max].
     */
    private Double readNumber(EditText field, double min, double max) {
        try {
            double value = Double.parseDouble(field.getText().toString().trim());
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException e) {
            // shown below
        }
        field.setError(getString(R.string.place_add_number_invalid, min, max));
        return null;
    }
}
