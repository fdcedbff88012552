/*
 * Supplies the video-recording side of cloud sync. It provides a fixed app folder name and MIME
 * type, a Drive search query for video files under given parents, and lookup of local recordings
 * in RecordingFileStore by path. It forwards sync results to UploadQueue and DaoHelper. Sync and
 * file updates are announced on the EventBus, and new or deleted recordings are logged through
 * EventLogger and DocEventSender with the signed-in user's email. An account change stores the
 * email and starts the location manager through CloudStorageFactory.
 */
package com.miladex.storage;

import android.text.TextUtils;

import com.miladex.base.AccountPrefs;
import com.miladex.base.UploadQueue;
import com.miladex.eventbus.EventBus;
import com.miladex.login.LoginUtils;
import com.miladex.model.DaoHelper;
import com.miladex.model.Recording;
import com.miladex.recording.RecordingFileStore;
import com.miladex.storage.cloud.GoogleDriveStorage;
import com.miladex.storage.event.CloudSynced;
import com.miladex.storage.event.FileUpdateEvent;
import com.miladex.storage.firestore.DocEventSender;
import com.miladex.storage.model.CloudFile;
import com.miladex.util.EventLogger;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Storage callback for video recordings; its storage type is 0.
 */
public class TrackViewStorageCallback implements StorageCallback {
    @Override
    public String getAccountId() {
        return null;
    }

    @Override
    public String getAppFolderName() {
        return "TrackView";
    }

    /**
     * A null or empty parent gives an empty query. For "a,b" the result is "mimeType contains
     * 'video' and trashed=false and ('a' in parents or 'b' in parents)".
     */
    @Override
    public String buildFileQuery(String parent) {
        if (TextUtils.isEmpty(parent)) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        builder.append("mimeType contains 'video' and trashed=false");

        if (parent.contains(",")) {
            // several parent folders, comma separated
            String[] parents = parent.split(",");

            // String.split keeps empty strings between commas, so "a,,b" adds an '' in parents
            // term, while trailing empty strings are dropped.
            for (int idx = 0; idx < parents.length; ++idx) {
                // The first id is joined with " and (", every later one with " or ", and ")" closes
                // the group.
                if (idx == 0) {
                    builder.append(" and (")
                            .append("'")
                            .append(parents[idx])
                            .append("'")
                            .append(" in parents");
                } else {
                    builder.append(" or ")
                            .append("'")
                            .append(parents[idx])
                            .append("'")
                            .append(" in parents");
                }
            }
            builder.append(")");
        } else {
            builder.append(" and ")
                    .append("'")
                    .append(parent)
                    .append("'")
                    .append(" in parents");
        }



        return builder.toString();
    }

    @Override
    public String getAppFolderQuery() {
        // Matches the app folder by exact name among folders that are not in the trash.
        return "name='TrackView' and trashed=false and mimeType contains 'apps.folder'";
    }

    @Override
    public void onSynced() {
        // The event carries true and this callback's storage type, so listeners can tell which
        // storage finished syncing.
        EventBus.post(new CloudSynced(true, getStorageType()));
    }

    @Override
    public String getAccountEmail() {
        return AccountPrefs.getAccountEmail();
    }

    @Override
    public String getAccountFolderId() {
        return GoogleDriveStorage.firstFolderId(AccountPrefs.getAccountEmail());
    }

    @Override
    public Recording findRecording(String filePath) {
        // A bare name is prefixed with the recordings directory, and a path that already contains
        // that directory anywhere is used as given; for example, "clip.mp4" becomes "<recordings
        // dir>/clip.mp4".
        if (!filePath.contains(RecordingFileStore.getRecordingsDir())) {
            filePath = RecordingFileStore.getRecordingsDir() + "/" + filePath;
        }
        return RecordingFileStore.findRecording(new File(filePath));
    }

    @Override
    public void syncRecordings(List<Recording> recordings, boolean reset) {
        // On reset the queue is emptied first, so updateRecordings then works from an empty queue.
        if (reset) {
            UploadQueue.get().clear();
        }

        UploadQueue.get().updateRecordings(recordings);
    }

    @Override
    public String getMimeType() {
        return "video/mp4";
    }

    @Override
    public void onFileUpdated() {
        EventBus.post(new FileUpdateEvent(getStorageType()));
    }

    /**
     * Logs the same pair to EventLogger with "::" and through DocEventSender with "&&&".
     */
    @Override
    public void onFileSynced(CloudFile sourceFile, Recording recording, boolean userRecording) {
        // The key comes from UploadQueue for this recording, so both log channels identify it the
        // same way.
        String fileIds = UploadQueue.get().getRecordingKey(recording);
        String userEmail = LoginUtils.getUserEmail();
        EventLogger.log("new_recording", String.format(Locale.US, "%s::%s", userEmail, fileIds));
        DocEventSender.getInstance().send("new_recording::", String.format(Locale.US, "%s&&&%s", userEmail, fileIds));

        // Only a user recording that RecordingFileStore deems uploadable has its pending flag
        // cleared, keyed by the remote file name.
        if (RecordingFileStore.isUploadable(recording) && userRecording) {
            UploadQueue.get().setPending(sourceFile.getName(), false);
        }
    }

    @Override
    public int getStorageType() {
        return 0;
    }

    /**
     * Stores the new email, then starts the location manager, not the cloud one.
     */
    @Override
    public void onAccountChanged(String account) {
        AccountPrefs.setAccountEmail(account);
        CloudStorageFactory.startLocation();
    }

    @Override
    public String getRecordingDir() {
        return RecordingFileStore.getRecordingsDir();
    }

    @Override
    public String getRootPath() {
        return "";
    }

    @Override
    public void clearSyncCache() {
        // Empties the UploadQueue, whereas clearUploadQueue clears the upload records held by
        // DaoHelper.
        UploadQueue.get().clear();
    }

    @Override
    public void onRecordingDeleted(String fileId) {
        String userEmail = LoginUtils.getUserEmail();
        // Uses the same two log channels and separators as onFileSynced, but carries the remote
        // file id instead of a queue key.
        EventLogger.log("delete_recording", String.format(Locale.US, "%s::%s", userEmail, fileId));
        DocEventSender.getInstance().send("delete_recording::", String.format(Locale.US, "%s&&&%s", userEmail, fileId));
    }

    /**
     * Progress is keyed by the full "<dir>/<name>" path, the same form findRecording builds. The
     * status and upload type are also written to the recording's row.
     */
    @Override
    public void updateUploadProgress(String fileName, int status, int uploadType) {
        UploadQueue.get().updateProgress(getRecordingDir() + "/" + fileName, status, uploadType);
        DaoHelper.get().updateRecording(getRecordingDir() + "/" + fileName, status, uploadType);
    }

    @Override
    public void clearUploadQueue() {
        // Passes storage type 0, so DaoHelper clears uploads for this callback's type.
        DaoHelper.get().clearUpload(getStorageType());
    }
}
