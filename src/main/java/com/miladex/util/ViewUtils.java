/*
 * Shortcuts for toggling a view and for two stock NotifyDialogs: an alert with one OK button, and
 * a confirm dialog with OK and Cancel. Both dialogs are non-cancelable, so their buttons are the
 * way out. The confirm dialog uses show(activity) and is skipped for a finishing activity, while
 * the alert always shows.
 */
package com.miladex.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.miladex.ui.notify.NotifyDialog;

import net.cybrook.trackviex.R;

public class ViewUtils {

    public interface ConfirmListener {
        void onConfirm();
    }

    public static void setVisible(View view, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view takes no space in layout.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void showAlert(Context context, String message) {
        NotifyDialog dialog = DialogFactory.createNotifyDialog(context);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.ok, null);
        dialog.show();
    }

    /** OK calls the listener; Cancel only closes the dialog. */
    public static void showConfirmDialog(Activity activity, String title, String text,
                                         final ConfirmListener listener) {
        NotifyDialog dialog = DialogFactory.createNotifyDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(text);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // NotifyDialog dismisses itself after this returns.
                listener.onConfirm();
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show(activity);
    }
}
