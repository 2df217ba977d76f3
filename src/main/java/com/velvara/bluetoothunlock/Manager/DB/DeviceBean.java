/*
 * Holds one stored lock's properties as a mutable value object that DeviceDbHelper fills from and
 * writes to its table, and that can pass between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor must handle the fields in the same order, since a Parcel carries no
 * field names.
 */
package com.velvara.bluetoothunlock.Manager.DB;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DeviceBean implements Parcelable {
    /**
     * Only alias starts as an empty string; macAddress and lockName stay null until set.
     */
    private String macAddress, lockName, alias = "";
    private boolean encrypted, shakeToOpen, defaultKey;
    /**
     * Starts empty, so it is null only if setKeyList is given null; the getter and setter hand
     * over the list itself, so callers and the bean share one instance.
     */
    private ArrayList<String> keyList = new ArrayList<>(); // multi ekey
    private int type, deviceType, patternType, lockIndex, keySort; // device property parameter

    /**
     * Row id of the database record, used by DeviceDbHelper as the key for update and delete; 0
     * until set.
     */
    private int recordId;

    public DeviceBean() {

    }

    public String getAlias() {
        return this.alias;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; booleans come back true for any
     * nonzero byte.
     */
    protected DeviceBean(Parcel in) {
        recordId = in.readInt();
        macAddress = in.readString();
        type = in.readInt();
        patternType = in.readInt();
        deviceType = in.readInt();
        lockIndex = in.readInt();
        lockName = in.readString();
        encrypted = in.readByte() != 0;
        shakeToOpen = in.readByte() != 0;
        alias = in.readString();
        defaultKey = in.readByte() != 0;
        keyList = in.createStringArrayList();
        keySort = in.readInt();
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setKeyList(ArrayList<String> keyList) {
        this.keyList = keyList;
    }

    public void setDefaultKey(boolean defaultKey) {
        this.defaultKey = defaultKey;
    }


    public int getDeviceType() {
        return deviceType;
    }

    public void setLockIndex(int lockIndex) {
        this.lockIndex = lockIndex;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public int getLockIndex() {
        return lockIndex;
    }

    public void setPatternType(int patternType) {
        this.patternType = patternType;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setShakeToOpen(boolean shakeToOpen) {
        this.shakeToOpen = shakeToOpen;
    }

    public String getLockName()
    {
        return this.lockName;
    }

    public void setKeySort(int keySort) {
        this.keySort = keySort;
    }

    /**
     * This order is the contract for the Parcel constructor; a new field must be added at the same
     * position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(recordId);
        dest.writeString(macAddress);
        dest.writeInt(type);
        dest.writeInt(patternType);
        dest.writeInt(deviceType);
        dest.writeInt(lockIndex);
        dest.writeString(lockName);
        dest.writeByte((byte) (encrypted ? 1 : 0));
        dest.writeByte((byte) (shakeToOpen ? 1 : 0));
        dest.writeString(alias);
        dest.writeByte((byte) (defaultKey ? 1 : 0));
        dest.writeStringList(keyList);
        dest.writeInt(keySort);
    }

    /**
     * Zero because the bean holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable so the platform can rebuild single beans and arrays of them from a
     * Parcel.
     */
    public static final Creator<DeviceBean> CREATOR = new Creator<DeviceBean>() {
        @Override
        public DeviceBean createFromParcel(Parcel in) {
            return new DeviceBean(in);
        }

        @Override
        public DeviceBean[] newArray(int size) {
            return new DeviceBean[size];
        }
    };

    public String getMacAddress() {
        return this.macAddress;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPatternType() {
        return this.patternType;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public int getKeySort() {
        return keySort;
    }

    public int getType() {
        return this.type;
    }

    public int getRecordId() {
        return recordId;
    }

    public ArrayList<String> getKeyList() {
        return keyList;
    }

    public boolean getDefaultKey() {
        return defaultKey;
    }

    public boolean getEncrypted() {
        return encrypted;
    }

    public boolean getShakeToOpen() {
        return shakeToOpen;
    }
}
