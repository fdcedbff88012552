/*
 * Tracks device power state and guides the user through exempting the app from battery
 * optimization. A singleton built with the application subscribes to the event bus and logs
 * charging state on every StateEvent and PowerEvent; StateEvent toggles also enable or disable
 * ResourceUtils. Static helpers read battery status from one cached battery intent, which
 * batteryReceiver replaces on each ACTION_BATTERY_CHANGED broadcast, so readings stay current only
 * after registerReceivers has run. Other helpers check the API level and whether settings screens
 * resolve before launching system settings or showing step dialogs.
 */
package com.miladex.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ViewGroup;

import com.miladex.analytics.Analytics;
import com.miladex.eventbus.EventBus;
import com.miladex.eventbus.EventBus.EventSubscriber;
import com.miladex.events.PowerEvent;
import com.miladex.events.StateEvent;
import com.miladex.map.locationhistory.LocationHistory;
import com.miladex.message.MessageTypeMapper;
import com.miladex.service.NotificationListener;
import com.miladex.ui.OptimizationMethodsView;
import com.miladex.ui.WhitelistStepView;
import com.miladex.ui.notify.NotifyDialog;
import com.miladex.util.DialogFactory;
import com.miladex.util.IntentUtil;
import com.miladex.util.Logger;

import java.lang.ref.WeakReference;

import net.cybrook.trackviex.R;

/**
 * 1. Ensure we know when device is in doze mode.
 * 2. Get user to complete battery optimization settings.
 */
public class PowerStateManager {

    private static PowerStateManager instance;
    /**
     * Held weakly so that keeping this singleton alive does not keep a finished Activity from
     * being garbage collected.
     */
    private WeakReference<Activity> activityRef;
    private VieApplication application;

    /**
     * Shared cache of the last battery broadcast, read by isCharging, getBatteryLevelBucket and
     * getBatteryPercent. Whichever of them runs first fills it from the sticky broadcast. After
     * that, only batteryReceiver replaces it.
     */
    public static Intent batteryIntent;

    private PowerStateManager(VieApplication application) {
        // Registration happens once, because the constructor runs only for the first getInstance
        // call.
        EventBus.register(eventListener);
        this.application = application;

        // The constructor calls isCharging with the stored application. If the battery cache is
        // still empty, that application must be non-null so it can register for the sticky
        // broadcast.
        logPowerState();
    }

    public static PowerStateManager getInstance() {
        return getInstance(null);
    }

