package com.miladex.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.miladex.base.AccountPrefs;
import com.miladex.base.RecordingSource;
import com.miladex.event.RecordingsChangedEvent;
import com.miladex.eventbus.EventBus;
import com.miladex.eventbus.StorageChangedEvent;
import com.miladex.model.DaoHelper;
import com.miladex.model.Recording;
import com.miladex.storage.CloudStorageFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Location recordings (type 1) by bare file name, grouped in folders by the recording's nickname
 * (the device's user id). The files are in UploadHelper's directory; a preview is a ".png" or
 * ".jpg" of the same name beside a recording. The DaoHelper rows are read on first use; cloud
 * syncs add to them.
 */
public class RecordingManager implements RecordingSource {
    /**
     * The names of the recordings the user deleted from the list, in this install's prefs, apart
     * from the rows, whose STATUS is the upload status.
     */
    static final String KEY_DELETED = "deleted_location_recordings";

    private static RecordingManager instance;

    private final Map<String, Recording> recordings = new LinkedHashMap<>();
    private final Map<String, int[]> progress = new HashMap<>();
    private boolean loaded = false;

    public static RecordingManager getInstance() {
        if (instance == null) {
            instance = new RecordingManager();
        }
        return instance;
    }

    private void ensureLoaded() {
        if (!loaded) {
            loaded = true;
            for (Recording recording : DaoHelper.get().getRecordingsByType(1)) {
                recordings.put(nameOf(recording), recording);
            }
        }
    }

    private static String nameOf(Recording recording) {
        return new File(recording.getFilename()).getName();
    }

    private static Set<String> getDeleted() {
        return AccountPrefs.getLocalPrefs().getStringSet(KEY_DELETED, new HashSet<String>());
    }

    private static boolean isDeleted(Recording recording) {
        return getDeleted().contains(nameOf(recording));
    }

    /**
     * Forgets the cached recordings; the next read loads the rows again.
     */
    public void clear() {
        recordings.clear();
        loaded = false;
    }

    public void addAll(List<Recording> items) {
        ensureLoaded();
        for (Recording recording : items) {
            recordings.put(nameOf(recording), recording);
        }
    }

    public String add(Recording recording) {
        ensureLoaded();
        String name = nameOf(recording);
        recordings.put(name, recording);
        return name;
    }

    public Recording getRecording(String name) {
        ensureLoaded();
        return recordings.get(name);
    }

    @Override
    public List<String> getFolders() {
        ensureLoaded();
        TreeSet<String> folders = new TreeSet<>();
        for (Recording recording : recordings.values()) {
            if (!isDeleted(recording) && recording.getNickname() != null) {
                folders.add(recording.getNickname());
            }
        }
        return new ArrayList<>(folders);
    }

    public int getCount(String folder) {
        return getRecordings(folder).size();
    }

    /**
     * The names of the folder's recordings that are not deleted, newest first.
     */
    public List<String> getRecordings(String folder) {
        ensureLoaded();
        List<Recording> found = new ArrayList<>();
        for (Recording recording : recordings.values()) {
            if (!isDeleted(recording) && folder != null && folder.equals(recording.getNickname())) {
                found.add(recording);
            }
        }
        return RecordingSource.namesNewestFirst(found);
    }

    public List<String> getFiles(String folder) {
        return getRecordings(folder);
    }

    @Override
    public int getFileCount(String folder) {
        return getCount(folder);
    }

    @Override
    public File getFile(String name) {
        return new File(UploadHelper.getInstance().getDirectory(), name);
    }

    /**
     * Marks the recording deleted (its row and file are kept), so it leaves the lists, which
     * reload.
     */
    public void setDeleted(String name, boolean deleted) {
        Recording recording = getRecording(name);
        if (recording == null) {
            return;
        }
        Set<String> names = new HashSet<>(getDeleted());
        if (deleted) {
            names.add(name);
        } else {
            names.remove(name);
        }
        AccountPrefs.getLocalPrefs().edit().putStringSet(KEY_DELETED, names).apply();
        EventBus.post(new StorageChangedEvent(getStorageType()));
        EventBus.post(new RecordingsChangedEvent());
    }

    /**
     * Decodes the preview beside the recording at about w x h; without one the view keeps its
     * image.
     */
    public void loadImage(String name, ImageView view, int width, int height) {
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        File image = new File(UploadHelper.getInstance().getDirectory(), base + ".png");
        if (!image.exists()) {
            image = new File(UploadHelper.getInstance().getDirectory(), base + ".jpg");
        }
        if (!image.exists()) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), options);
        int sample = 1;
        while (width > 0 && height > 0
                && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath(), options);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }

    /**
     * Fetches a recording that is only in the cloud.
     */
    public void openRecording(String name) {
        CloudStorageFactory.getLocationStorage().downloadFile(name);
    }

    @Override
    public void download(String name) {
        openRecording(name);
    }

    @Override
    public void delete(String name, boolean includeCloud) {
        setDeleted(name, true);
    }

    @Override
    public boolean upload(String name, int type) {
        CloudStorageFactory.getLocationStorage().uploadFile(name, type);
        return true;
    }

    @Override
    public int getStorageType() {
        return 1;
    }

    public void updateProgress(String path, int status, int uploadType) {
        progress.put(path, new int[]{status, uploadType});
    }

    /**
     * The storage reports status 1 when an upload starts and 2 when it stops on an error.
     */
    public boolean isUploading(String path) {
        int[] value = progress.get(path);
        return value != null && value[0] == 1;
    }
}
