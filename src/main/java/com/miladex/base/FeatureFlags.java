/*
 * Answers app-wide static questions about the build flavor, Android version, device, screen,
 * account and billing state, and supplies keyboard and window helpers for activities and dialogs.
 * Flavor checks compare fixed string literals, so their results never change at run time.
 * Composite checks such as isEligibleForAds and needsBillingCheck chain these with Play services,
 * region and billing queries. Costly or Context-bound values are read lazily into static fields,
 * with null, -1 or 0 marking "not yet read", and nothing is synchronized. Most device queries go
 * through ResourceUtils.getContext(), so that context must exist before they are first called.
 */
package com.miladex.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.c;
import com.miladex.analytics.Analytics;
import com.miladex.billing.BillingManager;
import com.miladex.billing.BillingSupport;
import com.miladex.service.CybrookService;
import com.miladex.ui.notify.NotifyDialog;
import com.miladex.util.CipherUtils;
import com.miladex.util.ErrorReporter;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.UUID;

import net.cybrook.trackviex.R;

import org.apache.commons.lang3.StringUtils;

public class FeatureFlags {
    //................................................................................
    // System
    //................................................................................
    public static boolean sdkBelow18 = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2; // 18
    /**
     * Each sdkBelow flag is computed once, when the class loads, by comparing
     * Build.VERSION.SDK_INT with the named API level. For example, on API 21 sdkBelow21 is false
     * and sdkBelow23 is true.
     */
    public static boolean sdkBelow19 = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT; // 19
    public static boolean sdkBelow21 = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP; // 21
    public static boolean sdkBelow23 = Build.VERSION.SDK_INT < Build.VERSION_CODES.M; // 23
    public static boolean sdkBelow24 = Build.VERSION.SDK_INT < Build.VERSION_CODES.N; // 24
    public static boolean sdkBelow26 = Build.VERSION.SDK_INT < Build.VERSION_CODES.O; // 26
    public static boolean debugBuild = false;

    //................................................................................
    // App
    //................................................................................
    public static boolean showAds = true;
    /**
     * Set once at class load from isProFlavor, whose literal comparison gives false.
     */
    public static boolean isPro = isProFlavor();

    //................................................................................
    // Pro Features
    //................................................................................
    public static boolean premium = false;

    //................................................................................
    // Core features
    //................................................................................
    public static boolean checkEnabled = true;
    /**
     * Starts false; getOverrideFlag and setOverrideFlag read and write it.
     */
    static boolean overrideFlag = false;
    /**
     * Stays false unless a caller sets it, and isEchoCancelerSupported can return true only after
     * that.
     */
    public static boolean aecEnabled = false;

    /**
     * Two-letter codes matched exactly, case included, against AppContext.getCountryCode() in
     * isBlockedRegion. The instance initializer of the anonymous subclass fills the set when the
     * class loads.
     */
    static HashSet<String> blockedCountries = new HashSet<String>() {
        {
            add("SY");
            add("CU");
            add("IR");
            add("KP");
            add("SD");
        }
    };

    public static byte statusCode = 0;

    //................................................................................
    // Cached Values
    //................................................................................
    private static Boolean cachedBoolean = null;
    /**
     * Cached by hasMultipleCameras; -1 means the camera count has not been read yet.
     */
    private static int cameraCount = -1;
    /**
     * Boolean wrappers so that null can mean the resource has not been read yet; once read, the
     * value is never reset here, even across configuration changes.
     */
    private static Boolean tabletCache = null;
    private static Boolean xLargeCache = null;

    private static Boolean cachedFlag = null;
    private static Integer cachedInt = null;
    private static int cachedIndex = -1;

    /**
     * Zero marks the density as unread, and getDensity fills it on first use.
     */
    public static float density = 0; // pixels / dp


    //................................................................................
    // app basic
    //................................................................................
    public static String getAppPackage() {
        return "net.cybrook.trackviex";
    }

