/*
 * Supplies the settings and callbacks a cloud storage layer needs for location recordings kept in
 * a Google Drive folder named "Location". It builds Drive search queries from comma-separated
 * folder ids stored in AccountPrefs. It resolves file names against the upload directory. Sync
 * results are forwarded to RecordingManager, the DAO, event logging and the event bus. Its storage
 * type is 1, which tags the upload queue it clears and the events it posts.
 */
package com.miladex.storage;

import android.text.TextUtils;

import com.miladex.base.AccountPrefs;
import com.miladex.eventbus.EventBus;
import com.miladex.login.LoginUtils;
import com.miladex.map.RecordingManager;
import com.miladex.map.UploadHelper;
import com.miladex.model.DaoHelper;
import com.miladex.model.Recording;
import com.miladex.storage.cloud.GoogleDriveStorage;
import com.miladex.storage.event.CloudSynced;
import com.miladex.storage.event.FileUpdateEvent;
import com.miladex.storage.firestore.DocEventSender;
import com.miladex.storage.model.CloudFile;
import com.miladex.util.EventLogger;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class LocationStorageProvider implements StorageCallback {

    @Override
    public String getAccountId() {
        // Uses only the first of the stored app folder ids.
        return GoogleDriveStorage.firstFolderId(AccountPrefs.getAppFolderIds());
    }

    @Override
    public String getMimeType() {
        return "text/plain";
    }

    @Override
    public String getAppFolderName() {
        return "Location";
    }

    @Override
    public String buildFileQuery(String id) {
        // A null or empty id gives an empty query.
        if (TextUtils.isEmpty(id)) {
            return "";
        }

        StringBuilder query = new StringBuilder();
        // Comma-separated ids become ORed parent clauses in parentheses. For example, "a,b" gives
        // "('a' in parents or 'b' in parents) and trashed=false".
        if (id.contains(",")) {
            String[] dirIds = id.split(",");
            for (int i = 0; i < dirIds.length; i++) {
                if (i == 0) {
                    query.append("('")
                            .append(dirIds[i])
                            .append("'")
                            .append(" in parents");
                } else {
                    query.append(" or '")
                            .append(dirIds[i])
                            .append("'")
                            .append(" in parents");
                }
            }
            query.append(")");
        } else {
            // A single id "a" ends up as "'a' in parents and trashed=false".
            query.append("'").append(id).append("'").append(" in parents");
        }

        query.append(" and trashed=false");
        return query.toString();
    }

    @Override
    public String getAppFolderQuery() {
        StringBuilder query = new StringBuilder();
        // Example with app folder ids "x,y": "name='Location' and ('x' in parents or 'y' in
        // parents) and trashed=false and mimeType contains 'apps.folder'".
        query.append("name='Location'");

        // The parent clause is added only when app folder ids are stored. Without them, the query
        // matches the folder name under any parent.
        if (!TextUtils.isEmpty(AccountPrefs.getAppFolderIds())) {
            String[] dirIds = AccountPrefs.getAppFolderIds().split(",");
            for (int i = 0; i < dirIds.length; i++) {
                if (i == 0) {
                    query.append(" and (")
                            .append("'").append(dirIds[i]).append("'")
                            .append(" in parents");
                } else {
                    query.append(" or '").append(dirIds[i]).append("'")
                            .append(" in parents");
                }
            }
            query.append(")");
        }

        // Limits the match to folders that are not in the trash.
        query.append(" and trashed=false")
                .append(" and mimeType contains 'apps.folder'");
        return query.toString();
    }

    @Override
    public String getAccountEmail() {
        // Returns the stored location folder ids, the value that onAccountChanged writes, not an
        // address.
        return AccountPrefs.getLocationFolderIds();
    }

    @Override
    public String getAccountFolderId() {
        // Uses only the first of the stored location folder ids.
        return GoogleDriveStorage.firstFolderId(AccountPrefs.getLocationFolderIds());
    }

    @Override
    public String getRecordingDir() {
        return UploadHelper.getInstance().getDirectory();
    }

    @Override
    public String getRootPath() {
        return "Location";
    }

    @Override
    public void updateUploadProgress(String fileName, int status, int uploadType) {
        // Progress is keyed by the full path, recording directory plus "/" plus fileName. The
        // status and upload type are also written to the recording's row.
        RecordingManager.getInstance().updateProgress(getRecordingDir() + "/" + fileName, status, uploadType);
        DaoHelper.get().updateRecording(getRecordingDir() + "/" + fileName, status, uploadType);
    }

    @Override
    public Recording findRecording(String path) {
        // The path is resolved relative to the recording directory.
        File file = new File(getRecordingDir(), path);
        return UploadHelper.loadRecording(file);
    }

    @Override
    public void clearUploadQueue() {
        // Clears only the upload entries tagged with this provider's storage type, 1.
        DaoHelper.get().clearUpload(getStorageType());
    }

    @Override
    public void clearSyncCache() {
        RecordingManager.getInstance().clear();
    }

    @Override
    public void syncRecordings(List<Recording> items, boolean clearCache) {
        // When clearCache is false, the new items are added to those already held.
        if (clearCache) {
            RecordingManager.getInstance().clear();
        }

        RecordingManager.getInstance().addAll(items);
    }

    @Override
    public int getStorageType() {
        return 1;
    }

    @Override
    public void onFileSynced(CloudFile cloudFile,
                             Recording recording, boolean userRecording) {
        // add returns the name used in both events. uid and name are joined by "::" for the log
        // and "&&&" for the document, so uid "u1" and name "n" give "u1::n" and "u1&&&n".
        String name = RecordingManager.getInstance().add(recording);
        String uid = LoginUtils.getUserId();
        EventLogger.log("new_loc_recording", String.format(Locale.US, "%s::%s", uid, name));
        DocEventSender.getInstance().send("new_loc_recording::", String.format(Locale.US, "%s&&&%s", uid, name));
    }

    @Override
    public void onFileUpdated() {
        // The type lets subscribers tell location updates apart from other storage types.
        EventBus.post(new FileUpdateEvent(getStorageType()));
    }

    @Override
    public void onSynced() {
        // Posted sticky, so a subscriber that registers later still receives the last sync state.
        EventBus.postSticky(new CloudSynced(true, getStorageType()));
    }

    @Override
    public void onRecordingDeleted(String item) {
        // Uses the same key formats as onFileSynced, with the deleted item in place of the name.
        String uid = LoginUtils.getUserId();
        EventLogger.log("delete_loc_recording", String.format(Locale.US, "%s::%s", uid, item));
        DocEventSender.getInstance().send("delete_loc_recording::", String.format(Locale.US, "%s&&&%s", uid, item));
    }

    @Override
    public void onAccountChanged(String newAccountId) {
        // Replaces the location folder ids that getAccountEmail and getAccountFolderId read.
        AccountPrefs.setLocationFolderIds(newAccountId);
    }
}
