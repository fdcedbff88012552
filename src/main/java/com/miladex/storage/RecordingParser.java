package com.miladex.storage;

import com.miladex.base.RecordingSource;

/**
 * Tells a local recording (type 0) from one that is only in the cloud and must be downloaded
 * first (type 1), using the list's storage.
 */
public class RecordingParser {
    private final CloudFileListBaseFragment fragment;

    public RecordingParser(CloudFileListBaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * A file on disk is type 0; file state 1 (remote only) is type 1; anything else, such as a
     * file whose state is not known yet, gets defaultType.
     */
    public int getType(String file, int defaultType) {
        RecordingSource source = fragment.storageHelper;
        if (source.getFile(file).exists()) {
            return 0;
        }
        if (FileStateStore.getState(file, source.getStorageType()) == 1) {
            return 1;
        }
        return defaultType;
    }
}
