/*
 * Turns the list into a folder list. The adapter's items are the folders of dataSource, or of
 * storageHelper when dataSource is null. They are read again in setupAdapter, in refreshList and
 * on each matching event. A subscriber registered from onCreate to onDestroy filters sync, storage
 * and file events by getFolderType, ends the pull on CloudSynced, and reloads on cloud disable or
 * on a prefixed message. A tap clears the folder's unread mark before opening it.
 */
package com.miladex.storage;

import android.os.Bundle;
import android.view.View;

import com.miladex.base.RecordingSource;
import com.miladex.eventbus.EventBus;
import com.miladex.eventbus.StorageChangedEvent;
import com.miladex.remote.RemoteEvents;
import com.miladex.storage.event.CloudDisableEvent;
import com.miladex.storage.event.CloudSynced;
import com.miladex.storage.event.FileUpdateEvent;

import java.util.List;

/**
 * A list of folders, one per device. A tap opens the folder's recordings in
 * RecordingFileListActivity. Messages starting with the subclass's "new" or "delete" prefix
 * reload the list.
 */
public abstract class CloudFolderListBaseFragment extends CloudFileListBaseFragment {

    /**
     * The subscriber lives as long as the fragment, which can outlast its view, so _ptrFrameLayout
     * is checked before use.
     */
    private EventBus.EventSubscriber folderEventListener = new EventBus.EventSubscriber() {
        public void onEventMainThread(CloudSynced synced) {
            if (synced.getType() == getFolderType()) {
                refreshList();
                if (_ptrFrameLayout != null) {
                    _ptrFrameLayout.refreshComplete();
                }
            }
        }

        public void onEventMainThread(StorageChangedEvent event) {
            if (event.getType() == getFolderType()) {
                refreshList();
            }
        }

        // A file update changes rows in place, so only a redraw is needed, without reading the
        // folders again.
        public void onEventMainThread(FileUpdateEvent event) {
            if (event.getType() == getFolderType()) {
                refreshView();
            }
        }

        // Not filtered by type, so every folder list reloads.
        public void onEventMainThread(CloudDisableEvent event) {
            refreshList();
        }

        public void onEventMainThread(RemoteEvents.MessageReceived event) {
            onMessageReceived(event.message);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the view exists, so the source is chosen before setupAdapter reads folders
        // from it.
        initLocationSource();
        EventBus.register(folderEventListener);
    }

    @Override
    public void onDestroy() {
        EventBus.unregister(folderEventListener);
        super.onDestroy();
    }

    /**
     * 0 for video folders, 1 for location folders; it is the storage type of their events.
     */
    int getFolderType() {
        return 0;
    }

    String getNewEventPrefix() {
        return getNewPrefix();
    }

    String getDeleteEventPrefix() {
        return getDeletePrefix();
    }

    /**
     * Both prefixes default to null, which onMessageReceived treats as never matching.
     */
    String getNewPrefix() {
        return null;
    }

    String getDeletePrefix() {
        return null;
    }

    abstract void createAdapter();

    void initLocationSource() {
        initStorage();
    }

    void initStorage() {
    }

    void showEmptyState() {
        setupEmptyView();
    }

    void setupEmptyView() {
        super.showEmptyView();
    }

    /**
     * Routed through showEmptyState and setupEmptyView, so a subclass can replace the empty view
     * by overriding either one.
     */
    @Override
    void showEmptyView() {
        showEmptyState();
    }

    @Override
    protected void setupAdapter() {
        // createAdapter must assign adapter; it runs only while adapter is null, and later calls
        // only reload the items.
        if (adapter == null) {
            createAdapter();
        }
        adapter.setItems(getFolderSource().getFolders());
    }

    @Override
    protected void refreshList() {
        if (adapter != null) {
            adapter.setItems(getFolderSource().getFolders());
        }
        refreshView();
    }

    private RecordingSource getFolderSource() {
        return dataSource != null ? dataSource : storageHelper;
    }

    @Override
    protected void onItemClick(int position, View view) {
        // getListLevel stays 0 here unless a subclass overrides it, so a long click does not start
        // selection and a tap goes on to open the folder.
        super.onItemClick(position, view);
        String folder = adapter.getItemAt(position);
        if (folder != null) {
            // The unread mark is cleared before the redraw, so the row shows no unread mark when
            // it is drawn again.
            UnreadTracker.getInstance().clearUnread(folder);
            refreshView();
            RecordingFileListActivity.start(getActivity(), folder, getFolderType());
        }
    }

    /**
     * A message is "<prefix><user>&&&<ids>". A new recording (its unread already counted by
     * UnreadTracker) or a deleted one reloads the folders.
     */
    void onMessageReceived(String message) {
        if (message == null) {
            return;
        }
        String newPrefix = getNewEventPrefix();
        String deletePrefix = getDeleteEventPrefix();
        if ((newPrefix != null && message.startsWith(newPrefix))
                || (deletePrefix != null && message.startsWith(deletePrefix))) {
            refreshList();
        }
    }
}
