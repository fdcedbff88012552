package com.miladex.map;

import com.miladex.base.ResourceUtils;
import com.miladex.base.UploadQueue;
import com.miladex.login.LoginUtils;
import com.miladex.model.DaoHelper;
import com.miladex.model.Recording;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Where location recordings are kept, and what is being uploaded.
 */
public class UploadHelper {
    private static UploadHelper instance;

    public static UploadHelper getInstance() {
        if (instance == null) {
            instance = new UploadHelper();
        }
        return instance;
    }

    public String getDirectory() {
        File dir = new File(ResourceUtils.getContext().getFilesDir(), "location");
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * The row of the file; for a file on disk with no row, a new location recording of this user
     * (not stored). Null when there is neither.
     */
    public static Recording loadRecording(File file) {
        List<Recording> rows = DaoHelper.get().getRecording(file.getPath());
        if (!rows.isEmpty()) {
            return rows.get(0);
        }
        if (!file.exists()) {
            return null;
        }
        Recording recording = new Recording();
        recording.setFilename(file.getPath());
        recording.setNickname(LoginUtils.getUserId());
        recording.setType(1);
        recording.setDate(new Date(file.lastModified()));
        recording.setModifydate(new Date(file.lastModified()));
        recording.setSize(file.length());
        return recording;
    }

    public static boolean isUploading(String path) {
        return RecordingManager.getInstance().isUploading(path) || UploadQueue.get().isUploading(path);
    }
}
