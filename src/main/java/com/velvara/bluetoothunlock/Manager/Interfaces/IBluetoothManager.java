/*
 * Contract for a Bluetooth manager that scans for a MAC address, connects and disconnects, sends
 * commands or raw bytes, and tracks connection and MTU state.
 */
package com.velvara.bluetoothunlock.Manager.Interfaces;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public interface IBluetoothManager {

    void sendCommand(BaseCommand command);

    /**
     * Raw-byte sends report success as a boolean, while sendCommand returns nothing.
     */
    boolean sendCmd(byte[] data);

    void startScan(String macAddress);

    void connect();

    void connect(BaseCommand command);

    void disconnect(BaseCommand command);

    void disconnectCurrentDevice();

    void disconnectAll();

    BluetoothDevice getCurrentDevice();

    boolean isBleEnable();

    void stopScan();

    void setEnableMtuChange();

    void changeMtuState();

    boolean getIsConnected(String mac);

    void setIsConnected(boolean isConnected);

    boolean sendCmds(ArrayList<byte[]> commandDatas);

    void clearConnectionStatus(String device);
}
