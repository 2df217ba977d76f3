/*
 * Records a new unlock gesture. The GestureLockLayout is configured in onCreate and reports back
 * through one listener. A first drawing clears the stored gesture and disables the gesture lock. A
 * matching second drawing enables the lock, saves the digits under GP_PWD after AES encryption
 * with LockBleManager.defaultKey, clears GP_STATUS and returns to MainActivity. The back arrow and
 * the back key both finish with RESULT_CANCELED, which GestureManageActivity treats as giving up.
 */
package com.velvara.bluetoothunlock.Setting.Security.Gesture;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Setting.Security.widget.GestureLockLayout;
import com.velvara.bluetoothunlock.Setting.preferences.PreferenceStore;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.base.LockBleManager;

import java.util.List;

public class AddGestureLockActivity extends AppCompatActivity {

    private GestureLockLayout gestureLockLayout;
    private PreferenceStore securePrefs;
    private ImageView backButton;

    /**
     * Writes GP_STATUS false into the plain DECRYPT_APP preferences with a synchronous commit.
     * GestureManageActivity reads that same flag, so once a gesture is saved, turning the switch
     * on again routes to VerifyGestureActivity rather than back here.
     */
    private void clearGestureStatus() {
        SharedPreferences sharedPreferences = getSharedPreferences("DECRYPT_APP", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("GP_STATUS", false);
        editor.commit();
    }

    private void showToastRes(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    private void showToastText(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_gesture);
        backButton = (ImageView) findViewById(R.id.ui_title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        gestureLockLayout = findViewById(R.id.l_add);
        securePrefs = PreferenceStore.getInstance(this, "DECRYPT_APP");
        // The value 4 is passed as the layout's minimum count, 3 as its dot count and 0 as its
        // mode.
        int maxTryTimes = 4;
        gestureLockLayout.setMinCount(maxTryTimes);
        int gestureNum = 3;
        gestureLockLayout.setDotCount(gestureNum);
        gestureLockLayout.setMode(0);
        gestureLockLayout.setOnLockResetListener(new GestureLockLayout.GestureLockListener() {

            @Override
            public void onConnectCountUnmatched(int lessNum, int total) {
                // Formats the total reported by the layout into the init_password_error string.
                String text = getResources().getString(R.string.init_password_error, total);
                showToastText(text);
            }

            @Override
            public void onFirstPasswordFinished(List<Integer> list) {
                showToastRes(R.string.appliation_txt_please_input_again);
                securePrefs.setString("GP_PWD", "");
                CommandBuilder.setGestureEnabled(AddGestureLockActivity.this, false);
            }

            @Override
            public void onSetPasswordFinished(boolean equals, List<Integer> list) {
                if (equals) {
                    showToastRes(R.string.appliation_txt_success);
                    securePrefs.setBoolean("GP_STATUS", true);
                    CommandBuilder.setGestureEnabled(AddGestureLockActivity.this, true);
                    String gsContent = "";
                    // Appends each index as decimal text with no separator, so the sequence 0, 4,
                    // 8 becomes "048" before encryption.
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        gsContent = gsContent + String.valueOf(list.get(i));
                    }
                    try {
                        // The cipher bytes are stored as an ISO-8859-1 string, which maps each
                        // byte to one char, so encoding it back with the same charset recovers
                        // them. If encryption throws, the trace is printed and GP_PWD is left
                        // unchanged.
                        String encryptedGsContent = new String(BleUtils.aesEncrypt(gsContent.getBytes(), LockBleManager.defaultKey), "iso-8859-1");
                        securePrefs.setString("GP_PWD", encryptedGsContent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    clearGestureStatus();
                    Intent intent = new Intent();
                    intent.setClass(AddGestureLockActivity.this, MainActivity.class);
                    // 67108864 equals Intent.FLAG_ACTIVITY_CLEAR_TOP, so an existing MainActivity
                    // is brought forward and the screens above it are finished.
                    int FLAG_ACTIVITY_CLEAR_TOP = 67108864;
                    intent.setFlags(FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    showToastRes(R.string.appliation_txt_passwd_match_error);
                }
            }
        });
    }
}
