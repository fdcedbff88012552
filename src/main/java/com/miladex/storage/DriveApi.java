/*
 * Builds Volley requests for the Drive v3 REST API, covering listing, folder creation, deletion,
 * rename, uploads and downloads. Every request overrides getHeaders to fetch the access token from
 * AccountPrefs through getAuthHeaders when Volley asks for headers, and upload bodies are read
 * from the local file in getBody at send time rather than at build time. The MIME type given to
 * the constructor becomes the upload content type. Large files move in pieces of 2097152 bytes,
 * and each chunk or ranged download request covers one piece starting at the position it is given.
 */
package com.miladex.storage;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.miladex.base.AccountPrefs;
import com.miladex.network.ChunkDownloadRequest;
import com.miladex.network.ResumableUploadRequest;
import com.miladex.storage.DriveRequests.BaseDriveRequest;
import com.miladex.storage.DriveRequests.DeleteFileRequest;
import com.miladex.storage.model.CloudFile;
import com.miladex.storage.model.CloudFileList;
import com.miladex.storage.request.CloudRequest;
import com.miladex.storage.request.DriveJsonRequest;
import com.miladex.util.ErrorReporter;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriveApi {

    /**
     * Content type declared for upload sessions, chunk uploads and full-content uploads.
     */
    private String mimeType;

    public DriveApi(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * fileName only labels the delete-failure log; fileId selects the file.
     */
    public CloudRequest createDeleteRequest(String fileName, String fileId, Response.Listener listener) {
        final String deleteUrl = "https://www.googleapis.com/drive/v3/files/" + fileId;

        return new CloudRequest(Request.Method.DELETE, deleteUrl, String.class, listener,
                new DeleteFileRequest(fileName)) {

            @Override
            public Map<String, String> getHeaders() {
                return getAuthHeaders();
            }
        };
    }

    /**
     * fileListUrl must already carry any query string; it is used unchanged.
     */
    public CloudRequest createListRequest(String fileListUrl, Response.Listener listener, BaseDriveRequest errorListener) {
        return new CloudRequest(Request.Method.GET, fileListUrl, CloudFileList.class, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() {
                return getAuthHeaders();
            }
        };
    }

    public DriveJsonRequest createFolderRequest(String parentId, String folderName, Response.Listener listener, BaseDriveRequest errorListener) {
        JSONObject bodyJson = new JSONObject();

        try {
            bodyJson.put("name", folderName);
            bodyJson.put("mimeType", "application/vnd.google-apps.folder");

            // Without a parent id the body has no parents field, which leaves the folder's
            // placement to Drive's default.
            if (!TextUtils.isEmpty(parentId)) {
                bodyJson.put("parents", new JSONArray(Collections.singletonList(parentId)));
            }
        } catch (JSONException e) {
            // A JSON failure is only reported; the request is still built with whatever fields
            // were put before the failure.
            ErrorReporter.report(e);
        }

        final String createFolderUrl = "https://www.googleapis.com/drive/v3/files";

        return new DriveJsonRequest(Request.Method.POST, createFolderUrl, bodyJson.toString(), CloudFile.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return getAuthHeaders();
            }
        };
    }

    public ResumableUploadRequest createUploadSessionRequest(String parent, String fileName, Response.Listener listener, BaseDriveRequest errorListener) {
        final String initUrl = "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable";

        // Drive answers this POST with the session URI in its Location header, and chunk uploads
        // are PUT to such a URI.
        return new ResumableUploadRequest(Request.Method.POST, initUrl, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>(getAuthHeaders());
                // X-Upload-Content-Type announces the media type of the data to follow, while
                // Content-Type describes this JSON metadata body.
                headers.put("X-Upload-Content-Type", mimeType);
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }

            @Override
            public byte[] getBody() {
                byte[] body = null;

                try {
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("name", fileName);

                    if (!TextUtils.isEmpty(parent)) {
                        jsonBody.put("parents", new JSONArray(Collections.singletonList(parent)));
                    }

                    body = jsonBody.toString().getBytes("UTF-8");
                } catch (Exception ex) {
                    // On failure the body stays null, so the session request carries no metadata.
                    ErrorReporter.report(ex);
                }

                return body;
            }
        };
    }

    public CloudRequest createUploadChunkRequest(String uploadUrl, String filePath, int position, Response.Listener listener, BaseDriveRequest errorListener) {
        // An empty session URL yields null instead of a request, so callers must check the result
        // before queuing it.
        if (org.apache.commons.lang3.StringUtils.isEmpty(uploadUrl)) {
            return null;
        }

        File file = new File(filePath);
        // The file length is read once, here, and is used for every header this request produces.
        int fileLength = (int) file.length();

        return new CloudRequest(Request.Method.PUT, uploadUrl, CloudFile.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>(getAuthHeaders());
                headers.put("Content-Type", mimeType);

                // A range is sent when resuming or when the file is at least 2097152 bytes; a
                // smaller file from 0 goes without one. For 4269933 bytes: "bytes
                // 0-2097151/4269933", then "bytes 2097152-4194303/…", then "bytes
                // 4194304-4269932/…" with Content-Length 75629. lastByte holds the
                // inclusive last index.
                if (position != 0 || fileLength >= 2097152) {
                    long lastByte = Math.min(position + 2097152, fileLength) - 1;
                    headers.put("Content-Range", String.format(Locale.US, "bytes %d-%d/%d", position, lastByte, fileLength));
                    headers.put("Content-Length", Long.toString(lastByte - position + 1));
                }

                return headers;
            }

            @Override
            public byte[] getBody() {
                byte[] body = null;

                try {
                    // Reads up to one chunk of 2097152 bytes starting at position; a shorter final
                    // read is trimmed so the body matches Content-Length. For the 4269933-byte
                    // file at position 4194304, the read returns 75629 bytes, and the body becomes
                    // exactly that many bytes.
                    body = new byte[2097152];
                    FileInputStream fis = new FileInputStream(file);
                    // Positioning the channel moves the stream's read offset, so the read starts
                    // at byte position and not at 0.
                    fis.getChannel().position(position);
                    int length = fis.read(body, 0, 2097152);
                    fis.close();
                    if (length < 2097152) {
                        body = Arrays.copyOfRange(body, 0, length);
                    }
                } catch (Exception ex) {
                    // Any failure while reading gives a null body.
                    ErrorReporter.report(ex);
                    body = null;
                }

                return body;
            }
        };
    }

    /**
     * fileId is put into the URL as the file id; the PATCH replaces that file's content in one
     * request.
     */
    public CloudRequest createUploadRequest(String fileId, String localPath, Response.Listener listener, Response.ErrorListener errorListener) {
        File file = new File(localPath);
        int fileLength = (int) file.length();
        // uploadType=media sends the raw bytes with no metadata part, so the file keeps its name
        // and parents.
        final String uploadUrl = "https://www.googleapis.com/upload/drive/v3/files/" + fileId + "?uploadType=media";

        return new CloudRequest(Request.Method.PATCH, uploadUrl, CloudFile.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>(getAuthHeaders());
                headers.put("Content-Type", mimeType);
                return headers;
            }

            @Override
            public byte[] getBody() {
                byte[] body = null;

                try {
                    // The whole file goes into one array sized to its length and is sent as the
                    // complete new content.
                    body = new byte[fileLength];
                    FileInputStream fis = new FileInputStream(file);
                    fis.getChannel().position(0);
                    fis.read(body, 0, fileLength);
                    fis.close();
                } catch (Exception ex) {
                    ErrorReporter.report(ex);
                    body = null;
                }

                return body;
            }
        };
    }

    /**
     * startPosition is used only for files of at least 2097152 bytes; smaller files always
     * download from the start.
     */
    public ChunkDownloadRequest createDownloadRequest(CloudFile cloudFile, int startPosition, Response.Listener listener, BaseDriveRequest errorListener) {
        String downloadUrl = "https://www.googleapis.com/drive/v3/files/" + cloudFile.getId() + "?alt=media";

        return new ChunkDownloadRequest(Request.Method.GET, downloadUrl, listener, errorListener, null) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers;

                // Files under 2097152 bytes are fetched whole with no Range header, and larger
                // ones get one inclusive range per request. For example, startPosition 2097152 of
                // a 3000000-byte file gives bytes=2097152-2999999.
                if (cloudFile.getSize() < 2097152L) {
                    headers = getAuthHeaders();
                } else {
                    headers = new HashMap<>(getAuthHeaders());
                    long limit = Math.min(startPosition + 2097152, cloudFile.getSize()) - 1;
                    headers.put("Range", String.format(Locale.US, "bytes=%d-%d", startPosition, limit));
                }

                return headers;
            }
        };
    }

    /**
     * Only the name is sent, so the PATCH renames the file and leaves its content and parents as
     * they are.
     */
    public DriveJsonRequest createRenameRequest(String fileId, String name, Response.Listener listener, Response.ErrorListener errorListener) {
        JSONObject bodyJson = new JSONObject();

        try {
            bodyJson.put("name", name);
        } catch (JSONException e) {
            ErrorReporter.report(e);
        }

        final String renameUrl = "https://www.googleapis.com/drive/v3/files/" + fileId;

        return new DriveJsonRequest(Request.Method.PATCH, renameUrl, bodyJson.toString(), CloudFile.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return getAuthHeaders();
            }
        };
    }

    public Map<String, String> getAuthHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The token is read on every call, so each request sends whatever token is stored when its
        // headers are built.
        headers.put("Authorization", "Bearer " + AccountPrefs.getAccessToken());
        return headers;
    }
}
