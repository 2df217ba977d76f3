/*
 * Asks the user to redraw a saved gesture on a 3x3 grid of at least 4 dots, and returns RESULT_OK
 * on a match. The stored answer is read from the DECRYPT_APP preference store and AES-decrypted
 * with LockBleManager.defaultKey. Only its digits are kept and handed to GestureLockLayout. Wrong
 * attempts count GP_TRY_CNT down from 5. At the last try a 60-second LockoutTimer shows the
 * countdown layout, and each tick saves the time left so a reopened screen resumes the lockout.
 * With the DISABLE_GESTURE extra, one failure cancels instead, and the forgotten-password dialog
 * wipes all devices and returns to MainActivity.
 */
package com.velvara.bluetoothunlock.Setting.Security.Gesture;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Setting.Security.widget.GestureLockLayout;
import com.velvara.bluetoothunlock.Setting.preferences.PreferenceStore;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.PreferenceUtils;
import com.velvara.bluetoothunlock.Widget.BaseDialog;
import com.velvara.bluetoothunlock.Widget.ConfirmDialog4;
import com.velvara.bluetoothunlock.base.LockBleManager;

import java.util.ArrayList;

public class VerifyGestureActivity extends AppCompatActivity implements View.OnClickListener {

    private GestureLockLayout gestureLayout;
    private RelativeLayout lockedLayout;
    private RelativeLayout countdownLayout;
    private LockoutTimer timer;
    private TextView forgotPwdText;
    private ConfirmDialog4 confirmDialog;
    private PreferenceStore prefs;
    private ImageView closeButton;
    private boolean disableGesture = false;
    private Handler handler = new Handler(Looper.getMainLooper());

