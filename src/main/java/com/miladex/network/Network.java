package com.miladex.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.miladex.util.Logger;

/**
 * The app's one Volley queue. Answers are not cached: Drive and the other servers answer per
 * account.
 */
public class Network {

    /** Timeout of a long request (an upload or a sync listing), which is never sent twice. */
    private static final int LONG_TIMEOUT_MS = 60000;
    private static final int TIMEOUT_MS = 15000;

    private static RequestQueue requestQueue;

    public static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }

    public static void addRequest(Request<?> request, String tag) {
        addRequest(request, false, tag);
    }

    /**
     * A request already tagged keeps its tag (cancelAll drops it by that tag); an untagged one
     * gets the given tag.
     */
    public static void addRequest(Request<?> request, boolean longRequest, String tag) {
        if (request.getTag() == null) {
            request.setTag(tag);
        }
        if (longRequest) {
            request.setRetryPolicy(new DefaultRetryPolicy(LONG_TIMEOUT_MS, 0, 1f));
        } else {
            request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 1, 1f));
        }
        Logger.verbose("Network", "add %s %s", tag, request.getUrl());
        getRequestQueue().add(request);
    }

    public static void cancelAll(String tag) {
        getRequestQueue().cancelAll(tag);
    }

    /**
     * Logs a failed request with its type and keeps the HTTP status of the answer (0 when there
     * was none, e.g. no connection or a timeout).
     */
    public static class ReportErrorListener implements Response.ErrorListener {
        protected String type;
        public int httpStatus;

        public ReportErrorListener(String type) {
            this.type = type;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            httpStatus = (error != null && error.networkResponse != null) ? error.networkResponse.statusCode : 0;
            Logger.error("Network", "%s failed, status %d: %s", type, httpStatus, error);
        }
    }
}
