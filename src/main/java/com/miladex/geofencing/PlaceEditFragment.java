package com.miladex.geofencing;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.kyleduo.switchbutton.SwitchButton;
import com.miladex.base.BaseFragment;
import com.miladex.base.ResourceUtils;
import com.miladex.billing.BillingManager;
import com.miladex.eventbus.EventBus;
import com.miladex.events.PlaceEditedEvent;
import com.miladex.events.PlaceRemovedEvent;
import com.miladex.main.devices.Device;
import com.miladex.permission.PermissionUtils;

import java.util.ArrayList;

import net.cybrook.trackviex.R;

/**
 * One place: its arrive and leave rows toggle what is watched, and remove removes it. Each change
 * is saved (this device's also given to GeofenceManager) and posted. The screen then closes; on
 * PlaceEditedEvent the place list opens it again with the updated place.
 */
public class PlaceEditFragment extends BaseFragment {

    @BindView(R.id.control_place_arrives) RelativeLayout _placeArrives;
    @BindView(R.id.control_place_leaves) RelativeLayout _placeLeaves;
    @BindView(R.id.toggle_arrive) SwitchButton _toggleArrive;
    @BindView(R.id.toggle_leave) SwitchButton _toggleLeave;
    @BindView(R.id.text_place_tip) TextView _textPlaceTip;

    Device device;
    PlaceInfo place;
    boolean self;

    public static PlaceEditFragment newInstance(Device device, PlaceInfo place, boolean self) {
        PlaceEditFragment fragment = new PlaceEditFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_device", device);
        args.putString("key_place", new Gson().toJson(place));
        args.putBoolean("key_self", self);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutResId = R.layout.fragment_place_edit;
        device = getArguments().getParcelable("key_device");
        place = new Gson().fromJson(getArguments().getString("key_place"), PlaceInfo.class);
        self = getArguments().getBoolean("key_self", false);
    }

    @Override
    protected void onContentReady() {
        _toggleArrive.setCheckedImmediately(place.isArrive());
        _toggleLeave.setCheckedImmediately(place.isLeave());
        _textPlaceTip.setText(getString(getTipText(), place.getName()));
    }

    private int getTipText() {
        if (place.isArrive() && place.isLeave()) return R.string.place_tip_arrive_leave;
        if (place.isArrive()) return R.string.place_tip_arrive;
        if (place.isLeave()) return R.string.place_tip_leave;
        return R.string.place_tip_off;
    }

    @OnClick(R.id.control_place_arrives)
    void arriveClick() {
        if (!canChange(getActivity(), self)) return;
        place.setArrive(!place.isArrive());
        savePlace();
    }

    @OnClick(R.id.control_place_leaves)
    void leaveClick() {
        if (!canChange(getActivity(), self)) return;
        place.setLeave(!place.isLeave());
        savePlace();
    }

    @OnClick(R.id.btn_remove)
    void removePlace() {
        if (!canChange(getActivity(), self)) return;
        ArrayList<PlaceInfo> places = PlaceStore.getInstance().getPlacesFor(device, self);
        places.remove(place);
        PlaceStore.getInstance().setPlacesFor(device, self, places);
        if (self) GeofenceManager.getInstance().removePlace(place);
        getFragmentManager().popBackStack();
        EventBus.post(new PlaceRemovedEvent(place));
    }

    private void savePlace() {
        onContentReady();
        ArrayList<PlaceInfo> places = PlaceStore.getInstance().getPlacesFor(device, self);
        int index = places.indexOf(place);
        if (index >= 0) {
            places.set(index, place);
        } else {
            places.add(place);
        }
        PlaceStore.getInstance().setPlacesFor(device, self, places);
        if (self) GeofenceManager.getInstance().updatePlace(place);
        getFragmentManager().popBackStack();
        EventBus.post(new PlaceEditedEvent(place));
    }

    /**
     * Places need plan level 3, and this device's places its location permission, without which
     * GeofenceManager has not loaded the stored ones. Otherwise the user is told why and nothing
     * changes.
     */
    static boolean canChange(Activity activity, boolean self) {
        if (BillingManager.getInstance().getPlanLevel() < 3) {
            ResourceUtils.showMessage(activity.getString(R.string.place_plan_required));
            return false;
        }
        if (self && !PermissionUtils.hasLocationPermission()) {
            PermissionUtils.showPermissionRequestDialog(activity);
            return false;
        }
        return true;
    }
}
