package com.miladex.storage.firestore;

import org.json.JSONObject;

/**
 * Receives the JSON answer of a successful documents request.
 */
public interface JsonCallback {
    void onResult(JSONObject result);
}
