/*
 * Makes the app's NotifyDialog with the app's dialog style; createDialog is the same call under
 * another name.
 */
package com.miladex.util;

import android.content.Context;

import com.miladex.ui.notify.NotifyDialog;

import net.cybrook.trackviex.R;

public class DialogFactory {

    public static NotifyDialog createNotifyDialog(Context context) {
        return new NotifyDialog(context, R.style.dialog_vbrook);
    }

    public static NotifyDialog createDialog(Context context) {
        return createNotifyDialog(context);
    }
}
