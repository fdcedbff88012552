/*
 * Shows the recordings inside one folder, named by parentId, and handles preview, share,
 * multi-select delete and upload for them. The adapter is filled from storageHelper and reloaded
 * by event-bus events for sync, file updates, storage changes and cloud disabling. A persist event
 * puts a new recording at the top. Previewing a type 1 item goes through StoragePermissions, which
 * calls back into downloadPendingFile or the denial handlers. Both subscribers are registered in
 * onCreate and unregistered in onDestroy. List sizes are reported to RecordingFileListActivity
 * through CountEvent.
 */
package com.miladex.storage;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.miladex.analytics.Analytics;
import com.miladex.base.AccountPrefs;
import com.miladex.base.FeatureFlags;
import com.miladex.base.ResourceUtils;
import com.miladex.base.ShareUtils;
import com.miladex.base.VieApplication;
import com.miladex.eventbus.EventBus;
import com.miladex.eventbus.PersistEvent;
import com.miladex.eventbus.StorageChangedEvent;
import com.miladex.model.Recording;
import com.miladex.network.NetworkStatus;
import com.miladex.permission.PermissionUtils;
import com.miladex.player.VideoPlayer;
import com.miladex.storage.event.CloudDisableEvent;
import com.miladex.storage.event.CloudSynced;
import com.miladex.storage.event.FileUpdateEvent;
import com.miladex.ui.notify.NotifyDialog;
import com.miladex.util.DialogFactory;
import com.miladex.util.ErrorReporter;
import com.miladex.util.Logger;
import com.miladex.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.cybrook.trackviex.R;

public class RecordingFileListFragment extends CloudFileListBaseFragment implements ViewUtils.ConfirmListener {

    /**
     * Compared against the type of each FileUpdateEvent, and passed to the parser when filtering
     * uploads.
     */
    protected int eventType = 0;
    /**
     * The item waiting to be downloaded once storage permission is granted.
     */
    String previewPath = null;

    public RecordingFileListFragment() {
    }

    /**
     * parentId names the folder whose files are listed. refreshList does nothing while it is null.
     */
    public RecordingFileListFragment(String id) {
        this();
        parentId = id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.register(fileEventListener);
        registerSyncListener();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reports the recording count, which is the item count minus the footer.
        EventBus.post(new RecordingFileListActivity.CountEvent(getLastIndex()));
    }

    @Override
    public void onDestroy() {
        EventBus.unregister(fileEventListener);
        unregisterSyncListener();
        super.onDestroy();
    }

    public int getLastIndex() {
        // Excludes the footer row, and gives 0 before the adapter exists.
        return adapter == null ? 0 : adapter.getItemCount() - 1;
    }

    @Override
    protected void setupAdapter() {
        viewMode = 2;
        if (adapter == null) {
            adapter = new FileListAdapter(getActivity(), _recyclerView, this, parentId);
            if (storageHelper.getFileCount(parentId) > 0) {
                adapter.setItems(storageHelper.getFiles(parentId));
            }
            _recyclerView.setLongClickable(true);
        }
    }

    @Override
    int getListLevel() {
        return -1;
    }

    @Override
    protected void onItemClick(int position, View view) {
        super.onItemClick(position, view);
        // No item action runs in edit mode. The footer position returns null, so clicking it does
        // nothing either.
        if (!isEditMode()) {
            String item = adapter.getItemAt(position);
            if (item != null)
                handleItemAction(item, view);
        }
    }

    protected void handleItemAction(String item, View view) {
        // Type 1 items are previewed by downloading them through the permission flow and cannot be
        // shared. Other types open in the player or are shared directly. When
        // FeatureFlags.isOttFlavor() holds, any click previews; otherwise the clicked view's id
        // chooses between preview and share, and other ids do nothing.
        int type = recordingParser.getType(item, 0);
        int id = view.getId();
        if (FeatureFlags.isOttFlavor()) {
            Analytics.trackErrorCode("BT_RECORDING_PREVIEW", type);
            if (type == 1) {
                // This must be stored before the permission check. The grant can arrive later
                // through onRequestPermissionsResult, and downloadPendingFile then reads
                // previewPath.
                previewPath = item;
                StoragePermissions.previewWithPermissionCheck(this);
            } else {
                VideoPlayer.open(getActivity(), storageHelper.getFile(item).getPath());
            }
        } else if (id == R.id.preview) {
            Analytics.trackErrorCode("BT_RECORDING_PREVIEW", type);
            if (type == 1) {
                previewPath = item;
                StoragePermissions.previewWithPermissionCheck(this);
            } else {
                VideoPlayer.open(getActivity(), storageHelper.getFile(item).getPath());
            }
        } else if (id == R.id.share) {
            Analytics.trackErrorCode("BT_SHARE_VIDEO", type);
            if (type == 1) {
                showShareAlert();
            } else {
                ShareUtils.share(getActivity(), item);
            }
        }
    }

