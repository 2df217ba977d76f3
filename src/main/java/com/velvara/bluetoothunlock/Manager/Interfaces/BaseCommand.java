/*
 * Holds the state of one Bluetooth command: a type code, a context, an identifying string, an
 * optional target device, payload bytes, and format and encryption flags. All of these are read
 * and written through plain getters and setters. Subclasses decide how the payload becomes one or
 * more byte packets, and whether the data is valid.
 */
package com.velvara.bluetoothunlock.Manager.Interfaces;

import android.content.Context;

import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;

import java.util.ArrayList;

public abstract class BaseCommand {

    /**
     * These are the values meant for type, but the constructor and setType accept any int, so
     * nothing restricts type to these four.
     */
    public final static int TYPE_LOCK_INTERACTIVE_COMMAND = 1;
    public final static int TYPE_CONNECT_COMMAND = 2;
    public final static int TYPE_DISCONNECT_COMMAND = 3;
    public final static int TYPE_CONNECT_OPEN_COMMAND = 4;

    /**
     * Protected so subclasses can read it directly; the constructor never sets it, so it stays
     * null until setMacAddress is called.
     */
    protected String macAddress;
    private DeviceBean targetDevice;
    private Context mContext;
    private String identification;
    private String name;
    private int type;
    private byte[] data;
    private byte bluetoothFormat;
    private byte keyFormat;
    private boolean isEncryption;

    /**
     * The mac argument is stored as identification, not as macAddress.
     */
    public BaseCommand(Context context, int type, String mac) {
        this.type = type;
        mContext = context;
        this.identification = mac;
    }

    public DeviceBean getTargetDevice() {
        return this.targetDevice;
    }

    public void setTargetDevice(DeviceBean device) {
        this.targetDevice = device;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte getBluetoothFormat() {
        return bluetoothFormat;
    }

    public void setBluetoothFormat(byte bluetoothFormat) {
        this.bluetoothFormat = bluetoothFormat;
    }

    public byte getKeyFormat() {
        return keyFormat;
    }

    public void setKeyFormat(byte keyFormat) {
        this.keyFormat = keyFormat;
    }

    public boolean isEncryption() {
        return isEncryption;
    }

    public void setEncryption(boolean encryption) {
        isEncryption = encryption;
    }

    /**
     * Takes the earlier data as input and returns a list of byte arrays, the same shape that
     * IBluetoothManager.sendCmds accepts.
     */
    public abstract ArrayList<byte[]> generateCommand(byte[] oldData);

    public abstract boolean isValidData();

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }
}
