package com.miladex.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

/**
 * Opens a resumable upload session. The answer is the session URL that the server gives in the
 * Location header; the chunks of the file are sent to it.
 */
public class ResumableUploadRequest extends Request<String> {

    private final Response.Listener<String> listener;
    private Priority priority = Priority.NORMAL;

    public ResumableUploadRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String location = response.headers == null ? null : response.headers.get("Location");
        if (location == null || location.isEmpty()) {
            return Response.error(new ParseError(response));
        }
        return Response.success(location, null);
    }

    @Override
    protected void deliverResponse(String sessionUrl) {
        if (listener != null) {
            listener.onResponse(sessionUrl);
        }
    }
}
