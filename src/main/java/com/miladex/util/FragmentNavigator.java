package com.miladex.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Shows a fragment over the current activity's content and puts it on the back stack, so Back
 * returns to the screen before.
 */
public class FragmentNavigator {

    public static void show(FragmentActivity activity, Fragment fragment) {
        if (activity == null) {
            return;
        }
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment)
                .addToBackStack(fragment.getClass().getName())
                .commit();
    }
}
