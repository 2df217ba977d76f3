/*
 * Receives the results of lock operations, namely connect, bind, unbind, listening, record fetch
 * and door opening, each as an int code with extra data where the operation returns some.
 */
package com.velvara.bluetoothunlock.callback;

import com.velvara.bluetoothunlock.data.RecordInfo;

import java.util.ArrayList;

public interface DeviceCallBack {
  void onConnnectResult(int result);

  /**
   * 解绑结果
   */
  void onUnBindResult(int result);

  /**
   * 绑定结果
   */
  void onBindResult(int result, String macAddress);

  void onListenerResult(int code, int data);

  void onGetRecordResult(int code, ArrayList<RecordInfo> datas);

  /**
   * 开锁结果
   */
  void onOpenDoorResult(int result);
}
