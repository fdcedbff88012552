package com.miladex.base;

import android.os.Build;

import com.miladex.main.devices.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * State of the running app: the user's devices, this device's battery bucket and the account.
 */
public class AppContext {
    private static AppContext instance;

    /**
     * The signed-in account; userId is read from AccountPrefs when the account is asked for.
     */
    public static class Account {
        public String userId;
    }

    private final List<Device> devices = new ArrayList<>();
    private int batteryLevel = -1;

    public static synchronized AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    public Account getAccount() {
        Account account = new Account();
        account.userId = AccountPrefs.getUserId();
        return account;
    }

    public static String getCountryCode() {
        String country = Locale.getDefault().getCountry();
        return country.isEmpty() ? null : country.toUpperCase(Locale.US);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
