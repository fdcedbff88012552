/*
 * Stand-in for Google Play services' GeofencingEvent: reads a transition from the intent that the
 * geofencing service (GeofencingClient's stand-in) sends.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    static final String EXTRA_TRANSITION = "com.google.android.gms.location.stand_in.TRANSITION";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.stand_in.REQUEST_IDS";

    private final int transition;
    private final List<Geofence> geofences = new ArrayList<>();

    private GeofencingEvent(int transition, List<String> ids) {
        this.transition = transition;
        for (String id : ids) {
            // Rebuilt from ids alone, each geofence reports only the fired transition, unlike Play
            // services, whose events carry the registered geofences.
            geofences.add(new Geofence.Builder().setRequestId(id).setTransitionTypes(transition).build());
        }
    }

    /** Null when the intent holds no transition. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TRANSITION) || !intent.hasExtra(EXTRA_REQUEST_IDS)) {
            return null;
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, 0),
                intent.getStringArrayListExtra(EXTRA_REQUEST_IDS));
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }
}
