package com.miladex.geofencing;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miladex.analytics.Analytics;
import com.miladex.main.devices.Device;
import com.miladex.storage.firestore.PreferenceStore;
import com.miladex.util.CipherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The places shown for a device: this device's are GeofenceManager's places, another device's are
 * the places kept in the cloud. reload reads the cloud places again.
 */
public class PlaceStore {

    private static PlaceStore instance;

    private ArrayList<PlaceInfo> cloudPlaces = new ArrayList<>();

    private PlaceStore() {
        reload();
    }

    public static PlaceStore getInstance() {
        if (instance == null) {
            instance = new PlaceStore();
        }
        return instance;
    }

    public void reload() {
        cloudPlaces = new ArrayList<>();
        String placeStr = PreferenceStore.getInstance().getCloudPlaces();
        if (TextUtils.isEmpty(placeStr)) {
            return;
        }
        try {
            List<PlaceInfo> list = new Gson().fromJson(CipherUtils.decrypt(placeStr, Analytics.encodeKey),
                    new TypeToken<List<PlaceInfo>>() { }.getType());
            if (list != null) {
                cloudPlaces.addAll(list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A copy, so that the caller may sort it.
     */
    public ArrayList<PlaceInfo> getPlacesFor(Device device, boolean self) {
        if (!self) {
            return new ArrayList<>(cloudPlaces);
        }
        ArrayList<PlaceInfo> places = GeofenceManager.getInstance().getPlaces();
        return places == null ? new ArrayList<PlaceInfo>() : new ArrayList<>(places);
    }

    /**
     * Keeps a changed list: this device's in GeofenceManager, another device's as the cloud places,
     * written back to the user's preferences document.
     */
    public void setPlacesFor(Device device, boolean self, ArrayList<PlaceInfo> places) {
        if (self) {
            GeofenceManager.getInstance().setPlaces(places);
            return;
        }
        cloudPlaces = new ArrayList<>(places);
        PreferenceStore.getInstance().setCloudPlaces(CipherUtils.encrypt(new Gson().toJson(places), Analytics.encodeKey));
    }
}
