/*
 * Static helpers that build and show NotifyDialog popups for the geofencing screens: the
 * place-count limit, unsupported target devices, and location-service problems. Each method
 * creates a fresh dialog through DialogFactory, sets its text and buttons, and shows it at once.
 * showUnsupportedDevice picks one of three platform messages from the device type, and both
 * location dialogs open the system location settings when OK is tapped. Only
 * showWrongLocationModeDialog hands the open dialog back to its caller.
 */
package com.miladex.geofencing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.miladex.base.DeviceErrorMessages;
import com.miladex.base.ResourceUtils;
import com.miladex.main.devices.Device;
import com.miladex.ui.notify.NotifyDialog;
import com.miladex.util.DialogFactory;

import net.cybrook.trackviex.R;

public class GeofenceDialogs {

  public static void showLimitDialog(Context context) {
    NotifyDialog dlg = DialogFactory.createNotifyDialog(context);
    dlg.setTitle(R.string.place_list_add_limit_title);
    dlg.setMessage(R.string.place_list_add_limit_message);
    dlg.setPositiveButton(R.string.ok, null);
    dlg.show();
  }

  public static void showPcNotSupported(Context context) {
    NotifyDialog dialog = DialogFactory.createNotifyDialog(context);
    dialog.setMessage(R.string.feature_not_support_pc);
    dialog.setPositiveButton(R.string.ok, null);
    dialog.setHtml();
    dialog.show();
  }

  public static void showIosNotSupported(Context context) {
    NotifyDialog dialog = DialogFactory.createNotifyDialog(context);
    dialog.setMessage(R.string.feature_not_support_ios);
    dialog.setPositiveButton(R.string.ok, null);
    dialog.setHtml();
    dialog.show();
  }

  public static void showAndroidNotSupported(Context context, String model) {
    NotifyDialog dialog = DialogFactory.createNotifyDialog(context);
    // The caller's model text is put into the feature_not_support_android format string before the
    // dialog is shown in HTML mode.
    dialog.setMessage(ResourceUtils.getString(R.string.feature_not_support_android, model));
    dialog.setPositiveButton(R.string.ok, null);
    dialog.setHtml();
    dialog.show();
  }

  public static void showUnsupportedDevice(Context context, Device device) {
    // Types 0 and 4 map to the PC message, 2 and 5 to iOS, and 1 and 3 to Android; any other type
    // shows no dialog at all.
    if (device.type == 0 || device.type == 4) {
      GeofenceDialogs.showPcNotSupported(context);
    }
    else if (device.type == 2 || device.type == 5) {
      GeofenceDialogs.showIosNotSupported(context);
    }
    else if (device.type == 1 || device.type == 3) {
      // The Android message names the device through DeviceErrorMessages.getMessage(device.model),
      // not the raw model string.
      GeofenceDialogs.showAndroidNotSupported(context, DeviceErrorMessages.getMessage(device.model));
    }
  }

  public static void showLocationOffDialog(final Context context) {
    NotifyDialog dlg = DialogFactory.createNotifyDialog(context);
    dlg.setTitle(R.string.error);
    dlg.setMessage(R.string.location_service_off_content);
    dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Starting the settings activity can throw, for example ActivityNotFoundException when
        // nothing handles the action; the catch swallows any such exception so the dialog is still
        // dismissed.
        try {
          context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (Exception e) {
          // ignore
        }
        dialog.dismiss();
      }
    });
    dlg.setNegativeButton(R.string.cancel, null);
    dlg.show();
  }

  public static NotifyDialog showWrongLocationModeDialog(final Context context) {
    NotifyDialog dlg = DialogFactory.createNotifyDialog(context);
    dlg.setTitle(R.string.wrong_location_mode_title);
    // Three strings are joined with <br> and non-breaking spaces so the two accepted location
    // modes appear as indented dash items under the main text; the setHtml call below is what lets
    // this markup render.
    dlg.setMessage(ResourceUtils.getString(R.string.wrong_location_mode_content)
      + "<br>&nbsp;&nbsp;-&nbsp;&nbsp;" + ResourceUtils.getString(R.string.location_mode_high_accuracy)
      + "<br>&nbsp;&nbsp;-&nbsp;&nbsp;" + ResourceUtils.getString(R.string.location_mode_battery_saving));
    dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        try {
          context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (Exception e) {
          // ignore
        }
        dialog.dismiss();
      }
    });
    dlg.setNegativeButton(R.string.cancel, null);
    dlg.setHtml();
    dlg.show();
    // Returned so the caller can hold a reference to the dialog that is already showing.
    return dlg;
  }

}
