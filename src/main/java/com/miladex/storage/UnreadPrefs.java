/*
 * Persists four string-to-string maps, one device map and one last-time map for each of two kinds,
 * as Gson JSON strings under fixed keys in the account preferences. Each pair is saved together.
 * Reading a key that was never written gives a new empty HashMap rather than null.
 */
package com.miladex.storage;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miladex.base.AccountPrefs;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class UnreadPrefs {
    private static Gson gson = new Gson();

    /**
     * Captured through an anonymous TypeToken subclass so that Gson knows both type arguments when
     * parsing.
     */
    private static Type mapType = new TypeToken<HashMap<String, String>>(){}.getType();

    public static Map<String, String> getDeviceUnreadMap() {
        return loadMap("PREF_DEVICE_UNREAD_MAP");
    }

    public static Map<String, String> getLastUnreadTime() {
        return loadMap("PREF_LAST_UNREAD_TIME");
    }

    public static Map<String, String> getLocationDeviceUnreadMap() {
        return loadMap("PREF_LOCATION_DEVICE_UNREAD_MAP");
    }

    public static Map<String, String> getLocationLastUnreadTime() {
        return loadMap("PREF_LOCATION_LAST_UNREAD_TIME");
    }


    public static void saveDeviceUnreadMaps(Map<String, String> deviceUnreadMap, Map<String, String>lastUnreadTime) {
        saveMap("PREF_DEVICE_UNREAD_MAP", deviceUnreadMap);
        saveMap("PREF_LAST_UNREAD_TIME", lastUnreadTime);
    }

    public static void saveLocationUnreadMaps(Map<String, String> deviceUnreadMap, Map<String, String>lastUnreadTime) {
        saveMap("PREF_LOCATION_DEVICE_UNREAD_MAP", deviceUnreadMap);
        saveMap("PREF_LOCATION_LAST_UNREAD_TIME", lastUnreadTime);
    }

    private static Map<String, String> loadMap(String key) {
        String mapState = AccountPrefs.getPrefs().getString(key, null);
        if (mapState == null) {
            // empty map
            return new HashMap<>();
        }

        // A stored JSON object is parsed back into a HashMap, while the JSON text null would come
        // back as a null map.
        return gson.fromJson(mapState, mapType);
    }

    private static void saveMap(String key, Map<String, String> map) {
        AccountPrefs.putPref(key, gson.toJson(map));
    }
}
