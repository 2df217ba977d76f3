/*
 * Drives a lock view through four finger states, coded 0 to 3 with one callback each, and exposes
 * or creates its View.
 */
package com.velvara.bluetoothunlock.Setting.Security.widget;

import android.content.Context;
import android.view.View;

public interface ILockView {
	int NO_FINGER = 0;
	int FINGER_TOUCH = 1;
	int FINGER_UP_MATCHED = 2;
	int FINGER_UP_UN_MATCHED = 3;
	void onFingerTouch();
	void onNoFinger();
	void onFingerUpMatched();
	void onFingerUpUnmatched();
	View getView();
	View newInstance(Context context);
}
