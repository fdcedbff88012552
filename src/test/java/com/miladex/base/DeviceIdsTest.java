/*
 * Checks how FeatureFlags gives out device ids and judges the build: ids stay the same across
 * calls, the unique app id has its slashes replaced, and the build check reads the installed
 * version and launch count from AccountPrefs.
 */
package com.miladex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdsTest {

    /**
     * Counts the LOGIN_LOG events FlurryAgent has recorded, so a test can compare counts before
     * and after and measure only what its own calls add.
     */
    private static int loginLogs() {
        int count = 0;
        for (FlurryAgent.Event event : FlurryAgent.getEvents()) {
            if ("LOGIN_LOG".equals(event.name)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void idsAreMadeOnceAndKept() {
        int before = loginLogs();
        String installId = FeatureFlags.getInstallId();
        String uniqueId = FeatureFlags.getUniqueId();

        assertEquals(installId, FeatureFlags.getInstallId());
        assertEquals(uniqueId, FeatureFlags.getUniqueId());
        // Two calls to each getter add exactly one LOGIN_LOG event.
        assertEquals(before + 1, loginLogs());
    }

    @Test
    public void uniqueAppIdHasNoSlash() {
        AccountPrefs.putString("uniqueid", "a/b");
        assertEquals("net.cybrook.trackviex-a_b", FeatureFlags.getUniqueAppId());
    }

    @Test
    public void firstLaunchOfThisVersionIsNotValid() {
        assertTrue(FeatureFlags.isValidBuild());
        // With 3513 stored as the installed version and no launch counted, the build is not valid;
        // storing a launch count of 1 makes it valid again.
        AccountPrefs.getLocalPrefs().edit().putInt(AccountPrefs.KEY_INSTALLED_VERSION, 3513).apply();
        assertFalse(FeatureFlags.isValidBuild());
        AccountPrefs.getLocalPrefs().edit().putInt(AccountPrefs.KEY_LAUNCH_COUNT, 1).apply();
        assertTrue(FeatureFlags.isValidBuild());
    }
}
