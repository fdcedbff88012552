package com.miladex.storage.firestore;

import android.content.Context;
import android.content.SharedPreferences;

import com.miladex.base.AccountPrefs;
import com.miladex.base.ResourceUtils;
import com.miladex.network.HttpQueue;
import com.miladex.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's cloud preferences: the fields of the document preferences/cloud that the documents
 * server holds for the user, kept as last fetched. Among them "places" is the place list as
 * GeofenceManager stores it (JSON of PlaceInfo encrypted by CipherUtils with the app's key).
 */
public class PreferenceStore {
    private static final String PREFS_NAME = "cloud_preferences";
    private static final String KEY_FIELDS = "fields";
    private static PreferenceStore instance;

    public static synchronized PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    private PreferenceStore() {
    }

    /**
     * Reads the preferences document and keeps its fields. On a failed request the fields kept
     * before stay and the callback is not called.
     */
    public void fetch(final DeviceDocStore.DoneCallback callback) {
        FirestoreClient.get(documentUrl(), new JsonCallback() {
            @Override
            public void onResult(JSONObject result) {
                JSONObject fields = result.optJSONObject("fields");
                getPrefs().edit().putString(KEY_FIELDS, fields != null ? fields.toString() : "").apply();
                if (callback != null)
                    callback.onDone();
            }
        });
    }

    /**
     * The encrypted place list, or "" when the user has none.
     */
    public String getCloudPlaces() {
        return getString("places");
    }

    /**
     * Keeps the encrypted place list among the fields and writes the fields back to the
     * preferences document.
     */
    public void setCloudPlaces(String places) {
        try {
            String kept = getPrefs().getString(KEY_FIELDS, "");
            JSONObject fields = kept.isEmpty() ? new JSONObject() : new JSONObject(kept);
            fields.put("places", new JSONObject().put("stringValue", places));
            getPrefs().edit().putString(KEY_FIELDS, fields.toString()).apply();
            FirestoreClient.patch(documentUrl(), new JSONObject().put("fields", fields), null,
                    HttpQueue.defaultErrorListener);
        } catch (JSONException e) {
            Logger.log("cloud preferences unreadable: %s", e.getMessage());
        }
    }

    private String documentUrl() {
        return String.format("%s/users/%s/preferences/cloud",
                "https://api.cloud.example/api/documents", AccountPrefs.getUserId());
    }

    private String getString(String field) {
        String fields = getPrefs().getString(KEY_FIELDS, "");
        if (fields.isEmpty())
            return "";
        try {
            JSONObject value = new JSONObject(fields).optJSONObject(field);
            return value != null ? value.optString("stringValue") : "";
        } catch (JSONException e) {
            Logger.log("cloud preferences unreadable: %s", e.getMessage());
            return "";
        }
    }

    private SharedPreferences getPrefs() {
        return ResourceUtils.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
