/*
 * Holds one RECORDING row. The id, filename, nickname, both dates, type and duration are objects,
 * so null stands for a NULL column; status, uploadtype and size are primitives that default to 0
 * and are stored NOT NULL. UploadHelper.loadRecording builds an unsaved one from a file on disk,
 * taking both dates from the file's last-modified time and the size from its length.
 * LocationHistoryManager fills size from the cloud listing while it is 0 or less.
 */
package com.miladex.model;

/**
 * Entity mapped to table "RECORDING".
 */
public class Recording {

    private Long id;
    private String filename;
    private String nickname;
    private java.util.Date date;
    private java.util.Date modifydate;
    /**
     * Boxed so that a recording can have no type; RecordingDao stores null as a NULL TYPE column.
     */
    private Integer type;
    private int status;
    private int uploadtype;
    /**
     * A count of bytes when set from a file's length; a value of 0 or less is treated as unknown
     * and replaced by the cloud size.
     */
    private long size;
    private Long duration;

    public Recording() {
    }

    public Recording(Long id) {
        this.id = id;
    }

    public Recording(Long id, String filename, String nickname, java.util.Date date, java.util.Date modifydate,
            Integer type, int status, int uploadtype, long size, Long duration) {
        this.id = id;
        this.filename = filename;
        this.nickname = nickname;
        this.date = date;
        this.modifydate = modifydate;
        this.type = type;
        this.status = status;
        this.uploadtype = uploadtype;
        this.size = size;
        this.duration = duration;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public java.util.Date getModifydate() {
        return modifydate;
    }

    public void setModifydate(java.util.Date modifydate) {
        this.modifydate = modifydate;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getUploadtype() {
        return uploadtype;
    }

    public void setUploadtype(int uploadtype) {
        this.uploadtype = uploadtype;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

}
