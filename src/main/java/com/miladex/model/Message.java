package com.miladex.model;

/**
 * Entity mapped to table "MESSAGE".
 * type is the type number the message was stored with; newtype is its index into
 * MessageTypes.getTypes(), recomputed from type by MessageTypeMapper.convert after an upgrade.
 */
public class Message {

    private Long id;
    private int type;
    private int newtype;
    private String nickname;
    private long time;

    public Message() {
    }

    public Message(Long id) {
        this.id = id;
    }

    public Message(Long id, int type, int newtype, String nickname, long time) {
        this.id = id;
        this.type = type;
        this.newtype = newtype;
        this.nickname = nickname;
        this.time = time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getNewtype() {
        return newtype;
    }

    public void setNewtype(int newtype) {
        this.newtype = newtype;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

}
