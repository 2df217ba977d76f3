/*
 * Operations a Bluetooth device connection offers: connecting, disconnecting, scanning, requesting
 * an MTU, queueing or sending CommandFrames, and writing raw packets. Both write and writePackets
 * report success as a boolean.
 */
package com.velvara.bluetoothunlock.ble;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public interface DeviceConnection {

    void connect();

    void disconnect();

    void setAutoReconnect(boolean enable);

    void enqueue(CommandFrame commandFrame);

    boolean write(byte[] packet);

    boolean writePackets(ArrayList<byte[]> packets);

    void send(CommandFrame commandFrame);

    void connect(CommandFrame commandFrame);

    void setPassword(String password);

    boolean isConnected();

    void release();

    boolean isAddressValid(String address);

    void setName(String name);

    void startScan();

    void stopScan();

    void requestMtu();

    BluetoothDevice getDevice();
}
