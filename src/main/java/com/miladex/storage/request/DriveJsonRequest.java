/*
 * Adds a body to a CloudRequest: getBody encodes the stored string as UTF-8 bytes, matching the
 * charset declared in getBodyContentType, and answers are parsed as in CloudRequest.
 */
package com.miladex.storage.request;

import com.android.volley.Response;

import java.nio.charset.StandardCharsets;

/**
 * A CloudRequest that sends a JSON body (Drive metadata: create folder, rename).
 */
public class DriveJsonRequest extends CloudRequest {

    private final String jsonBody;

    public DriveJsonRequest(int method, String url, String jsonBody, Class<?> responseType, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, responseType, listener, errorListener);
        this.jsonBody = jsonBody;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=UTF-8";
    }

    @Override
    public byte[] getBody() {
        // A null jsonBody sends no payload.
        return jsonBody == null ? null : jsonBody.getBytes(StandardCharsets.UTF_8);
    }
}
