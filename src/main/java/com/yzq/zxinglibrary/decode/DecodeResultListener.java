/*
 * Interface a scanning screen implements so decoding code can reach its Handler, CameraManager and
 * ViewfinderView, deliver each decoded ZXing Result, set a scan result with an Intent, and toggle
 * the flash image.
 */
package com.yzq.zxinglibrary.decode;

import android.content.Intent;
import android.os.Handler;

import com.google.zxing.Result;
import com.yzq.zxinglibrary.camera.CameraManager;
import com.yzq.zxinglibrary.view.ViewfinderView;

public interface DecodeResultListener {

    Handler getHandler();

    CameraManager getCameraManager();

    void handleDecode(Result result, boolean fromCamera);

    void setScanResult(int resultCode, Intent intent);

    /**
     * 用于控制闪光灯的图片
     */
    void switchFlashImg(int visibility);

    ViewfinderView getViewfinderView();

    void drawViewfinder();

}
