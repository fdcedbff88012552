/*
 * Robolectric tests of Analytics, checked through the events FlurryAgent and FirebaseAnalytics
 * list with getEvents, with a LoginReportServer started by the report tests. Each test puts an
 * account into AccountPrefs, calls one Analytics method and inspects the newest recorded event.
 * The report tests idle the main looper in a loop because the answer arrives later. The expected
 * user values come from CipherUtils.encode with Analytics.encodeKey, so the tests follow whatever
 * key Analytics holds.
 */
package com.miladex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miladex.base.AccountPrefs;
import com.miladex.util.CipherUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stub.server.LoginReportServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private static FlurryAgent.Event lastFlurryEvent() {
        List<FlurryAgent.Event> events = FlurryAgent.getEvents();
        // This is null when nothing has been recorded yet.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    private static FirebaseAnalytics firebase() {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void eventsReachFlurryAndFirebase() {
        AccountPrefs.setString("username", "ann@example.com");
        AccountPrefs.setString("nickname", "Ann");
        Analytics.trackLogin();

        FlurryAgent.Event login = lastFlurryEvent();
        assertEquals("LOGIN", login.name);
        assertTrue(login.timed);
        // encode gives the same result for the same text, so the test can recompute the value
        // Analytics sent.
        String user = CipherUtils.encode("ann@example.com", Analytics.encodeKey);
        // The parameter name is "user" followed by the first two characters of the encoded value,
        // so a value starting "Qx" is stored under "userQx".
        assertEquals(user, login.params.get("user" + user.charAt(0) + user.charAt(1)));
        assertEquals("Ann", login.params.get("nick"));
        List<FirebaseAnalytics.Event> firebaseEvents = firebase().getEvents();
        assertEquals("LOGIN", firebaseEvents.get(firebaseEvents.size() - 1).name);

        Analytics.logFirebaseEvent("Open", "home page");
        firebaseEvents = firebase().getEvents();
        FirebaseAnalytics.Event open = firebaseEvents.get(firebaseEvents.size() - 1);
        // The two parts are joined with '_' and spaces become '_', so "Open" and "home page" give
        // Open_home_page, with no parameters.
        assertEquals("Open_home_page", open.name);
        assertNull(open.params);
    }

    @Test
    public void appOpenNeedsAUser() throws Exception {
        // Clears the private static cache by reflection, so a user cached by an earlier test does
        // not count here.
        Field cache = Analytics.class.getDeclaredField("userParams");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        int before = FlurryAgent.getEvents().size();
        Analytics.trackAppOpen();
        // With no user, trackAppOpen records nothing.
        assertEquals(before, FlurryAgent.getEvents().size());

        AccountPrefs.setString("username", "bob@example.com");
        Analytics.trackAppOpen();
        assertEquals("APP_OPEN", lastFlurryEvent().name);
    }

    /** Idles the main looper until Analytics has logged the answer to the login report. */
    private static FlurryAgent.Event awaitReportAnswer(int before) throws InterruptedException {
        // The wait gives up after 10 seconds and returns null, which makes the caller's assertion
        // fail.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            List<FlurryAgent.Event> events = FlurryAgent.getEvents();
            // Starting at before skips events from earlier tests; contains matches both
            // REPORT_LOGIN_SUCCESS and ERR_REPORT_LOGIN.
            for (FlurryAgent.Event event : events.subList(before, events.size())) {
                if (event.name.contains("REPORT_LOGIN")) {
                    return event;
                }
            }
            // The pause lets the request run on its own thread before the looper is idled again.
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void loginReportIsSentAndStoredOnce() throws Exception {
        LoginReportServer server = LoginReportServer.start();
        try {
            AccountPrefs.setString("username", "ann@example.com");
            AccountPrefs.setString("account_info", "google");
            int before = FlurryAgent.getEvents().size();
            Analytics.reportLoginInfo();

            assertEquals("REPORT_LOGIN_SUCCESS", awaitReportAnswer(before).name);
            Map<String, String> report = server.getReports().get(0);
            assertEquals(CipherUtils.encode("ann@example.com", Analytics.encodeKey), report.get("ee"));
            assertEquals("3513", report.get("cv"));
            assertEquals("google", report.get("a"));
            // A success records the report, so shouldReportLogin turns false.
            assertFalse(AccountPrefs.shouldReportLogin());
        } finally {
            // Stopped in finally, so a failed assertion still shuts the server down.
            server.stop();
        }
    }

    @Test
    public void rejectedLoginReportKeepsTheTimeUnset() throws Exception {
        LoginReportServer server = LoginReportServer.start();
        try {
            // no account info: the server answers err 1
            AccountPrefs.setString("username", "ann@example.com");
            int before = FlurryAgent.getEvents().size();
            Analytics.reportLoginInfo();

            FlurryAgent.Event answer = awaitReportAnswer(before);
            assertEquals("ERR_REPORT_LOGIN", answer.name);
            assertEquals("err1", answer.params.get("p"));
            // A rejected report stores nothing on the server, and shouldReportLogin stays true so
            // the report is tried again.
            assertTrue(server.getReports().isEmpty());
            assertTrue(AccountPrefs.shouldReportLogin());
        } finally {
            server.stop();
        }
    }
}
