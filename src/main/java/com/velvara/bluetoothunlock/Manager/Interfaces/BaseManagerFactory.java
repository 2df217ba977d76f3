/*
 * Abstract factory that returns an IBluetoothManager chosen by an int type code.
 */
package com.velvara.bluetoothunlock.Manager.Interfaces;

public abstract class BaseManagerFactory {

    public abstract IBluetoothManager getManager(int type);
}
