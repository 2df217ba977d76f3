/*
 * Declares one callback, quitAdmin, that receives a single string.
 */
package com.velvara.bluetoothunlock.Utils;

public interface OnQuitAdminListener {

	void quitAdmin(String string); // 退出管理员设置界面
}
