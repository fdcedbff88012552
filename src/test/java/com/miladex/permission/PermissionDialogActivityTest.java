/*
 * Follows the permission flow from launch to finish. MainActivity shows a full-height explaining
 * dialog, and its continue button starts PermissionDialogActivity. That activity's own continue
 * button hides its main view and requests five permissions with code 7, and the activity finishes
 * on the result whether the permissions were granted or denied. clickContinue holds the checks
 * both request paths share. A separate test checks which keys PermissionUtils treats as
 * non-personal and which event type each key posts on the EventBus.
 */
package com.miladex.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.miladex.event.NonPersonalEvent;
import com.miladex.eventbus.EventBus;
import com.miladex.main.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import net.cybrook.trackviex.R;

@RunWith(RobolectricTestRunner.class)
public class PermissionDialogActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherExplainsThenRequestsAndGrantedFinishes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PermissionRequireDialog dialog = (PermissionRequireDialog)
                main.getSupportFragmentManager().findFragmentByTag("permission_require");
        assertTrue(dialog.getDialog().isShowing());
        // A MATCH_PARENT height means the dialog fills the screen vertically.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getDialog().getWindow().getAttributes().height);
        // The text is the permission_require string with the app name filled in.
        assertEquals(app.getString(R.string.permission_require, app.getString(R.string.app_name)),
                dialog._permissionRequire.getText().toString());

        dialog._continueBtn.performClick();
        // The idle runs the work the click posts, which includes starting the next activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionDialogActivity.class.getName(), next.getComponent().getClassName());

        // The activity is built from the very intent MainActivity started, so it sees the same
        // extras; its text is expected to be the remote variant of the message.
        PermissionDialogActivity activity = Robolectric.buildActivity(PermissionDialogActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.permission_remote_require, app.getString(R.string.app_name)),
                activity._permissionRequire.getText().toString());
        ShadowActivity.PermissionsRequest request = clickContinue(activity);
        // Granting in the shadow first makes later permission checks agree with the result array,
        // where 0 is PERMISSION_GRANTED for each of the five.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(7, request.requestedPermissions, new int[]{0, 0, 0, 0, 0});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rationaleRequestsAgainAtOnceAndDeniedFinishes() {
        // Even with a rationale wanted for CAMERA, the continue click is expected to request at
        // once.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PermissionDialogActivity activity = Robolectric.buildActivity(PermissionDialogActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = clickContinue(activity);
        // -1 is PERMISSION_DENIED for each of the five, and the activity finishes anyway.
        activity.onRequestPermissionsResult(7, request.requestedPermissions, new int[]{-1, -1, -1, -1, -1});
        assertTrue(activity.isFinishing());
    }

    private ShadowActivity.PermissionsRequest clickContinue(PermissionDialogActivity activity) {
        activity.findViewById(R.id.continue_btn).performClick();
        // The next frame lets ButterKnife's debounced buttons take clicks again.
        shadowOf(Looper.getMainLooper()).idle();
        // The main view is hidden once the request has been made.
        assertEquals(View.GONE, activity._main.getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Code 7 is the one both tests pass back to onRequestPermissionsResult.
        assertEquals(7, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse(activity.isFinishing());
        return request;
    }

    @Test
    public void nonPersonalKeysPostTheirTypes() {
        final List<Integer> types = new ArrayList<>();
        // The subscriber only collects event types; they arrive once the main looper runs, so the
        // list stays empty until the idle below.
        EventBus.register(new EventBus.EventSubscriber() {
            public void onEventMainThread(NonPersonalEvent event) {
                types.add(event.type);
            }
        });
        for (String key : new String[]{"np_d", "np_md", "np_sd", "np_c", "np_lh", "np_l", "np_x"}) {
            // The six np_ keys are recognised, and np_x is the control that is not.
            assertEquals(!key.equals("np_x"), PermissionUtils.isNonPersonalKey(key));
            PermissionUtils.postNonPersonalEvent(key);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The types follow key order from 0 to 5, and the unrecognised key still posts -1.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, -1), types);
    }
}
