/*
 * Error listeners for Drive requests: each subclass fixes the type label passed to
 * ReportErrorListener, and some also fix a RetryPolicy. On any error the base listener first runs
 * the inherited handling, then passes an HTTP 401 to AuthManager, then shows the policy's message
 * if the policy is enabled and set to show errors. DeleteFileRequest also logs the name of the
 * file whose delete failed.
 */
package com.miladex.storage;

import com.android.volley.VolleyError;
import com.miladex.base.ResourceUtils;
import com.miladex.net.AuthManager;
import com.miladex.network.Network.ReportErrorListener;
import com.miladex.util.Logger;

import net.cybrook.trackviex.R;

public class DriveRequests {
        /**
         * Only status 401 is acted on; every other status passes through here with no effect.
         */
        public static void handleHttpError(int httpStatus) {
            if (httpStatus == 401) {
                AuthManager.getInstance().handleUnauthorized(null);
            }
        }

        /**
         * Base Request
         */
        public static class BaseDriveRequest extends ReportErrorListener {
            protected RetryPolicy retryPolicy;

            public BaseDriveRequest(String type, RetryPolicy retryPolicy) {
                super(type);
                this.retryPolicy = retryPolicy;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                // httpStatus is inherited from ReportErrorListener and is read only after that
                // class's onErrorResponse has run.
                handleHttpError(httpStatus);

                // A null policy, as the no-argument constructors pass, means no message is shown.
                if (retryPolicy != null && retryPolicy.isEnabled() && retryPolicy.isShowError()) {
                    ResourceUtils.showMessage(retryPolicy.getMessage());
                }
            }
        }

        /**
         * Create new folder
         */
        public static class CreateFolderRequest extends BaseDriveRequest {

            public CreateFolderRequest() {
                this(null);
            }

            public CreateFolderRequest(RetryPolicy retryPolicy) {
                super("createfolder", retryPolicy);
            }
        }


        /**
         * List files
         */

        public static class ListFilesRequest extends BaseDriveRequest {

            public ListFilesRequest() {
                this(null);
            }

            public ListFilesRequest(RetryPolicy retryPolicy) {
                super("listfile", retryPolicy);
            }
        }

        /**
         * Upload files
         */
        public static class UploadRequest extends BaseDriveRequest {
            protected String fileName;

            public UploadRequest(String fileName) {
                this(fileName, null);
            }

            public UploadRequest(String fileName, RetryPolicy retryPolicy) {
                super("upload", retryPolicy);
                this.fileName = fileName;
            }
        }

        /**
         * Basic Upload
         */
        public static class BasicUploadRequest extends BaseDriveRequest {
            protected String fileName;

            public BasicUploadRequest(String fileName) {
                // Unlike UploadRequest, this listener always carries a MODE_REPORT policy with a
                // null message.
                super("upload", new RetryPolicy(RetryPolicy.MODE_REPORT, null));
                this.fileName = fileName;
            }
        }

        /**
         * Download Request
         */
        public static class DownloadRequest extends BaseDriveRequest {
            public DownloadRequest() {
                // The message is resolved from resources when the listener is built, so it uses
                // the locale in effect at that moment.
                super("download", new RetryPolicy(RetryPolicy.MODE_REPORT, ResourceUtils.getString(R.string.download_error)));
            }
        }

        /**
         * Delete request
         */
        public static class DeleteFileRequest extends BaseDriveRequest {

            private String fileName;

            public DeleteFileRequest(String fileName) {
                super("deletefile", new RetryPolicy(RetryPolicy.MODE_REPORT, null));
                this.fileName = fileName;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The log line runs after the shared handling, so a 401 has already been passed to
                // AuthManager.
                super.onErrorResponse(error);
                Logger.log("Cloud", "Remote file %s delete fail ", fileName);
            }
        }

}
