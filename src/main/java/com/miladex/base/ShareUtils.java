package com.miladex.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Shares a local video recording through the system chooser.
 */
public class ShareUtils {
    /**
     * The FileProvider authority declared in the manifest for the recordings directory.
     */
    public static final String AUTHORITY = "net.cybrook.trackviex.fileprovider";

    public static void share(Context context, String name) {
        File file = RecordingStorage.getInstance().getFile(name);
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