    public static boolean getOverrideFlag() {
        return overrideFlag;
    }

    public static void setOverrideFlag(boolean flag) {
        overrideFlag = flag;
    }

    public static boolean canUseFeature() {
        return true;
    }

    public static boolean hasFeatureAccess() {
        return true;
    }

    public static boolean isLegacyBuild() {
        return false;
    }


    public static boolean canAccess() {
        boolean canAccess = true;

        if (!checkEnabled) {
            canAccess = true;
        } else if (isEligibleForAds()) {
            canAccess = true;
        }

        return canAccess;
    }

    public static boolean isGlobalBuild() {
        return isGlobalFlavor();
    }

    /**
     * A null country code returns false, so an unknown region is never treated as blocked. The
     * code is fetched twice: once for the null check and once for the lookup.
     */
    public static boolean isBlockedRegion() {
        if (AppContext.getCountryCode() == null) return false;
        return blockedCountries.contains(AppContext.getCountryCode());
    }

    public static boolean isEligibleForAds() {
        // All three must hold: the global flavor, Play services present, and a country outside
        // blockedCountries. Short-circuiting means the region is checked only once Play services
        // are known to be present.
        return isGlobalFlavor() && isPlayServicesAvailable() && !isBlockedRegion();
    }

    public static boolean isOfflineMode() {
        return false;
    }

    public static boolean isTrialExpired() {
        return false;
    }

    public static boolean isPremiumPlayer() {
        // Needs both the dragon flavor and the premium flag, so setting premium alone does not
        // make this true in a flavor without "dragon".
        return isDragonAccess() && premium;
    }

    public static boolean getPremium() {
        return premium;
    }

    public static boolean isNotSdkBelow23() {
        return !sdkBelow23;
    }

    public static boolean isNotDragon() {
        return !isDragonFlavor();
    }

    public static boolean needsBillingCheck() {
        // True for a pro build, when Play services are missing, or when BillingSupport reports no
        // billing. Evaluation stops at the first true term, so BillingSupport.getInstance() is
        // reached only when the first two terms are false.
        return isPro || !isPlayServicesAvailable() || !BillingSupport.getInstance().isBillingSupported();
    }

    public static boolean isCybrookServiceLegacy() {
        // Needs the service running and a device below API 25 (N_MR1); on API 25 or later this is
        // false whatever the service state.
        return CybrookService.isRunning() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1;
    }

    public static boolean isNonDragonWithPlayServices() {
        return isNotDragon() && FeatureFlags.isPlayServicesAvailable();
    }


    //................................................................................
    // Flavor related
    //................................................................................
    public static boolean isChinaBuild() {
        // The flavor checks compare fixed literals, so each result is constant. Here "global"
        // never equals "china", so this returns false. isGlobalFlavor and isFmpFlavor return true,
        // and the other single-flavor equality checks return false.
        return "global".equals("china");
    }

    public static boolean isGlobalFlavor() {
        return "global".equals("global");
    }

    public static boolean isProFlavor() {
        return "fmp".equals("pro");
    }

    public static boolean isTvOrFmp() {
        return isTvFlavor() || isFmpFlavor();
    }

    public static boolean isTvFlavor() {
        return "fmp".equals("tv");
    }

    public static boolean isFmpFlavor() {
        return "fmp".equals("fmp");
    }

    public static boolean isDragonAccess() {
        return isDragonFlavor();
    }

    public static boolean isDragonFlavor() {
        // contains matches a substring, so any flavor text holding "dragon" would pass; the
        // literal "fmp" does not.
        return "fmp".contains("dragon");
    }

    public static boolean isBoatFlavor() {
        return "fmp".contains("boat");
    }

    public static boolean isOttFlavor() {
        // Neither comparison matches, so the OTT-only paths stay off: the orientation lock in
        // lockOrientationForOtt and the per-call camera recount in hasMultipleCameras.
        return "fmpGlobal".equals("ottChina") || "fmp".equals("dragonott");
    }

