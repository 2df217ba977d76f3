/*
 * Screen with one switch for the gesture lock, whose state lives behind
 * CommandBuilder.isGestureEnabled and setGestureEnabled. Switching on enables the lock first. It
 * then opens AddGestureLockActivity for a result or VerifyGestureActivity, chosen by the GP_STATUS
 * flag in the DECRYPT_APP preferences. Switching off asks for confirmation and then opens
 * VerifyGestureActivity for a result. onActivityResult uses the two request codes to settle the
 * final enabled state and the switch.
 */
package com.velvara.bluetoothunlock.Setting.Security.Gesture;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Widget.BaseDialog;
import com.velvara.bluetoothunlock.Widget.ConfirmDialog3;

public class GestureManageActivity extends BaseActivity implements View.OnClickListener {

    private ToggleButton gestureToggle;
    private ConfirmDialog3 confirmDialog;
    /**
     * Request codes that onActivityResult uses to tell the add screen's result from the verify
     * screen's.
     */
    private int requestAddGesture = 123;
    private int requestVerifyGesture = 54;

    private void initViews() {
        ImageView backView = findViewById(R.id.ui_title_bar_back);
        backView.setOnClickListener(this);

        gestureToggle = findViewById(R.id.status_toggle);
        gestureToggle.setOnClickListener(this);
        boolean status = CommandBuilder.isGestureEnabled(this);
        gestureToggle.setChecked(status);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestAddGesture) {
            // Cancelling gesture creation leaves the gesture lock disabled
            if (resultCode == RESULT_CANCELED) {
                CommandBuilder.setGestureEnabled(this, false);
                gestureToggle.setChecked(false);
            }
        } else if (requestCode == requestVerifyGesture) {
            // A successful verification confirms the disable request, and backing out of it
            // restores the lock to enabled. Any other result code leaves both the lock and the
            // switch untouched.
            if (resultCode == RESULT_OK) {
                CommandBuilder.setGestureEnabled(this, false);
                gestureToggle.setChecked(false);
            } else if (resultCode == RESULT_CANCELED) {
                CommandBuilder.setGestureEnabled(this, true);
                gestureToggle.setChecked(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (BleUtils.isRapidClick() == true) {
            return;
        }
        int viewId = v.getId();
        switch (viewId) {
            case R.id.ui_title_bar_back:
                finish();
                break;

            case R.id.status_toggle:
                // Decides from the stored status rather than from the switch, because the tap has
                // already flipped the switch.
                boolean status = CommandBuilder.isGestureEnabled(this);
                if (status == false) {
                    CommandBuilder.setGestureEnabled(this, true);
                    SharedPreferences preferences = getSharedPreferences("DECRYPT_APP", MODE_PRIVATE);
                    // A missing GP_STATUS counts as true, so with no flag yet the add screen
                    // opens. AddGestureLockActivity writes false after saving a gesture, which
                    // later sends this branch to verification.
                    boolean added = preferences.getBoolean("GP_STATUS", true);
                    if (added == true) {
                        Intent intent = new Intent(this, AddGestureLockActivity.class);
                        startActivityForResult(intent, requestAddGesture);
                    } else {
                        Intent verifyIntent = new Intent(this, VerifyGestureActivity.class);
                        // Started without a request code, so its outcome never reaches
                        // onActivityResult, and the lock stays enabled from the line above.
                        startActivity(verifyIntent);
                    }
                } else {
                    confirmDialog = new ConfirmDialog3(this, new BaseDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // Passes DISABLE_GESTURE as true, and the result comes back under
                            // requestVerifyGesture.
                            Intent disableIntent = new Intent(GestureManageActivity.this,
                                    VerifyGestureActivity.class);
                            disableIntent.putExtra("DISABLE_GESTURE", true);
                            startActivityForResult(disableIntent, requestVerifyGesture);
                            confirmDialog.dismiss();
                        }

                        @Override
                        public void onCancel() {
                            // The tap already unchecked the switch, so cancelling checks it again.
                            // The stored status was never changed.
                            gestureToggle.setChecked(true);
                            confirmDialog.dismiss();
                        }
                    });
                    // Not cancelable, so the dialog closes only through confirm or cancel, and
                    // each of those dismisses it.
                    confirmDialog.setCancelable(false);
                    confirmDialog.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_gesture_manage);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
