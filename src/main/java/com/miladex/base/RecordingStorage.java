package com.miladex.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.miladex.eventbus.EventBus;
import com.miladex.eventbus.StorageChangedEvent;
import com.miladex.model.DaoHelper;
import com.miladex.model.Recording;
import com.miladex.recording.RecordingFileStore;
import com.miladex.storage.CloudStorageFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Video recordings (type 0). Each is a file in RecordingFileStore's directory with a DaoHelper row
 * (filename = full path, nickname = the device folder). A thumbnail is a ".jpg" of the same name
 * beside it.
 */
public class RecordingStorage implements RecordingSource {
    /**
     * At most this many uploads wait in the queue; RecordingFileListFragment quotes it.
     */
    public static final int UPLOAD_LIMIT = 100;

    private static RecordingStorage instance;

    public static RecordingStorage getInstance() {
        if (instance == null) {
            instance = new RecordingStorage();
        }
        return instance;
    }

    private List<Recording> getRecordings() {
        return DaoHelper.get().getRecordingsByType(0);
    }

    @Override
    public List<String> getFolders() {
        TreeSet<String> folders = new TreeSet<>();
        for (Recording recording : getRecordings()) {
            if (recording.getNickname() != null) {
                folders.add(recording.getNickname());
            }
        }
        return new ArrayList<>(folders);
    }

    @Override
    public int getFileCount(String folder) {
        return getFiles(folder).size();
    }

    /**
     * The bare file names of the folder's recordings, newest first.
     */
    @Override
    public List<String> getFiles(String folder) {
        List<Recording> recordings = new ArrayList<>();
        for (Recording recording : getRecordings()) {
            if (folder != null && folder.equals(recording.getNickname())) {
                recordings.add(recording);
            }
        }
        return RecordingSource.namesNewestFirst(recordings);
    }

    @Override
    public File getFile(String name) {
        return new File(RecordingFileStore.getRecordingsDir(), name);
    }

    /**
     * The row of a recording, or null when it has none.
     */
    public Recording getRecording(String name) {
        List<Recording> rows = DaoHelper.get().getRecording(getFile(name).getPath());
        return rows.isEmpty() ? null : rows.get(0);
    }

    File getThumbnail(String name) {
        int dot = name.lastIndexOf('.');
        return new File(RecordingFileStore.getRecordingsDir(),
                (dot < 0 ? name : name.substring(0, dot)) + ".jpg");
    }

    /**
     * Shows the thumbnail kept beside the recording; without one the view keeps its image.
     */
    public void loadThumbnail(String name, ImageView view) {
        File thumbnail = getThumbnail(name);
        if (thumbnail.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(thumbnail.getPath());
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void download(String name) {
        CloudStorageFactory.getCloudStorage().downloadFile(name);
    }

    /**
     * Removes the file, its thumbnail and its rows; with includeCloud and the cloud on, the cloud
     * copy too. Lists of this storage type reload on the StorageChangedEvent.
     */
    @Override
    public void delete(String name, boolean includeCloud) {
        File file = getFile(name);
        file.delete();
        getThumbnail(name).delete();
        for (Recording recording : DaoHelper.get().getRecording(file.getPath())) {
            DaoHelper.get().deleteRecording(recording.getId());
        }
        if (includeCloud && AccountPrefs.isCloudEnabled()) {
            CloudStorageFactory.getCloudStorage().deleteFile(name);
        }
        EventBus.post(new StorageChangedEvent(getStorageType()));
    }

    /**
     * False when the upload queue already holds UPLOAD_LIMIT recordings.
     */
    @Override
    public boolean upload(String name, int type) {
        if (!UploadQueue.get().add(name)) {
            return false;
        }
        CloudStorageFactory.getCloudStorage().uploadFile(name, type);
        return true;
    }

    @Override
    public int getStorageType() {
        return 0;
    }
}
