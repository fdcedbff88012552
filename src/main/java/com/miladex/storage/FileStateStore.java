package com.miladex.storage;

import com.miladex.base.RecordingStorage;
import com.miladex.map.RecordingManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sync state of each file, by file name and scope (StorageCallback.getStorageType(): 0 video,
 * 1 location). States: -1 unknown, 0 local only, 1 in the cloud only (download needed), 2 upload
 * failed, 3 synced, 4 downloading. A name with no stored state is 0 when its file is on this
 * device (RecordingStorage for scope 0, RecordingManager for scope 1), else -1.
 */
public class FileStateStore {

    public static final int STATE_UNKNOWN = -1;

    private static final Map<Integer, Map<String, Integer>> states = new ConcurrentHashMap<>();

    public static void clearAll() {
        states.clear();
    }

    public static void clearFileStates(int scope) {
        states.remove(scope);
    }

    public static int getState(String name, int scope) {
        Map<String, Integer> scopeStates = states.get(scope);
        Integer state = scopeStates == null || name == null ? null : scopeStates.get(name);
        if (state == null && name != null) {
            File file = scope == 0 ? RecordingStorage.getInstance().getFile(name) : RecordingManager.getInstance().getFile(name);
            return file.exists() ? 0 : STATE_UNKNOWN;
        }
        return state == null ? STATE_UNKNOWN : state;
    }

    public static void setState(String name, int state, int scope) {
        Map<String, Integer> scopeStates = states.get(scope);
        if (scopeStates == null) {
            scopeStates = new ConcurrentHashMap<>();
            states.put(scope, scopeStates);
        }
        scopeStates.put(name, state);
    }
}
