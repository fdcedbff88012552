/*
 * List screen for location recordings. It fills a CloudFileAdapter from RecordingManager for the
 * current parent, and on bus events it adds a new recording's row, removes a file's row or just
 * redraws. A tap on the preview either opens the recording in the app or hands the file to an
 * external viewer, depending on its stored state. When built with refreshOnResume, the first
 * resume triggers one pull-to-refresh a second later, and onDestroy drops that pending post.
 */
package com.miladex.storage;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.miladex.base.VieApplication;
import com.miladex.eventbus.EventBus;
import com.miladex.eventbus.RecordingEvent;
import com.miladex.map.RecordingManager;
import com.miladex.model.Recording;
import com.miladex.storage.event.LocationHistoryNextFileEvent;
import com.miladex.storage.event.LocationHistoryUpdateDurationEvent;
import com.miladex.util.ErrorReporter;
import com.miladex.util.IntentUtil;

import java.io.File;

import net.cybrook.trackviex.R;

public class LocationRecordingFragment extends RecordingFileListFragment {
    private boolean refreshOnResume = false;
    Handler uiHandler = new Handler();
    public LocationRecordingFragment() {
        super();
        eventType = 1;
    }

    public LocationRecordingFragment(String parent) {
        super(parent);
        eventType = 1;
    }

    public LocationRecordingFragment(String parent, boolean refreshOnResume) {
        this(parent);
        this.refreshOnResume = refreshOnResume;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshOnResume) {
            // refresh once, delayed
            refreshOnResume = false;
            // The flag is cleared before posting, so later resumes do not schedule another
            // refresh.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _ptrFrameLayout.autoRefresh();
                }
            }, 1000);

        }
    }

    @Override
    public void onDestroy() {
        // Removes the delayed refresh so it cannot run against a destroyed view.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void setupAdapter() {
        recordingManager = RecordingManager.getInstance();
        layoutMode = 2;
        // The adapter is built once and kept across calls; it starts empty when the parent has no
        // recordings.
        if (adapter == null) {
            adapter = new CloudFileAdapter(getActivity(), _recyclerView, this, parentId);
            if (recordingManager.getCount(parentId) > 0) {
                adapter.setItems(recordingManager.getRecordings(parentId));
            }
            _recyclerView.setLongClickable(true);
        }
    }

    @Override
    protected void deleteFile(int position) {
        try {
            String filename = adapter.getItemAt(position);
            // This only marks the recording as deleted in RecordingManager; the row is not removed
            // from the adapter here.
            recordingManager.setDeleted(filename, true);
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    @Override
    protected void handleItemAction(String filename, View view) {
        if (view.getId() == R.id.preview) {
            // A stored state of 1 under storage type 1 opens the recording through
            // RecordingManager; any other state opens the local file through an external intent.
            if (FileStateStore.getState(filename, 1) == 1) {
                RecordingManager.getInstance().openRecording(filename);
            } else {
                IntentUtil.openFile(getActivity(), recordingManager.getFile(filename).getPath());
            }
        }
    }

    @Override
    protected void registerSyncListener() {
        EventBus.register(eventListener);
    }

    @Override
    protected void unregisterSyncListener() {
        EventBus.unregister(eventListener);
    }

    private EventBus.EventSubscriber eventListener = new EventBus.EventSubscriber() {
        public void onEventMainThread(RecordingEvent event) {
            // Only events of type 1 add a row; the recording is loaded by id from the DAO, and the
            // row shows its file name without the directory.
            if (event.getType() == 1) {
                String recordingId = event.getRecordingId();
                Recording recording = VieApplication.daoHelper.recordingDao.load(recordingId);
                adapter.addItem(new File(recording.getFilename()).getName());
                refreshView();
            }
        }

        public void onEventMainThread(LocationHistoryNextFileEvent event) {
            adapter.removeItem(event.filename);
            refreshView();
        }

        public void onEventMainThread(LocationHistoryUpdateDurationEvent event) {
            refreshView();
        }
    };

}
