/*
 * Feeds version JSON such as {"v":3600} into the UpdateChecker singleton and checks the dialog it
 * shows and whether an update is required; 3600 displays as 3.6.0 and 3505 as 3.5.5. shown()
 * builds the dialog again on each call and leaves its matching views in views, which the tests
 * then click.
 */
package com.miladex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private final UpdateChecker checker = UpdateChecker.getInstance();
    private final ArrayList<View> views = new ArrayList<>();

    /** How many views of the update dialog show the text. */
    private int shown(Activity activity, String text) {
        // Clearing ShadowDialog first means that when showUpdateDialog shows nothing, a dialog
        // from an earlier call is not counted and 0 is returned.
        ShadowDialog.reset();
        UpdateChecker.getInstance().showUpdateDialog(activity);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        if (ShadowDialog.getLatestDialog() == null) {
            return 0;
        }
        views.clear();
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.size();
    }

    @Test
    public void newerMajorVersionPromptsOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(checker.parseVersionInfo("{\"v\":3600}"));

        assertEquals(1, shown(activity, "Current version: 3.5.13\nNew version: 3.6.0"));
        assertEquals(1, shown(activity, "Update"));
        assertEquals(1, shown(activity, "Not now"));
        // views still holds the "Not now" match from the previous call. Declining leaves no update
        // required and no further dialog.
        views.get(0).performClick();

        assertFalse(checker.isUpdateRequired());
        assertEquals(0, shown(activity, "Update"));
    }

    @Test
    public void updateDecision() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        checker.parseVersionInfo("{\"v\":3700,\"required\":true}");
        // With required set, the dialog has no "Not now" choice, and clicking Update keeps the
        // update required.
        assertEquals(0, shown(activity, "Not now"));
        assertEquals(1, shown(activity, "Update"));
        views.get(0).performClick();
        assertTrue(checker.isUpdateRequired());

        checker.parseVersionInfo("{\"v\":3520}");
        assertFalse(checker.isUpdateRequired());
        // 3520 without the flag and 3500 with it both come out not required.
        checker.parseVersionInfo("{\"v\":3500,\"required\":true}");
        assertFalse(checker.isUpdateRequired());
        checker.parseVersionInfo("{\"v\":3505}");
        assertEquals("3.5.5", checker.getVersionName());
    }

    @Test
    public void inhouseTextsFallBackPerField() {
        checker.parseInhouseAds("{\"title\":\"Free week\",\"text\":\"\"}");
        assertEquals("Free week", checker.getInhouseAdsTitle());
        // Only the empty text falls back to the default; the non-empty title is kept.
        assertEquals("Download the latest version for all features.", checker.getInhouseAdsText());
    }
}
