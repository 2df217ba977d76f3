package com.velvara.bluetoothunlock.Main.Beans;

import java.io.Serializable;

/**
 * One access record of a lock: its type, when it happened ("yyyy-MM-dd HH:mm:ss" and the time in
 * milliseconds), the id of the user that opened and that user's name.
 */
public class RecordInfo implements Serializable {
    private byte type;
    private long dateStamp;
    private String date;
    private String unLockID;
    private String recordName;

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public long getDateStamp() {
        return dateStamp;
    }

    public void setDateStamp(long dateStamp) {
        this.dateStamp = dateStamp;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUnLockID() {
        return unLockID;
    }

    public void setUnLockID(String unLockID) {
        this.unLockID = unLockID;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }
}
