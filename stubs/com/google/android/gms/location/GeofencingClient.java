/*
 * Stand-in for Google Play services' GeofencingClient: the service keeps, per application, the
 * geofences by request id with their PendingIntent; each call completes its task at once.
 * Hooks for a run or test: failNextTask (the next call fails with that status code) and
 * sendTransition (the service sends a geofence's PendingIntent, as on a real transition).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GeofencingClient {

    private static final Map<Context, Service> SERVICES = new WeakHashMap<>();

    private static class Service {
        final Map<String, Geofence> geofences = new LinkedHashMap<>();
        final Map<String, PendingIntent> intents = new LinkedHashMap<>();
        int failNextCode;
    }

    private final Context context;
    private final Service service;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
        synchronized (SERVICES) {
            Service s = SERVICES.get(this.context);
            if (s == null) {
                s = new Service();
                SERVICES.put(this.context, s);
            }
            service = s;
        }
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        Task<Void> failed = takeFailure();
        if (failed != null) return failed;
        for (Geofence geofence : request.getGeofences()) {
            service.geofences.put(geofence.getRequestId(), geofence);
            service.intents.put(geofence.getRequestId(), pendingIntent);
        }
        return Task.succeeded();
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        Task<Void> failed = takeFailure();
        if (failed != null) return failed;
        for (String id : requestIds) {
            service.geofences.remove(id);
            service.intents.remove(id);
        }
        return Task.succeeded();
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        Task<Void> failed = takeFailure();
        if (failed != null) return failed;
        Iterator<Map.Entry<String, PendingIntent>> it = service.intents.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, PendingIntent> entry = it.next();
            if (entry.getValue().equals(pendingIntent)) {
                service.geofences.remove(entry.getKey());
                it.remove();
            }
        }
        return Task.succeeded();
    }

    /** The next call fails with this status code. */
    public void failNextTask(int statusCode) {
        service.failNextCode = statusCode;
    }

    /** The geofences now registered, by request id. */
    public Map<String, Geofence> getGeofences() {
        return new LinkedHashMap<>(service.geofences);
    }

    /** False when no registered geofence of that id watches this transition. */
    public boolean sendTransition(String requestId, int transition) {
        Geofence geofence = service.geofences.get(requestId);
        if (geofence == null || (geofence.getTransitionTypes() & transition) == 0) {
            return false;
        }
        ArrayList<String> ids = new ArrayList<>();
        ids.add(requestId);
        Intent fillIn = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, ids);
        try {
            service.intents.get(requestId).send(context, 0, fillIn);
            return true;
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
    }

    private Task<Void> takeFailure() {
        int code = service.failNextCode;
        if (code == 0) return null;
        service.failNextCode = 0;
        return Task.failed(new ApiException(code));
    }
}
