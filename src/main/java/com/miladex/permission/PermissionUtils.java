/*
 * Static helpers for permission checks, permission notice dialogs and keys from a fixed set. The
 * has methods ask the permissions library about fixed permission groups using the application
 * context, so they need no Activity. The dialog methods build NotifyDialog instances through
 * DialogFactory: an optional one that can open the app's system settings, a plain notice, and a
 * blocking one that closes the activity. The key helpers test membership in a six-key list and
 * post a NonPersonalEvent whose type is the key's index in that order.
 */
package com.miladex.permission;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.miladex.base.VieApplication;
import com.miladex.eventbus.EventBus;
import com.miladex.event.NonPersonalEvent;
import com.miladex.ui.notify.NotifyDialog;
import com.miladex.util.DialogFactory;

import java.util.ArrayList;
import java.util.List;

import net.cybrook.trackviex.R;

public class PermissionUtils {
    private static final String[] READ_STORAGE_PERMISSIONS = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] ALL_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Each group must be fully granted for its has method to return true.
     */
    private static final String[] CAMERA_AUDIO_STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] LOCATION_STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] CAMERA_AUDIO_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Double-brace initialisation creates an anonymous ArrayList subclass holding the six keys;
     * its order matches the type numbers 0 to 5 in postNonPersonalEvent.
     */
    private static final List<String> NON_PERSONAL_KEYS = new ArrayList<String>() {{
        add("np_d");
        add("np_md");
        add("np_sd");
        add("np_c");
        add("np_lh");
        add("np_l");
    }};

    public static boolean hasLocationPermission() {
        // A single-element array checks fine location alone, without the storage permissions.
        return permissions.dispatcher.PermissionUtils.hasSelfPermissions(VieApplication.getContext(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
    }

    public static boolean hasCameraAudioStorage() {
        return permissions.dispatcher.PermissionUtils.hasSelfPermissions(VieApplication.getContext(),
                CAMERA_AUDIO_STORAGE_PERMISSIONS);
    }

    public static boolean hasLocationStorage() {
        return permissions.dispatcher.PermissionUtils.hasSelfPermissions(VieApplication.getContext(),
                LOCATION_STORAGE_PERMISSIONS);
    }

    public static boolean hasRecordAudio() {
        return permissions.dispatcher.PermissionUtils.hasSelfPermissions(VieApplication.getContext(),
                new String[]{Manifest.permission.RECORD_AUDIO});
    }

    public static boolean hasCameraAudio() {
        return permissions.dispatcher.PermissionUtils.hasSelfPermissions(VieApplication.getContext(),
                CAMERA_AUDIO_PERMISSIONS);
    }

    public static void showPermissionRequestDialog(final Activity activity) {
        showSettingsDialog(activity,  R.string.permission_request_title, R.string.permission_request_message);
    }

    /**
     * The title and message are string resource ids. Cancel has no listener and only closes the
     * dialog; the positive button opens the system details screen for this app, where the user can
     * grant permissions by hand.
     */
    public static void showSettingsDialog(final Activity activity, int titleId, int messageId) {
        NotifyDialog d = DialogFactory.createNotifyDialog(activity);
        d.setTitle(titleId);
        d.setMessage(messageId);
        d.setCancelable(true);
        d.setNegativeButton(R.string.cancel, null);
        d.setPositiveButton(R.string.permission_request_go_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent();
                i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Builds a package URI from this app's package name, which selects the app whose
                // details screen opens.
                i.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(i);
            }
        });
        d.show();
    }

    public static void showNoPermissionDialog(final Activity activity) {
        showInfoDialog(activity, R.string.permission_no_title, R.string.permission_remote_no_message);
    }

    /**
     * Shows a dismissable notice whose only button just closes it.
     */
    public static void showInfoDialog(final Activity activity, int titleId, int messageId) {
        NotifyDialog d = DialogFactory.createNotifyDialog(activity);
        d.setTitle(titleId);
        d.setMessage(messageId);
        d.setCancelable(true);
        d.setPositiveButton(R.string.ok, null);
        d.show();
    }

    /**
     * Not cancelable, so the only way out is OK, which finishes the activity. The dialog is
     * returned without show being called, so the caller must show it.
     */
    public static NotifyDialog showNoPermissionBlockingDialog(final Activity activity) {
        NotifyDialog d = DialogFactory.createNotifyDialog(activity);
        d.setTitle(R.string.permission_no_title);
        d.setMessage(R.string.permission_no_message);
        d.setCancelable(false);
        d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        return d;
    }

    /**
     * A key outside the six returns false; a null key also returns false.
     */
    public static boolean isNonPersonalKey(String key){
        return NON_PERSONAL_KEYS.contains(key);
    }

    public static void postNonPersonalEvent(String key){
        int notifyType;
        // A switch on a null String throws NullPointerException, so callers must pass a non-null
        // key.
        switch(key){
            case "np_d":
                notifyType = 0;
                break;
            case "np_md":
                notifyType = 1;
                break;
            case "np_sd":
                notifyType = 2;
                break;
            case "np_c":
                notifyType = 3;
                break;
            case "np_lh":
                notifyType = 4;
                break;
            case "np_l":
                notifyType = 5;
                break;
            default:
                // Unknown keys still post an event, with type -1. For example, np_c posts type 3
                // and any other text posts -1.
                notifyType = -1;
        }
        EventBus.post(new NonPersonalEvent(notifyType));
    }

}