    public static boolean isDualFlavor() {
        return "fmp".equals("dual");
    }

    public static boolean isAnyDragonVariant() {
        return isOttFlavor() || isDualFlavor() || isDragonFlavor();
    }

    public static boolean isStFlavor() {
        return "fmp".equals("st");
    }

    public static boolean isWsFlavor() {
        return "fmp".equals("ws");
    }

    public static boolean isAgentChina() {
        return "fmp".equals("agent") && isChinaBuild();
    }

    public static boolean isHardwareSupported() {
        boolean supported = true;
        // Dragon builds need API 18 or higher plus the hardware support setting in AccountPrefs.
        // Every other flavor needs only API 18, so on API 17 every flavor gets false.
        if (isDragonFlavor()) {
            supported = !sdkBelow18 && AccountPrefs.isHardwareSupportEnabled();
        } else if (sdkBelow18) {
            supported = false;
        }

        return supported;
    }

    public static boolean isProOrOttVariant() {
        return isDualFlavor() || isOttFlavor() || isDragonFlavor();
    }

    public static boolean isEchoCancelerSupported() {
        boolean avail;

        try {
            // A failure in the platform check is reported to ErrorReporter and treated as "not
            // available" instead of reaching the caller.
            avail = AcousticEchoCanceler.isAvailable();
        } catch (Exception e) {
            avail = false;
            ErrorReporter.report(e);
        }

        // All four must hold: API 16 (JELLY_BEAN) or higher, aecEnabled set, the platform echo
        // canceler available, and a dual, OTT or dragon flavor.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && aecEnabled && avail && isProOrOttVariant();
    }

    public static boolean isAvailable() {
        return isAlwaysAvailable();
    }

    public static boolean isAlwaysAvailable() {
        return true;
    }

    public static boolean isGlobalWithAds() {
        // Like isEligibleForAds but without the region check, so a country in blockedCountries
        // still passes here.
        return isGlobalFlavor() && isPlayServicesAvailable();
    }

    public static boolean isBeta() {
        return false;
    }

    public static boolean isAdsOrBeta() {
        return isBeta() || isGlobalWithAds();
    }

    // ------------ Account Related ---------------
    public static boolean isAccountReady() {
        // True only when AccountPrefs reports neither a pending login nor a pending verification.
        return !AccountPrefs.needsLogin() && !AccountPrefs.needsVerification();
    }

    //................................................................................
    //  CPU and memory info
    //................................................................................
    public static int getCpuCount() {
        // Counts the processors the runtime currently reports as available, which can be fewer
        // than the physical cores.
        return Runtime.getRuntime().availableProcessors();
    }

    public static boolean isTablet() {
        if (tabletCache == null) {
            // Reads the isTablet resource once; later calls return the cached wrapper without
            // touching ResourceUtils.
            tabletCache = ResourceUtils.getResources().getBoolean(R.bool.isTablet);
        }

        return tabletCache;
    }

    public static boolean isXLarge() {
        if (xLargeCache == null) {
            xLargeCache = ResourceUtils.getResources().getBoolean(R.bool.isXLarge);
        }

        return xLargeCache;
    }

    public static boolean isOttTablet() {
        return isOttFlavor() && isXLarge();
    }

    public static boolean isPortrait() {
        // Portrait is assumed when the window service or display lookup throws, because the
        // exception is swallowed and the default stays true. A square display (y equal to x)
        // counts as not portrait.
        boolean isPortrait = true;
        try {
            WindowManager wm = (WindowManager) ResourceUtils.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            isPortrait = (size.y > size.x);
        } catch (Exception e) {

        }
        return isPortrait;
    }

    public static boolean isOttOnly() {
        return isOttFlavor();
    }

