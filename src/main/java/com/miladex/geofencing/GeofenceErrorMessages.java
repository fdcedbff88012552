package com.miladex.geofencing;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.miladex.base.ResourceUtils;

import net.cybrook.trackviex.R;

/**
 * The text of a failed geofencing call: the action (PLACE_ADD, PLACE_REMOVE) and the reason.
 */
public class GeofenceErrorMessages {

    public static String getErrorMessage(Exception e, String action) {
        String reason;
        if (e instanceof ApiException) {
            int statusCode = ((ApiException) e).getStatusCode();
            switch (statusCode) {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    reason = ResourceUtils.getString(R.string.geofence_not_available);
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    reason = ResourceUtils.getString(R.string.geofence_too_many_geofences);
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    reason = ResourceUtils.getString(R.string.geofence_too_many_pending_intents);
                    break;
                default:
                    reason = ResourceUtils.getString(R.string.geofence_unknown_error, statusCode);
                    break;
            }
        } else {
            reason = e.getMessage();
        }
        return action + ": " + reason;
    }
}
