/*
 * The contract through which a storage manager asks the app for account data, folder and query
 * strings, local recordings and paths. It is also how the manager reports syncs, file updates,
 * deletions and upload progress back to the app. getStorageType is the key under which
 * CloudSyncManager keeps this implementation's states in FileStateStore.
 */
package com.miladex.storage;

import com.miladex.model.Recording;
import com.miladex.storage.model.CloudFile;

import java.util.List;

/**
 * App specific operations used by the cloud storage managers.
 */
public interface StorageCallback {
    String getAccountId();

    String getAppFolderName();

    String buildFileQuery(String folderIds);

    String getAppFolderQuery();

    void onSynced();

    String getAccountEmail();

    String getAccountFolderId();

    Recording findRecording(String filePath);

    void syncRecordings(List<Recording> localListing, boolean refresh);

    String getMimeType();

    void onFileUpdated();

    void onFileSynced(CloudFile cloudFile, Recording recording, boolean userRecording);

    int getStorageType();

    void onAccountChanged(String accountId);

    String getRecordingDir();

    String getRootPath();

    void clearSyncCache();

    void onRecordingDeleted(String fileId);

    void updateUploadProgress(String fileName, int status, int uploadType);

    void clearUploadQueue();
}
