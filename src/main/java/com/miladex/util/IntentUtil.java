/*
 * Starts other apps' activities for a URL or a local file, and keeps the screen on during
 * playback. Both open methods go through start, which first checks that some activity resolves the
 * intent. If none does, start logs and returns quietly; otherwise it adds the new-task flag when
 * the context is not an activity. canResolve uses the context from ResourceUtils, not the
 * caller's.
 */
package com.miladex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.miladex.base.ResourceUtils;

import java.io.File;

public class IntentUtil {

    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens a file in the app that views its type. */
    public static void openFile(Context context, String path) {
        File file = new File(path);
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type != null ? type : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, intent);
    }

    public static boolean canResolve(Intent intent) {
        return intent.resolveActivity(ResourceUtils.getContext().getPackageManager()) != null;
    }

    /** The screen stays on while a recording plays. */
    public static void onPlaybackStarted(Activity activity) {
        // The flag holds only for this activity's window and only until onPlaybackStopped clears
        // it.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void onPlaybackStopped(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private static void start(Context context, Intent intent) {
        if (!canResolve(intent)) {
            Logger.info("no app for %s", intent);
            return;
        }
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-activity context throws unless
            // FLAG_ACTIVITY_NEW_TASK is set.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
