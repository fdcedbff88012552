/*
 * Stand-in for Google Play services' availability check (GoogleApiAvailability, under the short
 * name the app imports): answers 0 (available) only where the package com.google.android.gms is
 * installed, 1 (service missing) otherwise.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class c {

    private static final c INSTANCE = new c();

    public static c a() {
        return INSTANCE;
    }

    public int a(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
