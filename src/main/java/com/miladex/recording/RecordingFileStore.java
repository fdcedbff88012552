package com.miladex.recording;

import com.miladex.base.ResourceUtils;
import com.miladex.model.DaoHelper;
import com.miladex.model.Recording;

import java.io.File;
import java.util.List;

/**
 * The directory of video recordings and their rows.
 */
public class RecordingFileStore {

    public static String getRecordingsDir() {
        File dir = new File(ResourceUtils.getContext().getFilesDir(), "recordings");
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * The row whose filename is this file's path, or null.
     */
    public static Recording findRecording(File file) {
        List<Recording> rows = DaoHelper.get().getRecording(file.getPath());
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Only a recording whose file is on this device can be uploaded.
     */
    public static boolean isUploadable(Recording recording) {
        return recording != null && recording.getFilename() != null
                && new File(recording.getFilename()).exists();
    }
}
