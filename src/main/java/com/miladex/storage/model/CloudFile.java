package com.miladex.storage.model;

import java.util.List;

/**
 * A Drive file as the files API answers it (Gson). Drive sends size as a string; Gson reads it
 * into the long.
 */
public class CloudFile {
    private String kind;
    private String id;
    private String name;
    private String mimeType;
    private long size;
    private String thumbnailLink;
    private List<String> parents;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return "CloudFile{" + id + ", " + name + ", " + mimeType + ", " + size + "}";
    }
}
