/*
 * Callbacks for the results of older lock devices, each giving an int code, plus records, a key or
 * a message id where the operation yields one.
 */
package com.velvara.bluetoothunlock.Manager.Interfaces;

import com.velvara.bluetoothunlock.Main.Beans.RecordInfo;

import java.util.ArrayList;

public interface OldDeviceCallBack {

    void onConnnectResult(int code);

    void onListenerResult(int messageId, int code);

    void onGetRecordResult(int code, ArrayList<RecordInfo> records);

    void onUnBindResult(int code);

    void onBindResult(int code, String key);

    void onOpenDoorResult(int code);

}
