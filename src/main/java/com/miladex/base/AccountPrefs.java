/*
 * Keeps account and install settings in two private SharedPreferences files: the account store
 * "account_prefs" and the install store "local_prefs". Both are looked up on every call through
 * ResourceUtils.getContext(), so VieApplication.onCreate must have stored the context first.
 * Getters read one key with a fixed default. Strings fall back to "" through get(), so callers
 * such as isSignedIn and hasPinCode treat "never set" and "set to empty" alike. Writers use
 * apply(), which updates the in-memory store at once and saves to disk in the background, so a
 * read right after a write sees the new value.
 */
package com.miladex.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

/**
 * Settings of the signed-in account and of this install. getPrefs() is the account store;
 * getLocalPrefs() is the store of this install (install id, unique id). Each writer writes the
 * store its reader reads.
 */
public class AccountPrefs {
    /**
     * File name of the account store; renaming it leaves every value saved under the old name
     * unread.
     */
    static final String ACCOUNT_PREFS = "account_prefs";
    /**
     * Only getInstalledVersionCode and getLaunchCount read from this store; every other getter
     * here reads ACCOUNT_PREFS.
     */
    static final String LOCAL_PREFS = "local_prefs";

    /**
     * These strings are the names saved in the preference files, so renaming a constant orphans
     * data already stored under it.
     */
    static final String KEY_USERNAME = "username";
    static final String KEY_NICKNAME = "nickname";
    static final String KEY_DAYS = "days";
    /**
     * Stored as a long of epoch milliseconds; shouldReportLogin reads it with default 0.
     */
    static final String KEY_LOGIN_REPORT_TIME = "login_report_time";
    static final String KEY_ACCOUNT_INFO = "account_info";
    static final String KEY_PIN_CODE = "pin_code";
    static final String KEY_APP_LOCKED = "app_locked";
    static final String KEY_PIN_PROMPT = "pin_prompt";
    static final String KEY_HARDWARE_SUPPORT = "hardware_support";
    static final String KEY_NEEDS_LOGIN = "needs_login";
    static final String KEY_NEEDS_VERIFICATION = "needs_verification";
    static final String KEY_INSTALLED_VERSION = "installed_version";
    static final String KEY_LAUNCH_COUNT = "launch_count";
    static final String KEY_HD = "hd_enabled";
    static final String KEY_ACTIVE = "active";
    static final String KEY_PLACES = "places";
    static final String KEY_TIPS_DISMISSED = "tips_dismissed";
    static final String KEY_LOCAL_ONLY = "local_only";
    static final String KEY_CLOUD_SUSPENDED = "cloud_suspended";
    static final String KEY_ACCOUNT_EMAIL = "account_email";
    static final String KEY_ACCOUNT_FOLDER_ID = "account_folder_id";
    static final String KEY_ACCOUNT_ID = "account_id";
    static final String KEY_LOCATION_FOLDER_IDS = "location_folder_ids";
    static final String KEY_ACCESS_TOKEN = "access_token";
    static final String KEY_GUEST = "guest";
    static final String KEY_CLOUD_ENABLED = "cloud_enabled";
    static final String KEY_MOBILE_DATA = "mobile_data";
    static final String KEY_MOBILE_UPLOAD = "mobile_upload";
    static final String KEY_USER_ID = "user_id";
    static final String KEY_PASSWORD = "password";
    static final String KEY_LOGIN_TOKEN = "login_token";
    static final String KEY_DEVICE_TOKEN = "device_token";
    static final String KEY_DEVICE_NAME = "device_name";

    /**
     * The login report is sent at most once a day.
     */
    static final long LOGIN_REPORT_INTERVAL = 24 * 60 * 60 * 1000L;

    /**
     * Account store used by every account getter and by putInt, putPref, setString and putBoolean.
     */
    public static SharedPreferences getPrefs() {
        return ResourceUtils.getContext().getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getLocalPrefs() {
        return ResourceUtils.getContext().getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE);
    }

    //
    // writers
    //
    /** Writes the local store, which getLocalPrefs() reads. */
    public static void putString(String key, String value) {
        // A string put here is read back through getLocalPrefs(), not through get(), which reads
        // the account store.
        getLocalPrefs().edit().putString(key, value).apply();
    }

