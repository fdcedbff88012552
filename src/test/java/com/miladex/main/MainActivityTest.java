/*
 * Checks how MainActivity starts under Robolectric. With the five permissions already granted, its
 * pager holds three fragments in a fixed order and no permission dialog is added. With none
 * granted, it first shows a dialog and starts PermissionDialogActivity only after that dialog is
 * dismissed. Each test builds the activity with setup() and then drains the main looper, so work
 * posted during creation has run before any assertion looks at it.
 */
package com.miladex.main;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;

import com.miladex.geofencing.PlaceListFragment;
import com.miladex.permission.PermissionDialogActivity;
import com.miladex.storage.LocationHistoryFragment;
import com.miladex.storage.RecordingFolderFragment;

import net.cybrook.trackviex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsWithItsThreePages() {
        // Granting all five before launch is what lets the activity skip the permission dialog;
        // the second test grants none and so takes the other branch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fragment transactions and other work posted during creation run only when the looper is
        // drained, so the lookups below see the committed state.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(activity.getFragment(0) instanceof RecordingFolderFragment);
        assertTrue(activity.getFragment(1) instanceof LocationHistoryFragment);
        assertTrue(activity.getFragment(2) instanceof PlaceListFragment);
        // A null lookup by the permission tag shows that no dialog was added once all five
        // permissions are held.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_PERMISSION));
    }

    @Test
    public void missingPermissionsAskFirstThenRequest() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.TAG_PERMISSION);
        assertTrue(dialog.getDialog().isShowing());

        // The request activity is expected only after the dialog goes away, and the idle that
        // follows runs the work the dismissal posts.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // The shadow records every intent the activity starts without launching it, so the
        // permission activity is checked only by its component name.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionDialogActivity.class.getName(), started.getComponent().getClassName());
    }
}
