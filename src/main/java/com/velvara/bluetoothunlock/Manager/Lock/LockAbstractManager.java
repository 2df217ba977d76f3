/*
 * Base for lock managers that parse bytes received from a Bluetooth device and send commands.
 */
package com.velvara.bluetoothunlock.Manager.Lock;

import android.bluetooth.BluetoothDevice;

import com.velvara.bluetoothunlock.Manager.Interfaces.BaseCommand;

public abstract class LockAbstractManager {

    /**
     * size is passed separately from the array, and any Exception is thrown to the caller.
     */
    public abstract void parseData(byte[] data, int size, BluetoothDevice device) throws Exception;

    public abstract void sendCommand(BaseCommand command);
}
