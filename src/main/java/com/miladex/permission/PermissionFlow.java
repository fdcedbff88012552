/*
 * Requests all five permissions for PermissionDialogActivity and turns the outcome into a call to
 * exactly one of its callback methods. checkAndRequest either reports success, goes through the
 * rationale callback, or asks the system with request code 7. onRequestResult must receive the
 * activity's result forwarding to finish the flow.
 */
package com.miladex.permission;

import android.Manifest;

import java.lang.ref.WeakReference;

final class PermissionFlow {

    /**
     * All five must be granted together; holding only some of them counts as not granted.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    static void checkAndRequest(PermissionDialogActivity activity) {
        if (permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, PERMISSIONS)) {
            activity.hasPermission();
        } else {
            if (permissions.dispatcher.PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSIONS)) {
                activity.showRationaleForPermission(new RationaleCallback(activity));
            } else {
                // Code 7 must match the case in onRequestResult, or the result is ignored.
                android.support.v4.app.ActivityCompat.requestPermissions(activity, PERMISSIONS, 7);
            }
        }
    }

    static void onRequestResult(PermissionDialogActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 7:
                // Succeeds only when every entry in grantResults is granted.
                if (permissions.dispatcher.PermissionUtils.verifyPermissions(grantResults)) {
                    activity.hasPermission();
                } else if (!permissions.dispatcher.PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSIONS)) {
                    activity.onPermissionNeverAskAgain();
                } else {
                    activity.onPermissionDenied();
                }
                break;
            default:
                break;
        }
    }

    private static final class RationaleCallback implements permissions.dispatcher.PermissionRequest {

        /**
         * The weak reference keeps this callback from holding the activity alive; if it has been
         * collected, proceed returns without requesting.
         */
        private final WeakReference<PermissionDialogActivity> activityRef;

        private RationaleCallback(PermissionDialogActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void cancel() {
            // no rationale is shown, so nothing declines the request
        }

        @Override
        public void proceed() {
            PermissionDialogActivity activity = activityRef.get();
            if (activity == null) return;
            android.support.v4.app.ActivityCompat.requestPermissions(activity, PERMISSIONS, 7);
        }
    }

}
