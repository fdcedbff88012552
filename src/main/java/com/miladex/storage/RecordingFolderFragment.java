/*
 * Sets up the base folder list for recordings. It uses RecordingStorage as its storage helper and
 * a FolderListAdapter for rows. It also supplies an empty view for when there are no recordings
 * and the event prefixes "new_recording::" and "delete_recording::". Its list level is 0, compared
 * with -1 for RecordingFileListFragment.
 */
package com.miladex.storage;

import net.cybrook.trackviex.R;

public class RecordingFolderFragment extends CloudFolderListBaseFragment {
    @Override
    String getNewPrefix() {
        return "new_recording::";
    }

    @Override
    String getDeletePrefix() {
        return "delete_recording::";
    }

    @Override
    void createAdapter() {
        adapter = new FolderListAdapter(getActivity(), _recyclerView, this);
    }

    @Override
    void initStorage() {
        storageHelper = com.miladex.base.RecordingStorage.getInstance();
    }

    @Override
    void setupEmptyView() {
        _emptyVw.setup(false, R.drawable.ic_recording_empty,
                R.string.empty_view_no_record_title,
                R.string.empty_view_no_record_video_message,
                0, null);
    }

    @Override
    int getListLevel() {
        return 0;
    }
}
