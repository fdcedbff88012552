/*
 * Runs the storage permission check behind previewing a recording in RecordingFileListFragment,
 * using the permissions.dispatcher helpers. If both read and write storage permissions are held,
 * the pending file downloads at once. Otherwise the permissions are requested with code 1, either
 * directly or through RetryCallback when a rationale is due. The fragment must forward
 * onRequestPermissionsResult here so that the result reaches downloadPendingFile or one of the
 * denial handlers.
 */
package com.miladex.storage;

import java.lang.ref.WeakReference;

final class StoragePermissions {
    private static final String[] STORAGE_PERMISSIONS
            = new String[]{
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    static void previewWithPermissionCheck(RecordingFileListFragment target) {
        if (permissions.dispatcher.PermissionUtils.hasSelfPermissions(target.getActivity(), STORAGE_PERMISSIONS)) {
            target.downloadPendingFile();
        } else if (permissions.dispatcher.PermissionUtils.shouldShowRequestPermissionRationale(target, STORAGE_PERMISSIONS)) {
            // The fragment's runPermissionCallback proceeds at once, so this path also ends in a
            // request with code 1.
            target.runPermissionCallback(new RetryCallback(target));
        } else {
            target.requestPermissions(STORAGE_PERMISSIONS, 1);
        }
    }

    static void onRequestPermissionsResult(RecordingFileListFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The download runs only if every requested permission was granted.
                if (permissions.dispatcher.PermissionUtils.verifyPermissions(grantResults)) {
                    target.downloadPendingFile();
                } else if (!permissions.dispatcher.PermissionUtils.shouldShowRequestPermissionRationale(target, STORAGE_PERMISSIONS)) {
                    target.showPermissionDenied();
                } else {
                    target.showPermissionDeniedAgain();
                }
                break;
        }
    }

    private static final class RetryCallback implements permissions.dispatcher.PermissionRequest {
        /**
         * Held weakly so a pending callback does not keep a destroyed fragment alive. proceed does
         * nothing once the fragment has been collected.
         */
        private final WeakReference<RecordingFileListFragment> fragmentRef;

        private RetryCallback(RecordingFileListFragment target) {
            this.fragmentRef = new WeakReference<>(target);
        }

        @Override
        public void cancel() {
            // no rationale is shown, so nothing declines the request
        }

        @Override
        public void proceed() {
            RecordingFileListFragment target = this.fragmentRef.get();
            if (target != null) {
                target.requestPermissions(StoragePermissions.STORAGE_PERMISSIONS, 1);
            }
        }
    }
}