    void downloadPendingFile() {
        // Relies on previewPath having been set by handleItemAction before the permission flow
        // started.
        storageHelper.download(previewPath);
    }

    void runPermissionCallback(permissions.dispatcher.PermissionRequest callback) {
        // Proceeds at once, so the rationale step goes straight to a new permission request.
        callback.proceed();
    }

    /**
     * Both denial handlers log the same tag and show the same request dialog.
     */
    void showPermissionDenied() {
        Logger.log("PERMISSION", "onDownloadDenied");
        PermissionUtils.showPermissionRequestDialog(getActivity());
    }

    void showPermissionDeniedAgain() {
        Logger.log("PERMISSION", "onDownloadDenied");
        PermissionUtils.showPermissionRequestDialog(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // StoragePermissions acts only on request code 1.
        StoragePermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private void showShareAlert() {
        String title = ResourceUtils.getString(R.string.share_alert_title);
        ViewUtils.showAlert(getActivity(), title);
    }

    @Override
    public void onConfirm() {
        deleteSelected();
    }

    private void deleteSelected() {
        deleteSelectedRecordings();
        // The count is read before exitSelectionMode, so the toast reports the number just
        // deleted.
        ResourceUtils.toast(ResourceUtils.format(R.string.recordings_deleted, selection.getCount()), Toast.LENGTH_SHORT);

        exitSelectionMode();
    }

    private void deleteSelectedRecordings() {
        int count = selection.getCount();
        if (count > 0) {
            List<Integer> checked = new ArrayList<>(selection.getSelectedPositions());
            Collections.sort(checked);
            // delete from the highest position down so lower positions stay valid
            for (int i = count - 1; i >= 0; i--) {
                deleteRecordingAt(checked.get(i));
            }
        }
    }

    private void deleteRecordingAt(int position) {
        deleteFile(position);
    }

    protected void deleteFile(int position) {

        // A failure on one item is reported here and does not stop the loop over the other
        // selected positions.
        try {
            String item = adapter.getItemAt(position);
            storageHelper.delete(item, true);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Starts uploads for the selected items whose parsed type is 0, skipping the footer and other
     * types, and returns how many failed to start. Nothing happens if FeatureFlags.isAvailable()
     * is false or nothing is selected. For example, three selected type 0 items with one failed
     * upload give an error toast, a start toast and a return value of 1.
     */
    protected int uploadSelected() {
        int errorCount = 0;
        if (!FeatureFlags.isAvailable()) {
            return errorCount;
        }
        int count = selection.getCount();
        if (count <= 0)
            return errorCount;

        int startedCount = 0;
        List<Integer> checked = new ArrayList<>(selection.getSelectedPositions());
        Collections.sort(checked);
        for (int i = 0; i < count; i++) {
            String file = adapter.getItemAt(checked.get(i));
            if (file != null &&
                    recordingParser.getType(file, eventType) == 0) {
                boolean success = storageHelper.upload(file, 0);
                if (!success) {
                    errorCount++;
                } else {
                    startedCount++;
                }
            }
        }
        if (errorCount > 0) {
            int videoCountLimit = 100;
            ResourceUtils.toast(ResourceUtils
                    .format(R.string.can_not_upload, videoCountLimit), Toast.LENGTH_SHORT);
        }
        if (startedCount > 0) {
            ResourceUtils.toast(ResourceUtils.getString(R.string.upload_start), Toast.LENGTH_SHORT);
        }
        return errorCount;
    }

    protected void onCloudSynced(CloudSynced synced) {
            // Only syncs for this fragment's storage type reload the list.
            if (synced.getType() == storageHelper.getStorageType())
                refreshList();
    }

    protected void unregisterSyncListener() {
        EventBus.unregister(syncListener);
    }

    // adds newly persisted recordings to the top of the list
    private EventBus.EventSubscriber syncListener = new EventBus.EventSubscriber() {
        public void onEventMainThread(PersistEvent event) {
            // Only mode 0 is handled. The recording is loaded by id, and only its file name,
            // without the directory, is put at the top.
            if (event.getMode() == 0) {
                Recording item = VieApplication.daoHelper.recordingDao
                        .load(event.getRecordingId());
                adapter.addItem(new File(item.getFilename()).getName());
                refreshView();
            }
        }
    };

    protected void refreshList() {
        // The posted count is the raw item count, or 0 when storageHelper returns null.
        if (adapter != null && parentId != null) {
            List<String> items = storageHelper.getFiles(parentId);
            adapter.setItems(items);
            EventBus.post(new RecordingFileListActivity.CountEvent(items == null ? 0 : items.size()));
        }
    }

    protected void registerSyncListener() {
        EventBus.register(syncListener);
    }

    protected EventBus.EventSubscriber fileEventListener = new EventBus.EventSubscriber() {
        public void onEventMainThread(FileUpdateEvent event) {
            // Only update events matching this fragment's eventType trigger a refresh.
            if (eventType == event.getType()) {
                refreshView();
            }
        }

        public void onEventMainThread(CloudSynced synced) {
            onCloudSynced(synced);
            // Ends the _ptrFrameLayout refresh for every sync event, including those of another
            // storage type.
            if (_ptrFrameLayout != null) {
                _ptrFrameLayout.refreshComplete();
            }
        }

        public void onEventMainThread(StorageChangedEvent event) {
            if (event.getType() == storageHelper.getStorageType()) {
                refreshList();
            }
        }

        public void onEventMainThread(MultiSelectionBar.ActionEvent event) {
            // Action 0 leaves selection mode, 1 asks to confirm deletion, and 2 starts uploading
            // the selection.
            switch (event.action) {
                case 0:
                    exitSelectionMode();
                    break;
                case 1:
                    Analytics.trackErrorCode("BT_DELETE_RECORDINGS", selection.getCount());
                    showDeleteDialog(selection.getCount());
                    break;
                case 2:
                    Analytics.trackErrorCode("BT_UPLOAD_RECORDINGS", selection.getCount());
                    // The dialog is shown when cloud is enabled but there is no connection, or
                    // when mobile data is not allowed and Wi-Fi is off. Otherwise the upload runs
                    // at once and selection mode ends.
                    if ((AccountPrefs.isCloudEnabled() && !NetworkStatus.isConnected()) ||
                            (!AccountPrefs.isMobileDataAllowed() && !NetworkStatus.isWifiConnected())) {
                        showUploadNetworkDialog();
                    } else {
                        uploadSelected();
                        exitSelectionMode();
                    }
                    break;
                default:
                    break;
            }
        }

        public void onEventMainThread(CloudDisableEvent event) {
            // refresh storage folder ui
            refreshList();
        }
    };

    private void showDeleteDialog(int count) {
        // Confirming calls onConfirm, which deletes the selection. The message depends on whether
        // cloud storage is enabled.
        String title = ResourceUtils
                .format(R.string.delete_recording_title, Integer.toString(count));

        String text = getContext().getResources()
                .getString(AccountPrefs.isCloudEnabled() ? R.string.delete_recording_text
                        : R.string.delete_local_recording_text);
        ViewUtils.showConfirmDialog(getActivity(), title, text, this);
    }

    private void showUploadNetworkDialog() {
        final NotifyDialog dialog = DialogFactory.createDialog(getActivity());
        // With no connection the dialog only informs. Once connected, the dialog was reached
        // through the mobile-data rule, so OK uploads anyway and Cancel just leaves selection
        // mode.
        if (!NetworkStatus.isConnected()) {
            dialog.setTitle(R.string.upload_no_network_dialog_title);
            dialog.setMessage(R.string.upload_no_network_dialog_text);
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, int which) {
                    dialog.dismiss();
                }
            });
            // Removes the negative button, leaving only OK.
            dialog.setNegativeButton(null, null);
        } else {
            dialog.setTitle(R.string.upload_use_mobile_data_dialog_title);
            dialog.setMessage(R.string.upload_use_mobile_data_dialog_text);
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, int which) {
                    uploadSelected();
                    exitSelectionMode();
                    dialog.dismiss();
                }
            });

            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, int which) {
                    exitSelectionMode();
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }
}
