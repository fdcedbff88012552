package com.miladex.storage.model;

import java.util.List;

/**
 * A Drive files listing (Gson): {"kind": "drive#fileList", "files": [...]}.
 */
public class CloudFileList {
    private String kind;
    private List<CloudFile> files;

    public List<CloudFile> getFiles() {
        return files;
    }

    public boolean isEmpty() {
        return files == null || files.isEmpty();
    }

    public int size() {
        return files == null ? 0 : files.size();
    }

    /**
     * The ids of the listed files, comma separated, in listing order: "a,b".
     */
    public String getFileIds() {
        StringBuilder ids = new StringBuilder();
        if (files != null) {
            for (CloudFile file : files) {
                if (ids.length() > 0) {
                    ids.append(",");
                }
                ids.append(file.getId());
            }
        }
        return ids.toString();
    }
}
