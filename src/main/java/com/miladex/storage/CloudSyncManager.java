/*
 * Base class for a storage backend: every operation is a no-op by default, for subclasses to
 * override, and the shared logic reconciles a remote listing with local data. updateFileStates
 * keeps only the files that the callback maps to a local Recording. It caches them by name,
 * advances each one's stored state in FileStateStore, and passes the matched recordings to
 * LocationHistoryManager and then to callback.syncRecordings. The callback must be set by the
 * subclass before any state method runs, because each of these methods reads
 * callback.getStorageType().
 */
package com.miladex.storage;

import android.content.Context;

import com.android.volley.Response;
import com.miladex.map.locationhistory.LocationHistoryManager;
import com.miladex.model.Recording;
import com.miladex.storage.model.CloudFile;
import com.miladex.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CloudSyncManager {

    /**
     * Cache of remote files keyed by name; filled only by updateFileStates and emptied there on
     * reset.
     */
    protected Map<String, CloudFile> cloudFiles = new ConcurrentHashMap<>();
    protected StorageCallback callback;

    public StorageCallback getCallback() {
        return callback;
    }

    public void onStart() {}

    public void onStop() {}

    public void onReset() {}

    public void makeDirectory(String folderId, String folderName) {}

    public void deleteFile(String filePath) {}

    public void deleteCloudFile(CloudFile cloudFile, String fileId, Response.Listener listener) {}

    public void deleteFileById(String fileName, String fileId) {}

    public void deleteFileByPath(String fileName, String fileId, Response.Listener listener) {}

    public void uploadFile(String fileName, int uploadType) {}

    public void queueUpload(String fileName, int uploadType) {}

    public void uploadFileWithCallback(String fileName, int uploadType, Response.Listener<CloudFile> listener, Response.ErrorListener errorListener) {}

    public void updateContent(String fileId, String localPath, int uploadType, Response.Listener listener, Response.ErrorListener errorListener) {}

    public void renameFile(String fileId, String oldName, String newName, Response.Listener listener, Response.ErrorListener errorListener) {}

    public void downloadFile(String fileName) {}

    public void onAttachContext(Context context) {}

    public void onDetachContext(Context context) {}

    public CloudFile getCloudFile(String fileName) {
        return cloudFiles.get(fileName);
    }

    public void syncFolderContents(String parentId, boolean reset) {}

    public void continuePendingUploads() {}

    public void cancelUploads() {}

    public void clearState() {}

    public void updateFileStates(List<CloudFile> files, boolean reset) {

        // A null or empty listing without reset returns at once, leaving the cache and callback
        // untouched; with reset, the same empty listing still clears everything and calls
        // syncRecordings with no recordings.
        if (!reset && (files == null || files.size() == 0)) {
            return;
        }

        // On reset, the cache and the stored states for this callback's storage type are wiped
        // before the new listing is applied.
        if (reset) {
            cloudFiles.clear();
            FileStateStore.clearFileStates(callback.getStorageType());
        }

        List<Recording> recordings = new ArrayList<>();

        if (null != files && files.size() != 0) {
            for (CloudFile file : files) {
                Recording recording = callback.findRecording(file.getName());
                // A remote file with no matching local recording is skipped and is neither cached
                // nor given a state.
                if (recording != null) {
                    recordings.add(recording);
                    cloudFiles.put(file.getName(), file);
                    updateFileState(file);
                    LocationHistoryManager.getInstance().updateRecording(file, recording);
                }
            }
            LocationHistoryManager.getInstance().updateRecordings(recordings);
        }

        Logger.log("Cloud", "updateFileStates %d", files == null ? 0 : files.size());
        callback.syncRecordings(recordings, reset);
    }

    public void updateFileState(CloudFile file) {
        // A file with no stored state is set to 1, a file at 0 moves to 3, and any other state is
        // left as it is, so listing the same file again does not change a state past those two.
        switch (FileStateStore.getState(file.getName(), callback.getStorageType())) {
            case FileStateStore.STATE_UNKNOWN:
                FileStateStore.setState(file.getName(), 1, callback.getStorageType());
                break;
            case 0:
                FileStateStore.setState(file.getName(), 3, callback.getStorageType());
                break;
            default:
                break;
        }
    }

    public void setFileStateAndRefresh(String fileName, int newState) {
        // The state is written before onFileUpdated, so listeners that read the store see the new
        // value.
        FileStateStore.setState(fileName, newState, callback.getStorageType());
        callback.onFileUpdated();
    }
}
