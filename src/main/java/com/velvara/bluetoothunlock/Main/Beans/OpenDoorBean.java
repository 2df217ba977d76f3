/*
 * Holds package-private byte fields only, with no methods, and fixed-size arrays.
 */
package com.velvara.bluetoothunlock.Main.Beans;

public class OpenDoorBean {

    byte btRst;

    //蓝牙开锁电池电量
    byte btBatState;
    byte[][] dwPswd = new byte[5][4];
    byte[] wBatADC = new byte[2];

}