    public static void putInt(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    /**
     * Same effect as setString: a string into the account store.
     */
    public static void putPref(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public static void setString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    static void putBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    static String get(String key) {
        // Missing keys give "" rather than null, so callers test presence with TextUtils.isEmpty.
        return getPrefs().getString(key, "");
    }

    //
    // user
    //
    public static String getUsername() {
        return get(KEY_USERNAME);
    }

    public static String getNickname() {
        return get(KEY_NICKNAME);
    }

    public static int getDays() {
        return getPrefs().getInt(KEY_DAYS, 0);
    }

    public static String getAccountInfo() {
        return get(KEY_ACCOUNT_INFO);
    }

    public static boolean shouldReportLogin() {
        // With no stored time, last is 0 and now minus 0 is far above the interval, so the first
        // check always reports.
        long last = getPrefs().getLong(KEY_LOGIN_REPORT_TIME, 0);
        // Worked example: a report one hour ago gives 3,600,000 < 86,400,000, so false. If the
        // clock moves back below last, the difference is negative and stays false until the clock
        // passes last plus a day.
        return System.currentTimeMillis() - last >= LOGIN_REPORT_INTERVAL;
    }

    public static void setLoginReportTime(long time) {
        // The caller supplies the time; storing System.currentTimeMillis() after a report starts
        // the next 24-hour wait.
        getPrefs().edit().putLong(KEY_LOGIN_REPORT_TIME, time).apply();
    }

    public static String getUserId() {
        return get(KEY_USER_ID);
    }

    public static String getPassword() {
        return get(KEY_PASSWORD);
    }

    public static boolean needsLogin() {
        return getPrefs().getBoolean(KEY_NEEDS_LOGIN, false);
    }

    public static boolean needsVerification() {
        return getPrefs().getBoolean(KEY_NEEDS_VERIFICATION, false);
    }

    public static boolean isActive() {
        // An absent key counts as active.
        return getPrefs().getBoolean(KEY_ACTIVE, true);
    }

    public static boolean isSignedIn() {
        // Signed in only means a non-empty stored user id; absent and "" both count as signed out.
        return !TextUtils.isEmpty(getUserId());
    }

    public static boolean isGuestAccount() {
        return getPrefs().getBoolean(KEY_GUEST, false);
    }

    //
    // PIN lock
    //
    public static boolean hasPinCode() {
        // A PIN exists only when the stored string is non-empty.
        return !TextUtils.isEmpty(getPinCode());
    }

    public static String getPinCode() {
        return get(KEY_PIN_CODE);
    }

    public static boolean isAppLocked() {
        return getPrefs().getBoolean(KEY_APP_LOCKED, false);
    }

    public static void setAppLocked(boolean locked) {
        putBoolean(KEY_APP_LOCKED, locked);
    }

    public static boolean isPinPromptEnabled() {
        // The prompt is on until the key is written false.
        return getPrefs().getBoolean(KEY_PIN_PROMPT, true);
    }

    //
    // install and features
    //
    public static boolean isHardwareSupportEnabled() {
        // Defaults to on when never written.
        return getPrefs().getBoolean(KEY_HARDWARE_SUPPORT, true);
    }

    public static int getInstalledVersionCode() {
        // 0 when never written, as on a fresh install.
        return getLocalPrefs().getInt(KEY_INSTALLED_VERSION, 0);
    }

    public static int getLaunchCount() {
        return getLocalPrefs().getInt(KEY_LAUNCH_COUNT, 0);
    }

    public static boolean isHdEnabled() {
        return getPrefs().getBoolean(KEY_HD, false);
    }

    //
    // places
    //
    public static String getPlaceString() {
        // Places are kept as one string; its format belongs to whoever calls setPlaceString.
        return get(KEY_PLACES);
    }

    public static void setPlaceString(String places) {
        setString(KEY_PLACES, places);
    }

    public static void dismissTips() {
        putBoolean(KEY_TIPS_DISMISSED, true);
    }

    public static boolean shouldShowTips() {
        // True until dismissTips writes true; nothing in this class writes it back to false.
        return !getPrefs().getBoolean(KEY_TIPS_DISMISSED, false);
    }

    //
    // cloud
    //
    public static boolean isLocalOnly() {
        // Local-only defaults to true, while isCloudEnabled defaults to false, so an untouched
        // install is local and not cloud-enabled.
        return getPrefs().getBoolean(KEY_LOCAL_ONLY, true);
    }

    public static boolean isCloudSuspended() {
        return getPrefs().getBoolean(KEY_CLOUD_SUSPENDED, false);
    }

    public static boolean isCloudEnabled() {
        return getPrefs().getBoolean(KEY_CLOUD_ENABLED, false);
    }

    public static boolean isMobileDataAllowed() {
        return getPrefs().getBoolean(KEY_MOBILE_DATA, false);
    }

    public static boolean isMobileUploadAllowed() {
        return getPrefs().getBoolean(KEY_MOBILE_UPLOAD, false);
    }

    /** Holds the Drive root folder id of the video storage (see TrackViewStorageCallback). */
    public static String getAccountEmail() {
        return get(KEY_ACCOUNT_EMAIL);
    }

    public static void setAccountEmail(String email) {
        setString(KEY_ACCOUNT_EMAIL, email);
    }

    /** Comma-separated ids of the app (TrackView) folders, which setAccountEmail stores. */
    public static String getAppFolderIds() {
        return get(KEY_ACCOUNT_EMAIL);
    }

    public static void setAccountFolderId(String folderId) {
        setString(KEY_ACCOUNT_FOLDER_ID, folderId);
    }

    public static void setAccountId(String accountId) {
        setString(KEY_ACCOUNT_ID, accountId);
    }

    public static String getLocationFolderIds() {
        return get(KEY_LOCATION_FOLDER_IDS);
    }

    public static void setLocationFolderIds(String folderIds) {
        setString(KEY_LOCATION_FOLDER_IDS, folderIds);
    }

    public static String getAccessToken() {
        return get(KEY_ACCESS_TOKEN);
    }

    public static void setAccessToken(String token) {
        setString(KEY_ACCESS_TOKEN, token);
    }

    //
    // tokens and this device
    //
    public static void setLoginToken(String token) {
        setString(KEY_LOGIN_TOKEN, token);
    }

    public static boolean hasLoginToken() {
        // Only the token's presence is tested here; no getter in this class returns its value.
        return !TextUtils.isEmpty(get(KEY_LOGIN_TOKEN));
    }

    public static String getDeviceToken() {
        return get(KEY_DEVICE_TOKEN);
    }

    public static void setDeviceToken(String token) {
        setString(KEY_DEVICE_TOKEN, token);
    }

    public static String getDeviceName() {
        // Falls back to Build.MODEL at each call when no name is stored.
        return getPrefs().getString(KEY_DEVICE_NAME, Build.MODEL);
    }
}