    public static boolean isDragonOrOttOrDual() {
        return isDragonFlavor() || isOttFlavor() || isDualFlavor();
    }

    public static void lockOrientationForOtt(Activity activity) {
        if (isOttOnly()) {
            // SCREEN_ORIENTATION_SENSOR lets the sensor choose among all four orientations; other
            // flavors leave the activity's orientation untouched.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    //................................................................................
    //  Device and Screen Size Info
    //................................................................................
    public static float getDensity() {
        // The density is read only while it is still 0. For example, a display of density 2.0
        // stores 2.0, and every later call returns that value without asking the display again.
        if (density == 0) {
            DisplayMetrics dm = getDisplayMetrics();

            density = dm.density;
        }

        return density;
    }

    public static float getScreenWidth() {
        // Unlike getDensity, width and height come from fresh metrics on each call, so they match
        // the display at the moment of the call.
        DisplayMetrics dm = getDisplayMetrics();

        return dm.widthPixels;
    }

    public static float getScreenHeight() {
        DisplayMetrics dm = getDisplayMetrics();

        return dm.heightPixels;
    }

    public static float dpToPx(float dp) {
        DisplayMetrics dm = getDisplayMetrics();

        // densityDpi divided by the 160 dpi baseline gives the scale. For example, at 480 dpi, 10
        // dp becomes 480 / 160 × 10 = 30 px. The arithmetic is in float, so 420 dpi gives 2.625 ×
        // 10 = 26.25 px.
        return dm.densityDpi / 160.0F * dp;
    }

    public static DisplayMetrics getDisplayMetrics() {
        // A new DisplayMetrics is built on each call from the default display of the ResourceUtils
        // context; getDensity, getScreenWidth, getScreenHeight and dpToPx all depend on it.
        DisplayMetrics out = new DisplayMetrics();
        WindowManager wm = (WindowManager) ResourceUtils.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(out);

        return out;
    }

    //................................................................................
    // Unique Info
    //................................................................................
    public static String getInstallId() {
        // Checks the local prefs first, then the general prefs, and creates a random UUID only
        // when both are empty. Whichever id is chosen, it is written back through
        // AccountPrefs.putString before being returned.
        String installId = AccountPrefs.getLocalPrefs().getString("installid", "");
        if (StringUtils.isEmpty(installId)) {
            // try as 2nd time
            installId = AccountPrefs.getPrefs().getString("installid", "");
            if (StringUtils.isEmpty(installId)) installId = UUID.randomUUID().toString();
            AccountPrefs.putString("installid", installId);
        }
        return installId;
    }

    //................................................................................
    // Android Layouts
    //................................................................................
    public static void setResizeSoftInput(Activity activity) {
        // ADJUST_RESIZE shrinks the window's layout to fit above the keyboard instead of panning
        // it.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public static void showKeyboard(final View view) {
        InputMethodManager imm = (InputMethodManager)ResourceUtils.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT makes a non-explicit request, so the system may hide the keyboard again on
        // its own rules. The view needs focus for the request to work.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showKeyboardDelayed(final View view) {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, usually the main thread. showKeyboard then runs on that thread 100 ms
        // later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(view);
            }
        }, 100);
    }

    public static void setDialogAdjustPan(Dialog dialog) {
        // ADJUST_PAN shifts the dialog window so the focused field stays visible, without resizing
        // the dialog's content.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    //................................................................................
    // Android States
    //................................................................................

    /**
     * Returns if the Android device has more than one camera.
     *
     * @return true if the device has multiple cameras.
     */
    public static boolean hasMultipleCameras() {
        // OTT flavors query the camera count on every call. Other flavors query once and reuse
        // cameraCount, so cameras added or removed later go unnoticed there. For example, one
        // camera gives false and two or more give true.
        if (isOttFlavor()) {
            cameraCount = Camera.getNumberOfCameras();
        } else if (cameraCount == -1) {
            cameraCount = Camera.getNumberOfCameras();
        }
        return cameraCount >= 2;
    }

    private static Boolean playServicesChecked = null;

    public static boolean isPlayServicesAvailable() {
        // The first call stores the result in playServicesChecked, so the many checks that call
        // this method reuse it instead of querying again.
        if (playServicesChecked == null) {
            int resultCode = c
                    .a().a(ResourceUtils.getContext());
            // 0 means the services are available
            playServicesChecked = resultCode == 0;
        }

        return playServicesChecked;
    }


    public static long getMemoryClassMb() {
        ActivityManager activityManager = (ActivityManager) ResourceUtils.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // ActivityManager.getMemoryClass gives the per-app heap limit in megabytes as an int,
        // widened here to long.
        return activityManager.getMemoryClass();
    }

    public static String getUniqueAppId() {
        // Joins the package name and getUniqueId with a hyphen, then turns every slash into an
        // underscore. For example, an id of ab/c yields the package name followed by -ab_c.
        return (getAppPackage() + "-" + getUniqueId()).replace("/", "_");
    }

    //
    // Unique Id
    //
    public static String getUniqueId() {
        // Reuses the stored uniqueid when present. Otherwise it starts from ANDROID_ID, or from
        // getInstallId when ANDROID_ID is empty or null. It logs which source was used under
        // LOGIN_LOG (1 for the install id, 0 for ANDROID_ID), then encrypts the value with
        // Analytics.encodeKey, trims it and stores it.
        String uniqueId = AccountPrefs.getLocalPrefs().getString("uniqueid", "");
        if (StringUtils.isEmpty(uniqueId)) {
            String androidId = Settings.Secure.getString(ResourceUtils.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            boolean usedInstallId = false;
            if (StringUtils.isEmpty(androidId)) {
                // android id can be null, use app install id instead
                androidId = getInstallId();
                usedInstallId = true;
            }
            Analytics.trackErrorCode("LOGIN_LOG", usedInstallId ? 1 : 0);
            uniqueId = CipherUtils.encrypt(androidId, Analytics.encodeKey).trim();

            AccountPrefs.putString("uniqueid", uniqueId);
        }

        return uniqueId;
    }

    //
    // hardware menu
    //
    public static void disableHardwareMenuKey(Activity activity) {
        try {
            // Uses reflection to set sHasPermanentMenuKey to false on the ViewConfiguration for
            // this activity, so that object reports no permanent menu key. getDeclaredField throws
            // instead of returning null when the field is absent, and every failure is swallowed,
            // leaving the configuration as it was.
            ViewConfiguration config = ViewConfiguration.get(activity);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
        }
    }

    // version codes below 3100 count as old
    public static boolean isOldVersion(int versionCode) {
        return versionCode < 3100;
    }

    // false only when the saved version code is 3513 and the count is below 1
    public static boolean isValidBuild() {
        return AccountPrefs.getInstalledVersionCode() != 3513 || AccountPrefs.getLaunchCount() >= 1;
    }

    //
    // pages and PIN prompt
    //
    public static void init(Activity activity) {
        // Applies the per-activity setup in order: the OTT orientation lock, then the menu-key
        // change. The second step swallows its own errors, so it never makes init throw.
        lockOrientationForOtt(activity);
        disableHardwareMenuKey(activity);
    }

    public static void prepareDialog(NotifyDialog dialog) {
        // the PIN dialog pans above the keyboard
        setDialogAdjustPan(dialog);
    }

    public static void onPinVerified(Activity activity) {
        // the page resizes for the keyboard once the PIN dialog goes
        setResizeSoftInput(activity);
    }

    public static boolean hasHdFeature() {
        // Needs both a purchase of c_hd reported by BillingManager and the HD setting in
        // AccountPrefs; either one alone gives false.
        return BillingManager.getInstance().isPurchased("c_hd") && AccountPrefs.isHdEnabled();
    }
}
