/*
 * Builds the shared list screen. onContentReady lays out the RecyclerView, installs
 * pull-to-refresh and lets the subclass build its adapter. It then wires the click listener and an
 * observer that keeps the empty view in step with the adapter's contents. A pull reloads local
 * data and, when the cloud is on and a connection exists, starts a sync. A long click enters
 * selection mode, which blocks pulling until exitSelectionMode; selected items are tracked by
 * position in ItemSelection, and the selection bar shows their count.
 */
package com.miladex.storage;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.BindView;

import com.miladex.base.AccountPrefs;
import com.miladex.base.BaseFragment;
import com.miladex.base.RecordingSource;
import com.miladex.base.RecordingStorage;
import com.miladex.map.RecordingManager;
import com.miladex.network.NetworkStatus;
import com.miladex.ui.EmptyView;
import com.miladex.util.ViewUtils;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import net.cybrook.trackviex.R;

/**
 * A list of recordings (or folders) under a pull-to-refresh frame, with an empty view and a
 * selection bar. The adapter is set up once the view exists; a long click starts selection mode
 * in lists below the folder level (getListLevel() < 0).
 */
public abstract class CloudFileListBaseFragment extends BaseFragment {

    @BindView(R.id.ptr_frame) PtrFrameLayout _ptrFrameLayout;
    @BindView(R.id.list) RecyclerView _recyclerView;
    @BindView(R.id.empty_vw) EmptyView _emptyVw;
    @BindView(R.id.selection_bar) MultiSelectionBar _selectionBar;

    protected FileListAdapter adapter;
    protected String parentId;
    /**
     * Video recordings by default. A location list (setupAdapter set recordingManager) reads its
     * files, syncs and deletions from RecordingManager instead.
     */
    protected RecordingSource storageHelper = RecordingStorage.getInstance();
    protected RecordingSource dataSource;
    protected RecordingManager recordingManager;
    protected RecordingParser recordingParser = new RecordingParser(this);
    protected ItemSelection selection = new ItemSelection();
    protected int viewMode = 0;
    protected int layoutMode = 0;

    /**
     * True while items are being selected; it routes taps to selection and refuses
     * pull-to-refresh.
     */
    private boolean editMode = false;
    /**
     * The adapter that emptyObserver is registered on, so a repeated onContentReady with the same
     * adapter does not register the observer twice.
     */
    private FileListAdapter observedAdapter;

    private final ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position, View v) {
            CloudFileListBaseFragment.this.onItemClick(position, v);
        }

        @Override
        public boolean onItemLongClick(int position, View v) {
            return CloudFileListBaseFragment.this.onItemLongClick(position, v);
        }
    };

    /**
     * Only inserts, removals and full changes are watched, because only these can change the count
     * that updateEmptyView checks.
     */
    private final RecyclerView.AdapterDataObserver emptyObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public CloudFileListBaseFragment() {
        // The layout that holds the four views the binding looks up.
        layoutResId = R.layout.fragment_cloud_file_list;
    }

    @Override
    protected void onContentReady() {
        _recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        setupRefresh();
        setupAdapter();
        // A location list sets recordingManager inside setupAdapter, so storageHelper can only be
        // switched after that call.
        if (recordingManager != null) {
            storageHelper = recordingManager;
        }
        if (adapter != null) {
            // Holders capture the listener when they are created, so it is set before the adapter
            // reaches the RecyclerView.
            adapter.setClickListener(itemClickListener);
            if (observedAdapter != adapter) {
                adapter.registerAdapterDataObserver(emptyObserver);
                observedAdapter = adapter;
            }
            _recyclerView.setAdapter(adapter);
        }
        // editMode is a field and outlives a recreated view, so the bar's visibility is set from
        // it again here.
        _selectionBar.setVisibility(editMode ? View.VISIBLE : View.GONE);
        updateEmptyView();
    }

    private void setupRefresh() {
        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(getActivity());
        _ptrFrameLayout.setHeaderView(header);
        _ptrFrameLayout.addPtrUIHandler(header);
        _ptrFrameLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pulling is refused in selection mode and while the list can still scroll up, so
                // that gesture scrolls the list instead of refreshing it.
                return !editMode && PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                onRefresh();
            }
        });
    }

    /**
     * Reloads the list from local data at once. With the cloud on and a connection, the storage
     * of this list also syncs, and its CloudSynced event completes the refresh.
     */
    protected void onRefresh() {
        refreshList();
        if (AccountPrefs.isCloudEnabled() && NetworkStatus.isConnected()) {
            // Type 1 is location storage; any other type syncs the video cloud.
            if (storageHelper.getStorageType() == 1) {
                CloudStorageFactory.startLocation();
            } else {
                CloudStorageFactory.startCloud();
            }
        } else {
            // No sync starts here, so no event will end the refresh, and the header is released at
            // once.
            _ptrFrameLayout.refreshComplete();
        }
    }

    protected abstract void setupAdapter();

    protected void refreshList() {
        refreshView();
    }

    int getListLevel() {
        return 0;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public boolean isSelected(int position) {
        return selection.isSelected(position);
    }

    /**
     * In selection mode a tap on a recording toggles it; the footer is never selected.
     */
    protected void onItemClick(int position, View view) {
        if (editMode && adapter.getItemAt(position) != null) {
            toggleSelection(position);
        }
    }

    protected boolean onItemLongClick(int position, View view) {
        // Refused when getListLevel() is 0 or above (the base default), when already selecting, or
        // on a position with no item, such as the footer; returning false leaves the long click
        // unconsumed.
        if (getListLevel() >= 0 || editMode || adapter.getItemAt(position) == null) {
            return false;
        }
        editMode = true;
        ViewUtils.setVisible(_selectionBar, true);
        toggleSelection(position);
        // A full redraw lets every row show its selection state, not only the row that was
        // pressed.
        adapter.notifyDataSetChanged();
        return true;
    }

    private void toggleSelection(int position) {
        selection.toggle(position);
        _selectionBar.setCount(selection.getCount());
        adapter.notifyItemChanged(position);
    }

    public void exitSelectionMode() {
        editMode = false;
        selection.clear();
        // The views are null after unbind, so they are checked before use.
        if (_selectionBar != null) {
            _selectionBar.setCount(0);
            ViewUtils.setVisible(_selectionBar, false);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void refreshView() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateEmptyView();
    }

    void updateEmptyView() {
        // The observer can fire when no view is bound, so this returns early then.
        if (_emptyVw == null) {
            return;
        }
        // Emptiness is judged by getRecordingCount, not by the adapter's item count.
        if (adapter == null || adapter.getRecordingCount() == 0) {
            showEmptyView();
        } else {
            _emptyVw.hide();
        }
    }

    /**
     * CloudFolderListBaseFragment overrides this to show its own empty state.
     */
    void showEmptyView() {
        _emptyVw.setup(false, R.drawable.ic_recording_empty,
                R.string.empty_view_no_record_title,
                R.string.empty_view_no_record_video_message,
                0, null);
    }
}
