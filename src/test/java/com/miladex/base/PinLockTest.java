/*
 * Drives MainActivity under Robolectric with the PIN feature switched on through BillingManager
 * and checks the PIN cover. At launch it expects the pin dialog and an overlay over rootView, and
 * the right PIN removes both. Repeated wrong PINs post and relay message types, and enough of them
 * lock the app and bring up the lock dialog; back leaves either dialog up. setUp stores PIN 1234,
 * grants permissions and registers a subscriber that records posted types; tearDown undoes the
 * registration and the feature so tests don't carry state into each other.
 */
package com.miladex.base;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.miladex.billing.BillingManager;
import com.miladex.eventbus.EventBus;
import com.miladex.main.MainActivity;
import com.miladex.message.MessageTypeMapper;
import com.miladex.ui.CustomPwdView;

import net.cybrook.trackviex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.server.MessageRelay;

import static android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinLockTest {
    /**
     * Event types seen by the subscriber, in posting order; tests compare the whole list, for
     * example with [16, 17].
     */
    final List<Integer> posted = new ArrayList<>();
    /**
     * Records each MessageTypeMapper event delivered while registered, between setUp and tearDown.
     */
    final Object subscriber = new Object() {
        public void onEventMainThread(MessageTypeMapper event) {
            posted.add(event.type);
        }
    };

    @Before
    public void setUp() {
        VFragmentActivity.startedActivities = 0;
        AccountPrefs.putPref(AccountPrefs.KEY_PIN_CODE, "1234");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EventBus.register(subscriber);
    }

    @After
    public void tearDown() {
        EventBus.unregister(subscriber);
        BillingManager.getInstance().setFeatureForTest(null);
        VFragmentActivity.startedActivities = 0;
    }

    /**
     * Runs the activity through setup() and then idles the main looper, so work posted during
     * launch has run before the test asserts.
     */
    MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Sends one key-down per character. KEYCODE_0 + c - '0' maps '0' to '9' onto KEYCODE_0 to
     * KEYCODE_9, so '4' gives KEYCODE_4; only digits are valid input, and pinDialog must not be
     * null.
     */
    static void type(VFragmentActivity activity, String digits) {
        CustomPwdView pwd = (CustomPwdView) activity.pinDialog.findViewById(R.id.password);
        for (char c : digits.toCharArray()) {
            pwd.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + c - '0'));
        }
    }

    /** The type and the sending device of the last message the relay got. */
    static String sent() {
        // Throws if the relay holds no messages, so call it only after something was sent.
        List<MessageRelay.Message> sent = MessageRelay.messages();
        return sent.get(sent.size() - 1).type + " " + sent.get(sent.size() - 1).device;
    }

    @Test
    public void rightPinRemovesTheCover() {
        BillingManager.getInstance().setFeatureForTest("c_pinp");
        VFragmentActivity activity = start();
        assertTrue(activity.pinDialog.isShowing());
        assertSame(activity.rootView, activity.overlayView.getParent());
        // Masking with SOFT_INPUT_MASK_ADJUST keeps only the adjust bits, so other softInputMode
        // flags don't affect the check; the dialog pans while it is up, and the activity window
        // resizes after unlock.
        assertEquals(SOFT_INPUT_ADJUST_PAN, activity.pinDialog.getWindow().getAttributes().softInputMode & SOFT_INPUT_MASK_ADJUST);

        type(activity, "1234");

        assertFalse(activity.pinDialog.isShowing());
        assertNull(activity.overlayView.getParent());
        assertEquals(SOFT_INPUT_ADJUST_RESIZE, activity.getWindow().getAttributes().softInputMode & SOFT_INPUT_MASK_ADJUST);
    }

    @Test
    public void fifthWrongPinPosts16AndFifteenthLocks() {
        BillingManager.getInstance().setFeatureForTest("c_pinp");
        VFragmentActivity activity = start();
        CustomPwdView pwd = (CustomPwdView) activity.pinDialog.findViewById(R.id.password);
        TextView hint = (TextView) activity.pinDialog.findViewById(R.id.err_hint);

        type(activity, "1111");
        assertEquals("", pwd.getText());
        assertEquals(activity.getString(R.string.invalid_pin_code), hint.getText().toString());
        // Attempts 2 to 5. After the fifth wrong PIN, one type 16 event has been posted and
        // relayed with this device's unique id, and the app is still unlocked.
        for (int i = 2; i <= 5; i++) {
            type(activity, "1111");
        }
        assertEquals(Arrays.asList(16), posted);
        assertEquals("16 " + FeatureFlags.getUniqueId(), sent());
        assertFalse(AccountPrefs.isAppLocked());

        // Attempts 6 to 15 add only a type 17 event. They also lock the app and swap the pin
        // dialog for the lock dialog, while the cover stays on.
        for (int i = 6; i <= 15; i++) {
            type(activity, "1111");
        }
        assertEquals(Arrays.asList(16, 17), posted);
        assertEquals("17 " + FeatureFlags.getUniqueId(), sent());
        assertTrue(AccountPrefs.isAppLocked());
        assertFalse(activity.pinDialog.isShowing());
        assertTrue(activity.lockDialog.isShowing());
        assertSame(activity.rootView, activity.overlayView.getParent());
    }

    @Test
    public void backLeavesThePinDialogAndCover() {
        BillingManager.getInstance().setFeatureForTest("c_pinp");
        VFragmentActivity activity = start();
        backKeeps(activity, activity.pinDialog);
    }

    @Test
    public void lockedAppShowsTheLockAtLaunchAndBackKeepsIt() {
        BillingManager.getInstance().setFeatureForTest("c_pinp");
        AccountPrefs.setAppLocked(true);
        VFragmentActivity activity = start();
        // A locked app opens straight to the lock dialog, and no pin dialog is made.
        assertNull(activity.pinDialog);
        backKeeps(activity, activity.lockDialog);
    }

    /** Back leaves the dialog and the cover on. */
    static void backKeeps(VFragmentActivity activity, Dialog dialog) {
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertSame(activity.rootView, activity.overlayView.getParent());
    }

    @Test
    public void withoutTheFeatureNoPrompt() {
        // No feature is set here, so neither a dialog nor the overlay is created.
        VFragmentActivity activity = start();
        assertNull(activity.pinDialog);
        assertNull(activity.overlayView);
    }
}
