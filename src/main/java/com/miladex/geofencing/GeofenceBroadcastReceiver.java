package com.miladex.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.miladex.storage.firestore.DocEventSender;
import com.miladex.util.Logger;

/**
 * Receives the geofence transitions of GeofenceManager's PendingIntent and reports each one,
 * "place_arrive" or "place_leave" with "id&&&place name", through the message sender.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null) return;

        String type;
        int transition = event.getGeofenceTransition();
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            type = "place_arrive";
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            type = "place_leave";
        } else {
            return;
        }

        for (Geofence geofence : event.getTriggeringGeofences()) {
            String id = geofence.getRequestId();
            String name = GeofenceManager.getInstance().getPlaceName(id);
            Logger.info("GeoFence " + type + " " + name);
            DocEventSender.getInstance().send(type, id + "&&&" + name);
        }
    }
}
