package com.velvara.bluetoothunlock.ble;

import android.content.Context;

import java.util.ArrayList;

/**
 * Base for a command; subclasses define how data becomes packets in parse.
 */
public abstract class CommandFrame {
    private int code;
    private byte[] data;
    protected String address;
    private boolean ready;
    private String label;
    private byte type;
    private byte subType;

    /**
     * The context is not stored; type, subType, data and address stay zero or null until set, and
     * ready starts false.
     */
    public CommandFrame(Context context, int code, String label) {
        this.code = code;
        this.label = label;
    }

    public abstract ArrayList<byte[]> parse(byte[] parseData);

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setSubType(byte subType) {
        this.subType = subType;
    }

    public void setData(byte[] data) {
        // Keeps the caller's array reference, so later changes to it show here.
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public String getLabel() {
        return label;
    }

    public byte getSubType() {
        return subType;
    }

    public String getAddress() {
        return address;
    }

    public int getCode() {
        return code;
    }

    public boolean isReady() {
        return ready;
    }
}
