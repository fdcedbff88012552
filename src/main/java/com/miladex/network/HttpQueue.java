package com.miladex.network;

import com.android.volley.Request;
import com.android.volley.Response;

/**
 * Plain requests on the app's one queue (Network), with a shared error listener that logs.
 */
public class HttpQueue {

    public static Response.ErrorListener defaultErrorListener = new Network.ReportErrorListener("http");

    public static void add(Request<?> request) {
        Network.addRequest(request, "http");
    }
}
