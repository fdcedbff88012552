package com.miladex.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miladex.base.AccountPrefs;
import com.miladex.base.AppContext;
import com.miladex.base.FeatureFlags;
import com.miladex.base.ResourceUtils;
import com.miladex.billing.BillingManager;
import com.miladex.network.Network;
import com.miladex.util.CipherUtils;
import com.miladex.util.JsonUtil;
import com.miladex.util.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.cybrook.trackviex.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry point for event tracking. Every map-based event goes through logEvent to
 * FlurryTracker, which also forwards it to Firebase once setAnalytics has been called.
 */
public class Analytics {

    /**
     * Stays null until setAnalytics is called. The Firebase methods below check for null and do
     * nothing until then.
     */
    static FirebaseAnalytics analytics;
    public static final String encodeKey = ResourceUtils.getString(R.string.hiding_util_encode);
    /**
     * Cached across calls. updateUserParams fills it, and LOGIN and APP_OPEN both reuse it.
     */
    private static Map<String, String> userParams = new HashMap<>();
    private static Map<String, String> pendingParams = new HashMap<>();

    public static void setAnalytics(FirebaseAnalytics firebaseAnalytics) {
        analytics = firebaseAnalytics;
    }

    // ------------------  session -------------------
    public static void startSession(Context context) {
        Logger.info("onStartSession %s", context.toString());
        FlurryTracker.startFlurrySession(context);
    }

    public static void endSession(Context context) {
        Logger.info("onEndSession %s", context.toString());
        FlurryTracker.endFlurrySession(context);
    }

    public static void trackPageView() {
        FlurryTracker.trackPageView();
    }

    // ------------------  events -------------------
    public static void updateUserParams() {
        String username = AccountPrefs.getUsername();
        String nick = AccountPrefs.getNickname();
        String encodedUsername = CipherUtils.encode(username, encodeKey);
        if (encodedUsername != null && encodedUsername.length() >= 2) {
            userParams.put("user" + encodedUsername.charAt(0) + encodedUsername.charAt(1), encodedUsername);
            userParams.put("nick", nick);
        }
    }

    /**
     * Refreshes first so LOGIN carries the current account. If encoding gives fewer than two
     * characters, the cached map is sent as is, possibly empty.
     */
    public static void trackLogin() {
        updateUserParams();
        trackEventMap("LOGIN", userParams);
    }

    /**
     * Refills only when the cache is empty. APP_OPEN is not sent at all if the map is still empty
     * afterwards.
     */
    public static void trackAppOpen() {
        if (userParams.size() == 0) {
            updateUserParams();
        }
        if (userParams.size() != 0) {
            trackEventMap("APP_OPEN", userParams);
        }
    }

    public static void trackDisconnect(String s) {
        trackParamEvent("ERR_DISCONNECT", s);
    }

    public static void trackEvent(String event) {
        trackDeviceEvent(event, "false");
    }

    /**
     * Device count and plan are read at call time, not cached.
     */
    public static void trackDeviceEvent(String event, String isSelf) {
        Map<String, String> params = new HashMap<>();
        params.put("isSelf", isSelf);
        params.put("device", Integer.toString(AppContext.getInstance().getDevices().size()));
        params.put("plan", Integer.toString(BillingManager.getInstance().getPlan()));
        trackEventMap(event, params);
    }

    public static void trackCodeEvent(String event, int code) {
        Map<String, String> params = new HashMap<>();
        params.put("code", Integer.toString(code));
        params.put("plan", Integer.toString(BillingManager.getInstance().getPlan()));
        trackEventMap(event, params);
    }

    public static void trackEnabledEvent(String event, boolean enabled) {
        Map<String, String> params = new HashMap<>();
        params.put("enabled", JsonUtil.fromBoolean(enabled));
        trackEventMap(event, params);
    }

    public static void trackEnabledLocalEvent(String event, boolean enabled, boolean localEnabled) {
        Map<String, String> params = new HashMap<>();
        params.put("enabled", JsonUtil.fromBoolean(enabled));
        params.put("local", JsonUtil.fromBoolean(localEnabled));
        trackEventMap(event, params);
    }

    public static void trackFlagEvent(String event, boolean flag) {
        Map<String, String> params = new HashMap<>();
        params.put("p", JsonUtil.fromBoolean(flag));
        trackEventMap(event, params);
    }

    public static void trackFlagCodeEvent(String event, boolean flag, int code) {
        Map<String, String> params = new HashMap<>();
        params.put("p1", JsonUtil.fromBoolean(flag));
        params.put("p2", Integer.toString(code));
        trackEventMap(event, params);
    }


    /**
     * A null map makes FlurryTracker use the overload without parameters.
     */
    public static void trackEventNoParams(String event) {
        trackEventMap(event, null);
    }

    /**
     * Error ids go out on the same timed event path as ordinary events, and are also written to
     * the log.
     */
    public static void logError(String errorId) {
        trackEventMap(errorId, null);
        Logger.error("ErrorEvent: %s", errorId);
    }

    public static void logErrorParam(String errorId, String param) {
        trackParamEvent(errorId, param);
        Logger.error("ErrorEvent: %s p: %s", errorId, param);
    }

