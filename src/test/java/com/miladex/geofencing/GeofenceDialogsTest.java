/*
 * Checks the texts of the geofencing dialogs: one unsupported-device message for each device type
 * from 0 to 6, built from Device(type, name, id), and the list layout of the wrong-location-mode
 * dialog. Texts are read with PlaceScreensTest.texts.
 */
package com.miladex.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;

import com.miladex.main.devices.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GeofenceDialogsTest {

    static final String PC = "Places are not supported on a computer.\nAdd places on an Android phone.",
            IOS = "Places are not supported on iPhone and iPad yet.\nAdd places on an Android phone.",
            PLAY = ".\nAdd places on a phone with Google Play services.";

    @Test
    public void eachDeviceTypeGetsItsMessage() {
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Indexed by device type; null marks type 6, for which no dialog appears. Type 1's name
        // "Pixel <7>" appears in the message exactly as given.
        String[] expected = {PC, "Places are not supported on Pixel <7>" + PLAY,
                IOS, "Places are not supported on this device" + PLAY,
                PC, IOS, null};
        for (int type = 0; type < expected.length; type++) {
            // A dialog counts as shown only if the latest dialog changed; the first "|"-separated
            // text is the message.
            Dialog before = ShadowDialog.getLatestDialog();
            GeofenceDialogs.showUnsupportedDevice(activity, new Device(type, type == 1 ? "Pixel <7>" : null, "d"));
            Dialog shown = ShadowDialog.getLatestDialog();
            assertEquals("type " + type, expected[type],
                    shown == before ? null : PlaceScreensTest.texts(shown.getWindow().getDecorView()).split("\\|")[0]);
        }
    }

    @Test
    public void wrongLocationModeListsTheModesOnLinesOfTheirOwn() {
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GeofenceDialogs.showWrongLocationModeDialog(activity);
        // Each mode starts on a new line and is indented with non-breaking spaces around a dash.
        assertTrue(PlaceScreensTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("modes:\n\u00a0\u00a0-\u00a0\u00a0High accuracy\n"));
    }
}
