/*
 * Checks PowerStateManager's battery reading and its power dialogs under Robolectric. Battery
 * state comes either from a sticky ACTION_BATTERY_CHANGED broadcast, which also reaches
 * LocationHistory, or from an Intent assigned straight to PowerStateManager.batteryIntent; the
 * tests read back the percent, bucket and charging flag. The dialog test registers a settings
 * activity for the battery-optimization intent, finds dialog views by their text, clicks the
 * continue button, and checks the started intent and the Flurry event.
 */
package com.miladex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.miladex.map.locationhistory.LocationHistory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PowerStateManagerTest {

    /**
     * Builds an ACTION_BATTERY_CHANGED intent with the status, level and scale extras that
     * BatteryManager defines.
     */
    private static Intent battery(int status, int level, int scale) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale);
    }

    @Test
    public void batteryBroadcastReachesLocationHistory() {
        // VieApplication registered the receivers at launch
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 181, 200));
        // Idling runs the main-thread delivery to the receivers before the values are read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // 181 of 200 is 90.5%, read back as 90; at that level, while discharging, the bucket is 3.
        assertEquals(90, LocationHistory.getInstance().getBatteryPercent());
        assertEquals(3, PowerStateManager.getBatteryLevelBucket(RuntimeEnvironment.getApplication()));
        assertFalse(PowerStateManager.isCharging(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void bucketsFollowPercentAndCharging() {
        // Setting the intent directly skips the broadcast. At 45%, the charging status alone moves
        // the bucket from 1 to 5.
        PowerStateManager.batteryIntent = battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 45, 100);
        assertEquals(1, PowerStateManager.getBatteryLevelBucket(RuntimeEnvironment.getApplication()));
        PowerStateManager.batteryIntent = battery(BatteryManager.BATTERY_STATUS_CHARGING, 45, 100);
        assertEquals(5, PowerStateManager.getBatteryLevelBucket(RuntimeEnvironment.getApplication()));
        assertTrue(PowerStateManager.isCharging(RuntimeEnvironment.getApplication()));
    }

    /** The views of the latest dialog that show the text. */
    private static ArrayList<View> latestDialogViews(String text) {
        // Idles first so a dialog shown by posted work exists. FIND_VIEWS_WITH_TEXT matches views
        // whose text contains the query, ignoring case. Throws if no dialog has been shown.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> views = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

    @Test
    public void whitelistAndOptimizationDialogsShowTheirSteps() {
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "BatterySettings";
        // Makes the battery-optimization settings intent resolve to an activity in Robolectric's
        // package manager.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), settings);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        PowerStateManager.promptBatteryWhitelist(activity);
        assertEquals(1, latestDialogViews("2. Choose All apps").size());
        List<View> continueViews = latestDialogViews("Continue"); // step 1's text, then the button
        continueViews.get(continueViews.size() - 1).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                Shadows.shadowOf(activity).getNextStartedActivity().getAction());
        List<FlurryAgent.Event> events = FlurryAgent.getEvents();
        assertEquals("WHITELIST_BTN", events.get(events.size() - 1).name);
        assertEquals("true", events.get(events.size() - 1).params.get("p"));

        PowerStateManager.showOptimizationSteps(activity);
        assertEquals(1, latestDialogViews("1. Turn off battery optimization").size());
    }
}
