/*
 * Volley request that decodes the body with the charset named in the response headers, or UTF-8
 * when none is named. It returns that text as is for String.class, or parses it into responseType
 * with one shared Gson. The result goes to the listener on delivery. Priority starts as NORMAL and
 * can be changed with setPriority before the request is queued.
 */
package com.miladex.storage.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;

/**
 * A Drive request whose JSON answer is parsed into responseType with Gson; with String.class the
 * raw body is handed on. An empty body parses to null.
 */
public class CloudRequest extends Request<Object> {

    private static final Gson gson = new Gson();

    private final Class<?> responseType;
    private final Response.Listener listener;
    private Priority priority = Priority.NORMAL;

    public CloudRequest(int method, String url, Class<?> responseType, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.responseType = responseType;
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
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        try {
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            Object result = responseType == String.class ? body : gson.fromJson(body, responseType);
            // The null cache entry means Volley keeps no cache record of this answer.
            return Response.success(result, null);
        } catch (UnsupportedEncodingException | JsonParseException e) {
            // A decoding or JSON failure becomes a ParseError, which goes to the error listener
            // instead of the listener.
            return Response.error(new ParseError(e));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void deliverResponse(Object response) {
        // With a null listener, delivery does nothing.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