    /**
     * Only the first call creates the instance, so the application passed then is the one kept.
     * Arguments on later calls are ignored.
     */
    public static PowerStateManager getInstance(VieApplication application) {
        if (instance == null) {
            instance = new PowerStateManager(application);
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    EventSubscriber eventListener = new EventSubscriber() {

        public void onEventMainThread(StateEvent event) {
            logPowerState();
            // Only toggle events change ResourceUtils; other StateEvent types just trigger the
            // log.
            if (event.type == StateEvent.TYPE_TOGGLE) {
                if (event.enabled) {
                    ResourceUtils.enable(0);
                } else {
                    ResourceUtils.disable();
                }
            }
        }

        public void onEventMainThread(PowerEvent event) {
            logPowerState();
        }
    };

    /**
     * Logs the current charging flag with the partial-lock value fixed at false, and returns false
     * regardless of battery state.
     */
    private boolean logPowerState() {
        Logger.debug(
                "updatePowerState isCharging: %b, partial lock: %b",
                isCharging(application), false);
        return false;
    }

    public static boolean isCharging(Context context) {
        if (batteryIntent == null) {
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns
            // the last battery intent without subscribing. It can return null, which the check
            // below handles.
            batteryIntent = context.registerReceiver(null, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));
        }

        int status = -1;
        if (batteryIntent != null) {
            status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            Logger.debug("isCharging -->" + status);

            // Only BATTERY_STATUS_CHARGING counts. A plugged-in battery that reports
            // BATTERY_STATUS_FULL returns false.
            return status == BatteryManager.BATTERY_STATUS_CHARGING;
        }
        return false;
    }

    // 5 while charging, otherwise 0-4 by charge percentage; -1 if unknown
    public static int getBatteryLevelBucket(Context context) {
        if (batteryIntent == null) {
            batteryIntent = context.registerReceiver(null, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));
        }

        int level = -1;
        if (batteryIntent != null) {
            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Charging takes priority over the percentage, so a phone on the charger at 15% still
            // gets bucket 5.
            if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                level = 5;
            } else {
                int rawLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Integer percent from level and scale. For example, level 45 with scale 50 gives
                // 4500 / 50 = 90.
                int percent = ( rawLevel * 100 ) / scale;
                // Thresholds are strict. 90 falls to bucket 3, 70 to bucket 2, 50 to bucket 1 and
                // 20 to bucket 0, so 91 is the lowest percent in bucket 4.
                if (percent > 90) {
                    level = 4;
                } else if (percent > 70) {
                    level = 3;
                } else if (percent > 50) {
                    level = 2;
                } else if (percent > 20) {
                    level = 1;
                } else {
                    level = 0;
                }
            }
        }
        return level;
    }

    public static int getBatteryPercent(Context context) {
        if (batteryIntent == null) {
            batteryIntent = context.registerReceiver(null, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));
        }

        // Stays -1 when no battery intent could be obtained.
        int percent = -1;
        if (batteryIntent != null) {
            int rawLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Integer division truncates. For example, level 2 with scale 3 gives 200 / 3 = 66.
            percent = ( rawLevel * 100 ) / scale;
        }
        return percent;
    }

    public static boolean isSupported() {
        return false;
    }

    public static void promptBatteryWhitelist(final Context context) {
        // Below API 23 nothing happens, because per-app battery optimization exemption exists only
        // from Marshmallow on.
        if (isMarshmallowOrLater()) {
            // When FeatureFlags reports neither TV nor FMP, the app asks the system directly.
            // Otherwise it falls back to a dialog with manual steps, shown only if the settings
            // screen exists.
            if (shouldRequestWhitelist()) {
                requestIgnoreBatteryOptimizations(context);
            } else if (canOpenBatterySettings(context)) {
                final NotifyDialog dialog = DialogFactory.createDialog(context);
                dialog.setTitle(R.string.follow_steps);
                dialog.setBody(new WhitelistStepView(context));
                dialog.setPositiveButton(R.string.continue_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PowerStateManager.openBatteryOptimizationSettings(context);
                        Analytics.trackFlagEvent("WHITELIST_BTN", true);
                        dialog.dismiss();
                    }
                });
                dialog.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.trackFlagEvent("WHITELIST_BTN", false);
                        dialog.dismiss();
                    }
                });
                // The context is cast to Activity, so a non-Activity context here throws
                // ClassCastException.
                dialog.show((Activity) context);
                Analytics.trackEventNoParams("WHITELIST_DLG");
            }
        }
    }

    public static void showOptimizationSteps(final Context context) {
        final NotifyDialog dialog = DialogFactory.createDialog(context);
        dialog.setTitle(R.string.opt_steps_title);
        OptimizationMethodsView optimizationMethodsView = new OptimizationMethodsView(context);
        // The view is sized to 80% of the screen width, so a 1080-pixel-wide screen gives 864
        // pixels, with height wrapping the content.
        optimizationMethodsView.setLayoutParams(new ViewGroup.LayoutParams(
                (int) (FeatureFlags.getScreenWidth() * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setBody(optimizationMethodsView);
        dialog.setDefaultButtons();
        // The same Activity cast applies as in promptBatteryWhitelist.
        dialog.show((Activity) context);
        Analytics.trackEventNoParams("OPT_STEPS_DLG");
    }

    public static boolean shouldRequestWhitelist() {
        return !FeatureFlags.isTvOrFmp();
    }

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean canOpenNotificationSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Reports true only if some activity can handle the notification listener settings
            // action on this device.
            return new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                    .resolveActivity(ResourceUtils.getContext().getPackageManager()) != null;
        }
        return false;
    }

    public static boolean shouldSkipPrompt() {
        return !FeatureFlags.isDragonFlavor();
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        boolean isIgnoring = false;

        // Stays false below API 23, where PowerManager.isIgnoringBatteryOptimizations does not
        // exist.
        if ( !FeatureFlags.sdkBelow23 ) {
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            isIgnoring = pm.isIgnoringBatteryOptimizations(packageName);
        }

        return isIgnoring;
    }

    public static boolean isDeviceIdle() {
        if (FeatureFlags.sdkBelow23) {
            return false;
        }
        // Uses the ResourceUtils context rather than a caller-supplied one. It returns false below
        // API 23, where isDeviceIdleMode does not exist.
        return ((PowerManager) ResourceUtils.getContext().getSystemService(Context.POWER_SERVICE)).isDeviceIdleMode();
    }

    public static void requestIgnoreBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Intent settingsIntent = new Intent();
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            Intent intent;
            // check the state of the flag.
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                settingsIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                intent = settingsIntent;
            } else {
                intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The request action needs the app's own package URI so the system dialog knows
                // which app to exempt.
                intent.setData(Uri.parse("package:" + packageName));
                if (!IntentUtil.canResolve(intent)) {
                    // fallback in case there is no popup.
                    settingsIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    intent = settingsIntent;
                }
            }

            // The final resolve check keeps startActivity from throwing ActivityNotFoundException
            // when neither the request dialog nor the settings list exists.
            if (IntentUtil.canResolve(intent)) {
                context.startActivity(intent);
            }
        }
    }

    public static void openBatteryOptimizationSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Starts without checking whether the screen resolves. promptBatteryWhitelist only
            // reaches this after canOpenBatterySettings returned true.
            context.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    public static boolean canOpenBatterySettings(Context context) {
        return new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                .resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        ComponentName cn = new ComponentName(context, NotificationListener.class);
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        // Substring match of this app's flattened listener component against the secure setting. A
        // null setting means no listener is enabled.
        return flat != null && flat.contains(cn.flattenToString());
    }

    public static void openNotificationListenerSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        }
    }

    /**
     * This must run for batteryReceiver to keep batteryIntent current and push battery values to
     * AppContext and LocationHistory. Without it, the battery helpers keep returning the first
     * cached reading.
     */
    public static void registerReceivers(Context context) {
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        stateFilter.addAction(Intent.ACTION_SCREEN_ON);
        stateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        stateFilter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(stateReceiver, stateFilter);

        IntentFilter bcFilter = new IntentFilter();
        bcFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        bcFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        bcFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        context.registerReceiver(batteryReceiver, bcFilter);

    }

    static BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the account is not active, including the idle
            // analytics and the user-present event.
            if (!AccountPrefs.isActive()) {
                return;
            }
            switch (intent.getAction()) {
            case PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED:
                final boolean isIdle = isDeviceIdle();
                Logger.info("onDeviceIdleChanged() idle: %b", isIdle);
                Analytics.trackFlagEvent("IDLE_MODE_CHANGED", isIdle);
                break;
            case Intent.ACTION_SCREEN_ON:
                Logger.info("screen on");
                break;
            case Intent.ACTION_SCREEN_OFF:
                Logger.info("screen off");
                break;
            case Intent.ACTION_USER_PRESENT:
                Logger.info("user present");
                EventBus.post(new MessageTypeMapper(3));
                break;
            }
        }
    };

    static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug("_batteryReceiver -->" + action);

            if (Intent.ACTION_POWER_CONNECTED.equals(action)|| Intent.ACTION_POWER_DISCONNECTED.equals(action)) {

                // The PowerEvent is posted 1000 ms after plug or unplug, on a Handler bound to the
                // thread running onReceive.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.post(new PowerEvent());
                    }
                }, 1000);
            } else if(Intent.ACTION_BATTERY_CHANGED.equals(action)){
                // Replacing the cache here is what makes later isCharging, bucket and percent
                // calls reflect the newest battery state.
                batteryIntent = intent;
            }

            // Runs for all three actions, so AppContext receives a recomputed bucket even on plug
            // and unplug, using the cached intent at that moment.
            AppContext.getInstance().setBatteryLevel(PowerStateManager.getBatteryLevelBucket(VieApplication.getContext()));

            LocationHistory.getInstance().setBatteryPercent(PowerStateManager.getBatteryPercent(VieApplication.getContext()));
        }
    };

}