    //剩余锁定时间
    private long countdownSecond = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_gesture_lock);
        BleUtils.setStatusBarColor(this, R.color.color_white);

        initViews();

        initVerify();
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Back is ignored unless DISABLE_GESTURE was passed, so the normal verification can only end
     * by a match or through the forgotten-password dialog.
     */
    @Override
    public void onBackPressed() {
        if (disableGesture) {
            super.onBackPressed();
        }
    }

    private void initViews() {
        closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is only made visible in DISABLE_GESTURE mode, and leaving through it
                // reports a cancel rather than a match.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        gestureLayout = findViewById(R.id.gestureLockViewGroup);
        //设置至少连接点数
        gestureLayout.setMinCount(4);

        //设置宫格数
        gestureLayout.setDotCount(3);

        //设置模式
        gestureLayout.setMode(1);

        lockedLayout = findViewById(R.id.locked_layout);
        countdownLayout = findViewById(R.id.countdown_layout);
        forgotPwdText = findViewById(R.id.forgot_pwd);
        forgotPwdText.setOnClickListener(this);
    }

    private void initVerify() {
        if (getIntent() != null) {
            // A missing extra keeps the default false, which means full verification with the
            // retry limit and lockout.
            disableGesture = getIntent().getBooleanExtra("DISABLE_GESTURE", false);
        }

        if (disableGesture) {
            closeButton.setVisibility(View.VISIBLE);
        }

        //读取上次剩余的锁定时间
        SharedPreferences sp = getSharedPreferences("CURRENT_SECOND", Context.MODE_PRIVATE);
        // A stored 0, or no stored value, means no lockout is pending. The value is in
        // milliseconds, because the timer ticks save millisUntilFinished.
        countdownSecond = sp.getLong("CURRENT_SECOND", 0);

        //启动计时器
        if (countdownSecond > 0) {
            // This resumes a lockout left over from an earlier visit. The same layout switch is
            // made when the last try is used up.
            lockedLayout.setVisibility(View.GONE);
            BleUtils.setStatusBarColor(VerifyGestureActivity.this, R.color.gesture_locked_bar);
            countdownLayout.setVisibility(View.VISIBLE);
            // The saved remainder becomes millisInFuture, so a lockout with 42000 ms left resumes
            // at 42 seconds rather than restarting at 60.
            timer = new LockoutTimer(countdownSecond, 1000);
            timer.start();
        } else {
            // The timer is built here but not started. The failure path replaces it with a fresh
            // one before starting, and onDestroy can still cancel it.
            timer = new LockoutTimer(60 * 1000, 1000);
        }

        prefs = PreferenceStore.getInstance(this, "DECRYPT_APP");
        //初始化密码
        if (prefs.getString("GP_PWD") != null) {
            try {
                String gestureEncrypt = prefs.getString("GP_PWD");
                // ISO-8859-1 maps each character to exactly one byte, which turns the stored
                // string back into the raw cipher bytes.
                byte[] bytes = gestureEncrypt.getBytes("iso-8859-1");
                String gestureDecrypt = new String(BleUtils.aesDecryptNoPadding(bytes, LockBleManager.defaultKey));
                // Every non-digit character is removed, so only the digit sequence from the
                // decrypted block becomes the answer the layout compares against.
                gestureDecrypt = gestureDecrypt.replaceAll("[^0-9]", "");
                gestureLayout.setAnswer(gestureDecrypt);
            } catch (Exception e) {
                // If decryption fails, no answer is set and the screen stays open.
                e.printStackTrace();
            }
        } else {
            // Without a stored GP_PWD there is nothing to verify against, so the screen closes at
            // once.
            Toast.makeText(this, R.string.decrypt_app_match_failed_gesture_error, Toast.LENGTH_SHORT).show();
            finish();
        }

        gestureLayout.setOnLockVerifyListener(new GestureLockLayout.OnLockVerifyListener() {
            @Override
            public void onVerifyComplete(boolean isMatch) {
                // A match clears GP_STATUS and refills the try count to 5 before returning
                // RESULT_OK.
                if (isMatch) {
                    Toast.makeText(VerifyGestureActivity.this, R.string.decrypt_app_match_success, Toast.LENGTH_SHORT).show();
                    //保存手势验证状态
                    prefs.setBoolean("GP_STATUS", false);
                    prefs.setInt("GP_TRY_CNT", 5);
                    setResult(RESULT_OK);
                    finish();
                } else if (disableGesture) {
                    Toast.makeText(VerifyGestureActivity.this, R.string.gesture_pw_error_retry, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    int tryCount = prefs.getInt("GP_TRY_CNT");
                    // A stored -1 is treated as a fresh count of 5.
                    if (tryCount==-1) {
                        tryCount=5;
                    }
                    if (tryCount != -1) {
                        gestureLayout.setTryTimes(tryCount);
                    }

                    // Patterns shorter than 4 dots do not use up a try. They only get a hint, and
                    // an empty pattern gets nothing.
                    if (gestureLayout.getChoosenSize() >= 4) {
                        // With 5 stored, successive failures save 4, 3, 2 and then 1. The fifth
                        // failure finds 1 and starts the lockout, so five wrong patterns lock the
                        // screen.
                        if (gestureLayout.getTryTimes() <= 5 && gestureLayout.getTryTimes() >= 2) {
                            int leaveCount = gestureLayout.getTryTimes() - 1;
                            String msgFormat = getResources().getString(R.string.decrypt_app_match_failed, leaveCount);
                            String message = String.format(msgFormat, leaveCount);
                            Toast.makeText(VerifyGestureActivity.this, message, Toast.LENGTH_SHORT).show();
                            prefs.setInt("GP_TRY_CNT", leaveCount);
                        } else if (gestureLayout.getTryTimes() == 1) {
                            lockedLayout.setVisibility(View.GONE);
                            BleUtils.setStatusBarColor(VerifyGestureActivity.this, R.color.gesture_locked_bar);
                            countdownLayout.setVisibility(View.VISIBLE);
                            // The count is refilled when the lockout starts, and again in
                            // onFinish, so the full 5 tries are available after the wait.
                            prefs.setInt("GP_TRY_CNT", 5);
                            timer = new LockoutTimer(60 * 1000, 1000);
                            timer.start();
                        }
                    } else if (gestureLayout.getChoosenSize() >= 1) {
                        Toast.makeText(VerifyGestureActivity.this, R.string.error_gesture_less_than_4_points, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onDotSelected(int choosenIndex) {
            }

            @Override
            public void onTouchReset() {
                // Touch is enabled again whenever the layout resets after a gesture.
                gestureLayout.setTouchable(true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Quick repeated taps are dropped, so the confirm dialog is not built twice.
        if (BleUtils.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.forgot_pwd:
                confirmDialog = new ConfirmDialog4(VerifyGestureActivity.this, new BaseDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        //手动停止计时器并清空计时秒数
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        // Clearing the saved remainder means the next opening of this screen
                        // starts unlocked.
                        saveCountdown(0);
                        // For each bound device, its stored key is cleared and then its database
                        // record is removed.
                        ArrayList<DeviceBean> beans = DeviceDbHelper.getInstance().getAllDevices();
                        if (beans != null && beans.size() > 0) {
                            for (DeviceBean deviceBean : beans) {
                                //清除设备密钥
                                clearDeviceKey(deviceBean.getMacAddress());
                                //删除设备记录
                                DeviceDbHelper.getInstance().deleteDevice(deviceBean);
                            }
                        }

                        CommandBuilder.saveState(VerifyGestureActivity.this, false);

                        Toast.makeText(VerifyGestureActivity.this, R.string.unbind_succcess, Toast.LENGTH_SHORT).show();
                        // The 2-second delay leaves the toast visible first. CLEAR_TOP with
                        // SINGLE_TOP then returns to an existing MainActivity and drops the
                        // activities above it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.setClass(VerifyGestureActivity.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }, 2000);
                        confirmDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        confirmDialog.dismiss();
                    }
                });
                // The dialog is only shown if it is not already on screen.
                if (confirmDialog != null && !confirmDialog.isShowing()) {
                    confirmDialog.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each device key lives in its own preference file, named by the MAC address followed by
     * origin_key_new.
     */
    private void clearDeviceKey(String address) {
        PreferenceUtils.clearPreferences(this, address + "origin_key_new");
    }

    /**
     * commit writes synchronously. Since this runs on every tick, the saved remainder is never
     * more than about one interval old if the process dies.
     */
    public void saveCountdown(long second) {
        countdownSecond = second;
        SharedPreferences.Editor editor = getSharedPreferences("CURRENT_SECOND", Context.MODE_PRIVATE).edit();
        editor.putLong("CURRENT_SECOND", countdownSecond);
        editor.commit();
    }

    /**
     * The timer drives the lockout countdown and persists its progress through saveCountdown, so
     * the lockout survives the screen being closed.
     */
    class LockoutTimer extends CountDownTimer {

        public LockoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            //清空计时秒数
            saveCountdown(0);

            // When the timer ends, the gesture layout and white status bar come back and the
            // countdown layout is hidden.
            lockedLayout.setVisibility(View.VISIBLE);
            BleUtils.setStatusBarColor(VerifyGestureActivity.this, R.color.color_white);
            countdownLayout.setVisibility(View.GONE);

            prefs.setInt("GP_TRY_CNT", 5);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The saved value is milliseconds, read back by initVerify as millisInFuture.
            saveCountdown(millisUntilFinished);
        }
    }
}