    public static void trackErrorCode(String errorId, int code) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("code", Integer.toString(code));
        trackEventMap(errorId, params);
    }

    /**
     * "days" is read from AccountPrefs on each call.
     */
    public static void trackPlanEvent(String event, String param) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("p", param);
        int days = AccountPrefs.getDays();
        params.put("days", Integer.toString(days));
        trackEventMap(event, params);
    }

    public static void trackUserEvent(String event, String param) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("p", param);
        String u = CipherUtils.encode(AccountPrefs.getUsername(), encodeKey);
        params.put("u", u);
        trackEventMap(event, params);
    }

    public static void trackTwoParamEvent(String event, String param, String param2) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("p", param);
        params.put("p2", param2);
        int days = AccountPrefs.getDays();
        params.put("days", Integer.toString(days));
        trackEventMap(event, params);
    }

    public static void trackParamEvent(String event, String param) {
        Map<String, String> params = new HashMap<>();
        params.put("p", param);
        trackEventMap(event, params);
    }

    public static void trackTwoParams(String event, String param, String param2) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("p", param);
        params.put("p2", param2);
        trackEventMap(event, params);
    }

    /**
     * Nothing is logged until analytics is set.
     */
    public static void logFirebaseEventMap(String event, Map<String, String> params) {
        if (analytics != null) {
            analytics.logEvent(event, JsonUtil.fromMap(params));
        }
    }

    /**
     * The parameter becomes part of the event name, and spaces anywhere are replaced. For example,
     * "Open" with "home page" gives "Open_home_page". No parameters are attached.
     */
    public static void logFirebaseEvent(String event, String param1) {
        if (analytics != null) {
            event += "_" + param1;
            event = event.replace(" ", "_");
            Logger.debug("FirebaseEvent: %s", event);

            analytics.logEvent(event, null);
        }
    }

    /**
     * Every map-based event is logged as timed.
     */
    public static void trackEventMap(String event, Map<String, String> params) {
        logEvent(event, params, true);
    }

    public static void logEvent(String event,
                                Map<String,
                                String> params, boolean timed) {
        Logger.info("event: " + event + " " + params);
        FlurryTracker.logEvent(event, params, timed);
    }

    public static void endTimedEvent(String event) {
        FlurryTracker.endTimedEvent(event);
    }

    /**
     * Posting to the main looper lets this be called from any thread. The event is sent about 1000
     * ms later with no parameters.
     */
    public static void trackDelayed(final String event) {
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(new Runnable() {
        @Override
        public void run() {
            trackEventNoParams(event);
        }
    }, 1000);
}

    /**
     * Shared by all login reports. super runs first so Network's handling tagged "REPORT_LOGIN"
     * still happens before the error event.
     */
    static Network.ReportErrorListener reportErrorListener =
            new Network.ReportErrorListener("REPORT_LOGIN") {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    logError("ERR_REPORT_LOGIN");
                }
            };

    /**
     * Runs only when shouldReportLogin allows it. The report time is stored only when the server
     * answers err "0", so failures leave it unchanged.
     */
    public static void reportLoginInfo() {
        if (AccountPrefs.shouldReportLogin()) {
            Logger.info("try tryReportLoginInfo");
            StringRequest request = new StringRequest(
                    Request.Method.POST, "https://analytics.example/log/login.php",
                    new Response.Listener<String>(){
                        @Override
                        public void onResponse(String response) {
                            Logger.info("tryReportLoginInfo onResponse %s", response);
                            try {
                                JSONObject object = new JSONObject(response);
                                // optString gives "" when "err" is missing, so a missing field
                                // counts as failure and is logged as "err". A body that is not
                                // JSON is logged as "Format".
                                String err = object.optString("err");
                                if ("0".equals(err)) {
                                    logError("REPORT_LOGIN_SUCCESS");
                                    AccountPrefs.setLoginReportTime(System.currentTimeMillis());
                                } else {
                                    logErrorParam("ERR_REPORT_LOGIN", "err" + err);
                                }
                            } catch (JSONException ex) {
                                logErrorParam("ERR_REPORT_LOGIN", "Format");
                            }
                        }}, reportErrorListener) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("ee", CipherUtils.encode(AccountPrefs.getUsername(), encodeKey));
                    params.put("c", getClientName());
                    params.put("cv", Integer.toString(3513));
                    int plan = BillingManager.getInstance().getPlan();
                    params.put("p", Integer.toString(plan));
                    // The China version always reports "cn", whatever the device locale.
                    params.put("cc", FeatureFlags.isChinaBuild() ?
                            "cn" : Locale.getDefault().getCountry());
                    params.put("lc", Locale.getDefault().getLanguage());
                    params.put("iid", FeatureFlags.getInstallId());
                    params.put("did", FeatureFlags.getUniqueId());
                    params.put("a", AccountPrefs.getAccountInfo());
                    return params;
                }
            };
            Network.addRequest(request, "reportLogin");
        }
    }

    public static String getClientName() { return "a_fmpGlobal"; }


    /**
     * The whole stack of the calling thread goes into one string parameter, which can be long.
     */
    public static void logWithStack(String event) {
        trackParamEvent(event, Arrays.toString(Thread.currentThread().getStackTrace()));
    }
}
