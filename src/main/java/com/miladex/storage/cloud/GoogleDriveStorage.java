/*
 * Syncs recordings with Google Drive through Volley requests that DriveApi builds and Network
 * queues. onStart calls onReset, which lists the app folder. A found or newly made folder goes to
 * onRootFolderSet, which informs the callback, lists the folder's files and restarts pending
 * uploads; a failed check is retried after ten minutes on the main thread. Uploads use resumable
 * sessions kept in uploadSessions by file name, and a 308 reply resumes after the byte range it
 * reports. Downloads append chunks to a file in the recording directory until its length equals
 * the cloud size, and upload progress goes to the callback as 1 (started), 3 (done) or 2 (failed).
 */
package com.miladex.storage.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miladex.analytics.Analytics;
import com.miladex.base.AccountPrefs;
import com.miladex.base.FeatureFlags;
import com.miladex.eventbus.EventBus;
import com.miladex.map.UploadHelper;
import com.miladex.map.locationhistory.LocationHistoryManager;
import com.miladex.model.DaoHelper;
import com.miladex.model.Recording;
import com.miladex.network.ChunkDownloadRequest;
import com.miladex.network.Network;
import com.miladex.network.NetworkStatus;
import com.miladex.network.ResumableUploadRequest;
import com.miladex.storage.CloudSyncManager;
import com.miladex.storage.DriveApi;
import com.miladex.storage.DriveRequests;
import com.miladex.storage.RetryPolicy;
import com.miladex.storage.StorageCallback;
import com.miladex.storage.TrackViewStorageCallback;
import com.miladex.storage.event.CloudMakeDirEvent;
import com.miladex.storage.model.CloudFile;
import com.miladex.storage.model.CloudFileList;
import com.miladex.storage.request.CloudRequest;
import com.miladex.storage.request.DriveJsonRequest;
import com.miladex.util.ErrorReporter;
import com.miladex.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleDriveStorage extends CloudSyncManager {

    /**
     * Builds every Drive request, and is set up with the callback's MIME type.
     */
    DriveApi requestFactory;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Map<String, String> requestHeaders = new HashMap<>();

    /**
     * The callback must be non-null, because getMimeType is called on it at once.
     */
    public GoogleDriveStorage(StorageCallback callback) {
        this.callback = callback;
        requestFactory = new DriveApi(callback.getMimeType());
    }

    /**
     * Starts only when an access token exists. onStop rebuilds requestHeaders, which nothing reads;
     * each request takes the current token from DriveApi.getAuthHeaders.
     */
    @Override
    public void onStart() {
        if (!TextUtils.isEmpty(AccountPrefs.getAccessToken())) {
            onStop();
            onReset();
        }
    }

    /**
     * A null response body counts as failure: it posts CloudMakeDirEvent with 2 and schedules a
     * root recheck. Success posts 1 and offers the new folder id as root through
     * setRootFolderIfChanged.
     */
    @Override
    public void makeDirectory(final String parentId, final String name) {
        Response.Listener<CloudFile> listener = new Response.Listener<CloudFile>() {
            @Override
            public void onResponse(CloudFile remoteFile) {
                handleResponse(remoteFile);
            }

            public void handleResponse(CloudFile remoteFile) {
                if (remoteFile == null) {
                    Logger.info("Cloud", "makeDir " + name + " response null !!!");
                    scheduleRootCheck();
                    EventBus.post(new CloudMakeDirEvent(2, parentId, name));
                } else {
                    Logger.info("Cloud", "makeDir " + name + " succeed !!!");
                    Logger.debug("Created folder %s", name);
                    setRootFolderIfChanged(remoteFile.getId());
                    EventBus.post(new CloudMakeDirEvent(1, parentId, name));
                }
            }
        };
        // The error listener extends CreateFolderRequest, so its base handling runs before the
        // failure event. Unlike a null response, an error schedules no recheck.
        DriveRequests.CreateFolderRequest errListener = new DriveRequests.CreateFolderRequest() {

            @Override
            public void onErrorResponse(VolleyError err) {
                super.onErrorResponse(err);
                Logger.info("Cloud", "makeDir " + name + " error !!!");
                EventBus.post(new CloudMakeDirEvent(2, parentId, name));
            }
        };
        Logger.info("Cloud", "makeDir " + name + " start !!!");
        DriveJsonRequest request = requestFactory.createFolderRequest(parentId, name, listener, errListener);
        // The default tag lets onDetachContext cancel this request along with the other non-upload
        // requests.
        request.setTag("REQUEST_TAG_DEFAULT");
        Network.addRequest(request, "makeDir");
    }

    /**
     * deleteFile, deleteFileById and deleteFileByPath each pass missing arguments as null and end
     * in deleteCloudFile with the cached entry for the name.
     */
    @Override
    public void deleteFile(String name) {
        deleteFileById(name, null);
    }

    @Override
    public void deleteFileById(String name, String fileId) {
        deleteFileByPath(name, fileId, null);
    }

    @Override
    public void deleteFileByPath(final String name, String fileId, Response.Listener listener) {
        deleteCloudFile(getCloudFile(name), fileId, listener);
    }

    /**
     * Nothing is sent when neither a cloud file nor a file id is given. The default listener
     * reports the deletion to the callback by file name.
     */
    @Override
    public void deleteCloudFile(final CloudFile file, String fileId, Response.Listener listener) {
        if (file == null && TextUtils.isEmpty(fileId)) {
            return;
        }
        // A file not in the cache is deleted, and reported, by its Drive id.
        final String name = file != null ? file.getName() : fileId;
        Logger.verbose("delete file ---> " + name + " / " + fileId + " / " + file);
        // A caller-supplied listener replaces the default one, so callback.onRecordingDeleted is
        // then not called.
        if (listener == null) {
            listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String resp) {
                    handleResponse(resp);
                }

                public void handleResponse(String resp) {
                    Logger.verbose("Cloud", "Remote file %s deleted", name);
                    callback.onRecordingDeleted(name);
                }
            };
        }
        // The cached file's id takes precedence over the fileId argument.
        CloudRequest request = requestFactory.createDeleteRequest(name, file != null ? file.getId() : fileId, listener);
        request.setTag("REQUEST_TAG_DEFAULT");
        Network.addRequest(request, "deleteFile");
    }

    @Override
    public void updateContent(String fileId, final String name, final int type, final Response.Listener clientListener, final Response.ErrorListener errorListener) {
        // Progress is set to 1 before the request and to 3 on success. Failure reaches only the
        // caller's errorListener.
        callback.updateUploadProgress(name, 1, type);
        Response.Listener<CloudFile> successListener = new Response.Listener<CloudFile>() {
            @Override
            public void onResponse(CloudFile cloudFile) {
                handleResponse(cloudFile);
            }

            public void handleResponse(CloudFile cloudFile) {
                callback.updateUploadProgress(name, 3, type);
                if (clientListener != null) {
                    clientListener.onResponse(cloudFile);
                }
            }
        };
        CloudRequest request = requestFactory.createUploadRequest(fileId, callback.getRecordingDir() + "/" + name, successListener, errorListener);
        // When DriveApi returns no request, nothing is queued and the progress stays at 1.
        if (request != null) {
            // The true flag queues this as a long request, the same form listFiles uses when
            // longRequest is set.
            Network.addRequest(request, true, "updatecontent");
        }
    }

    /**
     * An empty id sends nothing. On success, the cached entry moves from the old name to the new
     * one and takes the new name, but only if the old name was cached.
     */
    @Override
    public void renameFile(final String id, final String name, final String newName, final Response.Listener clientListener, final Response.ErrorListener errorListener) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        Network.addRequest(requestFactory.createRenameRequest(id, newName, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // The entry is renamed, stored under the new key and only then removed from the
                // old one, so it is held by the map at every step.
                if (cloudFiles.get(name) != null) {
                    cloudFiles.get(name).setName(newName);
                    cloudFiles.put(newName, cloudFiles.get(name));
                    cloudFiles.remove(name);
                }
                if (clientListener != null) {
                    clientListener.onResponse(response);
                }
            }
        }, errorListener), "rename");
    }

    @Override
    public void downloadFile(String name) {
        // Offset 0 makes saveDownloadedChunk overwrite any existing local file instead of
        // appending to it.
        downloadFromOffset(name, 0);
    }

    @Override
    public void onAttachContext(Context context) {

    }

    /**
     * clearState marks in-progress uploads as failed and clears the sessions. Default-tagged
     * requests are then cancelled, and both the sync cache and the cached file map are emptied.
     */
    @Override
    public void onDetachContext(Context context) {
        clearState();
        Network.cancelAll("REQUEST_TAG_DEFAULT");
        callback.clearSyncCache();
        if (cloudFiles != null) {
            cloudFiles.clear();
        }
    }

    @Override
    public void onStop() {
        requestHeaders.put("Authorization", "Bearer " + AccountPrefs.getAccessToken());
    }

    @Override
    public void onReset() {
        // A stored account email goes to onRootFolderSet at once, so syncing starts before the
        // folder listing returns. The listing may then replace it through setRootFolderIfChanged.
        String accountId = callback.getAccountEmail();
        if (!TextUtils.isEmpty(accountId)) {
            onRootFolderSet(accountId);
        }
        String path;
        try {
            // The query is URL-encoded, and the results are ordered newest first. If encoding
            // fails, the error is reported and nothing is listed or rescheduled.
            path = "?q=" + URLEncoder.encode(callback.getAppFolderQuery(), "UTF-8") + "&orderBy=createdTime+desc";
        } catch (UnsupportedEncodingException e) {
            ErrorReporter.report(e);
            return;
        }
        Response.Listener<CloudFileList> listener = new Response.Listener<CloudFileList>() {
            @Override
            public void onResponse(CloudFileList fileList) {
                handleResponse(fileList);
            }

            public void handleResponse(CloudFileList fileList) {
                // A non-empty listing offers its ids as root, and the analytics key depends on the
                // callback type. A null or empty listing creates the folder instead.
                if (fileList != null && !fileList.isEmpty()) {
                    Logger.info("Cloud", "check folder  " + callback.getAppFolderName() + " ---> " + fileList.getFiles().size());
                    Analytics.trackParamEvent(callback instanceof TrackViewStorageCallback ? "TRACKVIEW_FOLDER_NUM" : "LOCATION_FOLDER_NUM", String.valueOf(fileList.getFiles().size()));
                    setRootFolderIfChanged(fileList.getFileIds());
                } else {
                    Logger.info("Cloud", "check folder  " + callback.getAppFolderName() + " not exist !!!");
                    Analytics.trackEventNoParams("ERR_FOLDER_EMPTY");
                    createRootFolder();
                }
            }
        };
        // A listing error schedules onReset to run again after the retry delay.
        DriveRequests.ListFilesRequest errorListener = new DriveRequests.ListFilesRequest() {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                Logger.info("Cloud", "check folder  " + callback.getAppFolderName() + " --->  error !!!");
                scheduleRootCheck();
            }
        };
        Logger.info("Cloud", "check folder  " + callback.getAppFolderName() + " start !!!");
        listFilesAsync(path, listener, errorListener);
    }

    /**
     * A short request, since listFiles is called with longRequest false.
     */
    public void listFilesAsync(String query, Response.Listener<CloudFileList> onSuccess, DriveRequests.BaseDriveRequest onError) {
        listFiles(query, onSuccess, onError, false);
    }

    public void listFiles(String query, Response.Listener<CloudFileList> onSuccess, DriveRequests.BaseDriveRequest onError, boolean longRequest) {
        // The query is appended to the endpoint as it stands, so it must begin with "?".
        String url = "https://www.googleapis.com/drive/v3/files" + query;
        Logger.verbose("listFiles url %s", url);
        CloudRequest request = requestFactory.createListRequest(url, onSuccess, onError);
        request.setTag("REQUEST_TAG_DEFAULT");
        if (longRequest) {
            Network.addRequest(request, longRequest, "listFiles");
        } else {
            Network.addRequest(request, "listFiles");
        }
    }

    private void setRootFolderIfChanged(String accountId) {
        // onRootFolderSet runs when the id is empty, no email is stored, or the two differ. For
        // example, with "a" stored, "a" does nothing and "b" re-syncs.
        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(callback.getAccountEmail()) || !accountId.equals(callback.getAccountEmail())) {
            onRootFolderSet(accountId);
        }
    }

    /**
     * The app folder is made under the account id. On success, makeDirectory offers the new id as
     * root.
     */
    private void createRootFolder() {
        makeDirectory(callback.getAccountId(), callback.getAppFolderName());
    }

    private void onRootFolderSet(String accountId) {
        Logger.info("Cloud", "onRootFolderSet --->" + accountId);
        // A success cancels any pending retryRunnable, so a scheduled recheck does not repeat the
        // work.
        mainHandler.removeCallbacks(retryRunnable);
        callback.onAccountChanged(accountId);
        // firstTime true asks for pages of 900 files rather than 100.
        syncFolderContents(accountId, true);
        continuePendingUploads();
    }

    private void scheduleRootCheck() {
        // 3600 * 1000 / 6 is 600000 ms, that is, ten minutes.
        mainHandler.postDelayed(retryRunnable, 3600 * 1000 / 6);
    }

    Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            onReset();
        }
    };

    @Override
    public void syncFolderContents(final String folderId, final boolean firstTime) {
        try {
            String baseQuery = callback.buildFileQuery(folderId);
            String query = "?pageSize=" + (firstTime ? 900 : 100) + "&";
            query += "q=" + URLEncoder.encode(baseQuery, "UTF-8");
            // The fields parameter limits each listed file to these properties.
            String fields = "kind,files(kind,id,name,mimeType,size,thumbnailLink,parents)";
            query += "&fields=" + fields;
            query += "&orderBy=createdTime+desc";

            Response.Listener<CloudFileList> listener = new Response.Listener<CloudFileList>() {
                @Override
                public void onResponse(CloudFileList fileList) {
                    handleResponse(fileList);
                }

                public void handleResponse(CloudFileList fileList) {
                    if (fileList != null) {
                        Logger.info("Cloud", "Cloud recording found under folder %s, %d", folderId, fileList.size());
                        // A null list is ignored, and onSynced is not called for it.
                        updateFileStates(fileList.getFiles(), firstTime);
                        callback.onSynced();
                    }
                }
            };
            // Errors go through a ListFilesRequest with its own RetryPolicy. The override only
            // defers to the base handling.
            DriveRequests.BaseDriveRequest errorListener = new DriveRequests.ListFilesRequest(new RetryPolicy(RetryPolicy.MODE_RETRY, 5)) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                }
            };
            listFiles(query, listener, errorListener, true);
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    /**
     * Maps a file name to its upload session id, or to "init" while the session request is
     * pending. An entry is removed on upload success or by clearState.
     */
    Map<String, String> uploadSessions = new ConcurrentHashMap<>();

    private String getUploadSession(String name) {
        return uploadSessions.get(name);
    }

    private void putUploadSession(String name, String id) {
        uploadSessions.put(name, id);
    }

    private void removeUploadSession(String name) {
        uploadSessions.remove(name);
    }

    @Override
    public void continuePendingUploads() {
        if (NetworkStatus.isConnected() && !TextUtils.isEmpty(callback.getAccountEmail())) {
            // Rows with status 2 are always taken. Rows with status 1 are added only when no
            // upload session is recorded.
            List<Recording> recordings = DaoHelper.get().getRecordingsByTypeAndStatus(callback.getStorageType(), 2);
            if (uploadSessions.isEmpty()) {
                List<Recording> interruptedRecordings = DaoHelper.get().getRecordingsByTypeAndStatus(callback.getStorageType(), 1);
                recordings.addAll(interruptedRecordings);
            }
            if (recordings != null && !recordings.isEmpty()) {
                Logger.verbose("tryContinuePendingUploads size: " + recordings.size());
                for (Recording r : recordings) {
                    // Files that UploadHelper reports as uploading are skipped.
                    if (UploadHelper.isUploading(r.getFilename())) {
                        continue;
                    }
                    Logger.verbose("tryContinuePendingUploads file: " + r.getFilename());
                    String filename = r.getFilename();
                    // Only the part after the last "/" is passed, because uploadChunk rebuilds the
                    // path from the recording directory. For example, "/a/b/x.gpx" gives "x.gpx",
                    // and a name with no slash gives index -1 and is passed whole.
                    int index = filename.lastIndexOf("/");
                    uploadFile(filename.substring(index + 1), r.getUploadtype());
                }
                // Saved pending uploads are loaded only when the database returned at least one
                // row.
                loadPendingUploads();
            }
        }
    }

    public void loadPendingUploads() {
        String pendingData = AccountPrefs.getPrefs().getString("PREF_PENDING_UPLOAD" + callback.getRootPath(), null);
        if (!TextUtils.isEmpty(pendingData)) {
            // The preference is cleared before the uploads start, so each saved entry is queued
            // once whatever its outcome.
            AccountPrefs.setString("PREF_PENDING_UPLOAD" + callback.getRootPath(), "");
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            Gson gson = new Gson();
            Map<String, String> entries = gson.fromJson(pendingData, type);
            // Each key is uploaded as type 1; the map's values are not read.
            for (String path : entries.keySet()) {
                uploadFile(path, 1);
            }
        }
    }

    /**
     * The uploads cut here (row status 1) stop as failed (2), so continuePendingUploads takes
     * them again.
     */
    @Override
    public void cancelUploads() {
        Network.cancelAll("REQUEST_TAG_UPLOAD");
        for (Recording r : DaoHelper.get().getRecordingsByTypeAndStatus(callback.getStorageType(), 1)) {
            callback.updateUploadProgress(new File(r.getFilename()).getName(), 2, r.getUploadtype());
        }
    }

    @Override
    public void uploadFile(String name, int type) {
        // A type-1 upload on a non-Wi-Fi network, without mobile upload allowed, is marked failed
        // (2) and sends no request.
        if (!AccountPrefs.isMobileUploadAllowed() && type == 1 && !NetworkStatus.isWifi()) {
            callback.updateUploadProgress(name, 2, type);
        } else {
            queueUpload(name, type);
        }
    }

    @Override
    public void queueUpload(String name, int type) {
        uploadFileWithCallback(name, type, null, null);
    }

    @Override
    public void uploadFileWithCallback(final String name, final int type, final Response.Listener<CloudFile> clientListener, final Response.ErrorListener errorListener) {
        callback.updateUploadProgress(name, 1, type);
        final DriveRequests.BaseDriveRequest request = createRequest(name, type, errorListener);
        String sessionUrl = getUploadSession(name);
        // No session, or one still at "init", leads to a new session request, with "init" recorded
        // first. With no account email, only an analytics event is logged and no request is sent.
        if (sessionUrl == null || sessionUrl.equals("init")) {
            putUploadSession(name, "init");
            if (TextUtils.isEmpty(callback.getAccountEmail())) {
                Analytics.trackEventNoParams("ERR_FOLDER_EMPTY");
            } else {
                Response.Listener<String> listener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String rid) {
                        handleResponse(rid);
                    }

                    public void handleResponse(String rid) {
                        // The session id is stored before the first chunk, so a 308 reply can
                        // resume through getUploadSession.
                        putUploadSession(name, rid);
                        uploadChunk(rid, name, 0, clientListener, request, type);
                    }
                };
                createUploadSession(callback.getAccountFolderId(), name, listener, request);
            }
        } else {
            // An existing session is sent again from offset 0. A 308 reply then moves it to the
            // range the server reports.
            uploadChunk(sessionUrl, name, 0, clientListener, request, type);
        }
    }

    private void createUploadSession(String accountId, String name, Response.Listener<String> sessionListener, DriveRequests.BaseDriveRequest request) {
        ResumableUploadRequest resumableUploadRequest = requestFactory.createUploadSessionRequest(accountId, name, sessionListener, request);
        // The upload tag lets cancelUploads stop session requests as well as chunks.
        resumableUploadRequest.setPriority(Request.Priority.LOW);
        resumableUploadRequest.setTag("REQUEST_TAG_UPLOAD");
        Network.addRequest(resumableUploadRequest, true, "upload1");
    }

    private void resumeUpload(final String rid, final String name, int offset, final DriveRequests.BaseDriveRequest request, int type) {
        uploadChunk(rid, name, offset, null, request, type);
    }

    /**
     * The same error handler, request, serves the session call and every chunk of one upload.
     */
    private void uploadChunk(final String rid, final String name, int offset, final Response.Listener<CloudFile> clientListener, final DriveRequests.BaseDriveRequest request, final int type) {
        Response.Listener<CloudFile> listener = new Response.Listener<CloudFile>() {
            @Override
            public void onResponse(CloudFile uploadedFile) {
                handleResponse(uploadedFile);
            }

            public void handleResponse(CloudFile uploadedFile) {
                onUploadSuccess(name, uploadedFile, type);
                if (clientListener != null) {
                    clientListener.onResponse(uploadedFile);
                }
            }
        };
        // The local path is the recording directory plus "/" and the name, and no request is
        // queued if DriveApi returns null.
        CloudRequest chunkRequest = requestFactory.createUploadChunkRequest(rid, callback.getRecordingDir() + "/" + name, offset, listener, request);
        if (chunkRequest != null) {
            chunkRequest.setPriority(Request.Priority.LOW);
            chunkRequest.setTag("REQUEST_TAG_UPLOAD");
            Network.addRequest(chunkRequest, true, "upload2");
        }
    }

    private void onUploadSuccess(String name, CloudFile cloudFile, int type) {
        // Removing the session first means the next upload of the same name opens a new session.
        removeUploadSession(name);
        callback.updateUploadProgress(name, 3, type);
        setFileStateAndRefresh(cloudFile.getName(), 3);
        Logger.info("Cloud", name + " upload success !!!");
        // The cache is keyed by the local name. When a local recording exists, its size is copied
        // in and the callback is told, with type 1 passed as true.
        Recording recording = callback.findRecording(name);
        if (recording == null) {
            cloudFiles.put(name, cloudFile);
        } else {
            cloudFile.setSize(recording.getSize());
            cloudFiles.put(name, cloudFile);
            callback.onFileSynced(cloudFile, recording, type == 1);
        }
    }

    private void resumeFromRange(String name, String range, DriveRequests.BaseDriveRequest request, int type) {
        if (range == null) {
            return;
        }
        // A header "bytes=0-1023" splits into "bytes=0" and "1023", and resumeUpload continues at
        // 1024. A null header or one without "-" does nothing.
        String fields[] = range.split("-");
        if (fields.length < 2) {
            return;
        }
        int offset = Integer.parseInt(fields[1]);
        String sessionUrl = getUploadSession(name);
        resumeUpload(sessionUrl, name, offset + 1, request, type);
    }

    /**
     * Type 1 gets a ResumableRequest whose override passes non-308 errors on to errListener. Any
     * other type gets a SimpleRequest, which never calls errListener.
     */
    private DriveRequests.BaseDriveRequest createRequest(final String name, final int type, final Response.ErrorListener errListener) {
        if (type == 1) {
            return new ResumableRequest(name) {
                @Override
                public void onErrorResponse(VolleyError err) {
                    super.onErrorResponse(err);
                    // do not invoke errListener when status = 308
                    if (err.networkResponse == null || err.networkResponse.statusCode != 308) {
                        if (errListener != null) {
                            errListener.onErrorResponse(err);
                        }
                    }
                }
            };
        } else {
            return new SimpleRequest(name);
        }
    }

    // A 308 response carries the received byte range; the upload then continues after it
    private boolean onUploadError(DriveRequests.BaseDriveRequest request, VolleyError err, String name, int type) {
        boolean resumeCalled = false;
        if (err.networkResponse != null && err.networkResponse.statusCode == 308) {
            String range = err.networkResponse.headers.get("Range");
            resumeFromRange(name, range, request, type);
            resumeCalled = true;
        } else {
            // Any other error marks the upload failed (2) and sets the file state to 0.
            callback.updateUploadProgress(name, 2, type);
            setFileStateAndRefresh(name, 0);
        }
        return resumeCalled;
    }

    /**
     * getCloudFile must find the name, because its result is used without a check. State 4 is set
     * only when a request is actually queued, and an error sets state 1.
     */
    public void downloadFromOffset(final String name, final int offset) {
        final CloudFile cloudFile = getCloudFile(name);
        Response.Listener<byte[]> listener = new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] data) {
                handleResponse(data);
            }

            public void handleResponse(byte[] data) {
                saveDownloadedChunk(cloudFile, offset, data);
            }
        };
        DriveRequests.DownloadRequest errListener = new DriveRequests.DownloadRequest() {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                setFileStateAndRefresh(cloudFile.getName(), 1);
            }
        };
        ChunkDownloadRequest downloadRequest = requestFactory.createDownloadRequest(cloudFile, offset, listener, errListener);
        if (downloadRequest != null) {
            setFileStateAndRefresh(cloudFile.getName(), 4);
            downloadRequest.setTag("REQUEST_TAG_DEFAULT");
            Network.addRequest(downloadRequest, "downloadFile");
        }
    }

    private void saveDownloadedChunk(CloudFile cloudFile, int offset, byte[] data) {
        Logger.debug("Remote file %s downloaded, offset: %d, size: %d", cloudFile.getName(), offset, data.length);
        try {
            File file = new File(callback.getRecordingDir(), cloudFile.getName());
            // A name whose canonical path leaves the recording directory, for example through
            // "..", is not written.
            if (!isInRecordingDir(file)) {
                Logger.info("Cloud", "download skipped, invalid file name: " + cloudFile.getName());
                return;
            }
            // Offset 0 truncates the file, and a larger offset appends to it.
            try (FileOutputStream output = new FileOutputStream(file, offset > 0)) {
                output.write(data);
            }

            // With a cloud size of 3000 and a first chunk of 1000 bytes, the next request starts
            // at offset 1000.
            if (file.length() == cloudFile.getSize()) {
                setFileStateAndRefresh(cloudFile.getName(), 3);
                LocationHistoryManager.getInstance().onFileDownloaded(cloudFile);
            } else {
                downloadFromOffset(cloudFile.getName(), (int) file.length());
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    private boolean isInRecordingDir(File file) throws IOException {
        // The trailing separator keeps "/data/rec2/x" from matching the base "/data/rec".
        String base = new File(callback.getRecordingDir(), ".").getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    public void clearState() {
        // Uploads are cancelled and marked failed before the sessions are cleared, and then the
        // callback's upload queue is emptied.
        cancelUploads();
        if (uploadSessions != null) {
            uploadSessions.clear();
        }
        callback.clearUploadQueue();
    }

    /**
     * Resumable uploads retry with their own RetryPolicy. Each error runs the base handling and
     * then onUploadError with type 1.
     */
    public class ResumableRequest extends DriveRequests.UploadRequest {
        public ResumableRequest(String name) {
            super(name);
            retryPolicy = new RetryPolicy(RetryPolicy.MODE_RETRY, 5);
        }

        @Override
        public void onErrorResponse(com.android.volley.VolleyError err) {
            super.onErrorResponse(err);
            onUploadError(ResumableRequest.this, err, fileName, 1);
        }
    }

    /**
     * A 308 reply resumes the upload and skips the base error handling. Other errors record the
     * failure with type 0 before the base handling runs.
     */
    public class SimpleRequest extends DriveRequests.BasicUploadRequest {
        public SimpleRequest(String name) {
            super(name);
        }

        @Override
        public void onErrorResponse(com.android.volley.VolleyError err) {
            boolean resumeCalled = onUploadError(SimpleRequest.this, err, fileName, 0);
            if (resumeCalled) {
                return;
            }
            super.onErrorResponse(err);
        }
    }

    /**
     * Outside China builds, an id containing a comma gives its part before the first comma, so
     * "a,b" becomes "a". Otherwise the id, even null, is returned unchanged.
     */
    public static String firstFolderId(String accountId) {
        String idString = accountId;
        if (!FeatureFlags.isChinaBuild() && !TextUtils.isEmpty(idString) && idString.contains(",")) {
            String ids[] = idString.split(",");
            idString = ids[0];
        }
        return idString;
    }
}
