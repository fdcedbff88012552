/*
 * Static helpers that queue Volley JSON requests on HttpQueue to read, delete and patch remote
 * documents, each sending the same Basic-auth and JSON content-type headers. Responses to get and
 * delete are logged before going to the optional JsonCallback. get and delete fall back to
 * HttpQueue's default error listener, while patch takes the caller's.
 */
package com.miladex.storage.firestore;

import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.miladex.base.AccountPrefs;
import com.miladex.network.HttpQueue;
import com.miladex.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FirestoreClient {
    public static void get(String docUrl, final JsonCallback callback) {
        Logger.log("china firestore get url: %s", docUrl);
        HttpQueue.add(new JsonObjectRequest(Request.Method.GET, docUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.log("china firestore get: " + response.toString());
                        if (callback != null)
                            callback.onResult(response);
                    }
                }, HttpQueue.defaultErrorListener) {
            // Volley asks for the headers when it performs the request, so the credentials stored
            // at that moment are used.
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        });
    }

    public static void delete(String docUrl, final JsonCallback callback) {
        HttpQueue.add(new JsonObjectRequest(Request.Method.DELETE, docUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.log("china firestore delete: " + response.toString());
                        if (callback != null)
                            callback.onResult(response);
                    }
                }, HttpQueue.defaultErrorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        });
    }

    /**
     * Unlike get and delete, the caller supplies the error listener, which lets DeviceDocStore
     * mark failed uploads.
     */
    public static void patch(String docUrl, JSONObject data, final JsonCallback callback, Response.ErrorListener errorListener) {
        HttpQueue.add(new JsonObjectRequest(Request.Method.PATCH, docUrl, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (callback != null)
                            callback.onResult(response);
                    }
                }, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        });

    }

    /**
     * Encodes userId:password with Base64 NO_WRAP, which leaves out the line break the default
     * flag would add inside the header value. For example, user u and password p give the bytes of
     * u:p, which encode to Basic dTpw.
     */
    private static Map<String, String> authHeaders() {
        Map<String, String> headers = new HashMap<>();
        String userId = AccountPrefs.getUserId();
        String authHeader = String.format("Basic %s", Base64.encodeToString(String.format("%s:%s", userId, AccountPrefs.getPassword()).getBytes(), Base64.NO_WRAP));
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", authHeader);
        return headers;
    }
}
