/*
 * Asks the platform fingerprint service to check the phone user's finger while this screen is in
 * front, showing progress on a FingerprintPasswordView and in a hint text. onResume starts one
 * authentication and onPause cancels it through the shared CancellationSignal, so each return to
 * the screen starts a new attempt. A match sets RESULT_OK and closes the screen.
 */
package com.velvara.bluetoothunlock.Setting.Security.Fingerprint;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Setting.Security.widget.FingerprintPasswordView;
import com.velvara.bluetoothunlock.Setting.Security.widget.ILockView;
import com.velvara.bluetoothunlock.Utils.BleUtils;

/**
 * Verifies the phone user's fingerprint with the platform's fingerprint service and shows the
 * result on FingerprintPasswordView: scanning while it waits, then matched or not matched.
 */
public class VerifyFingerprintActivity extends BaseActivity {
    private FingerprintPasswordView fingerprintView;
    private TextView hintText;
    /**
     * Set only while an authentication runs. It stays null when the device cannot scan and is
     * cleared again by onPause.
     */
    private CancellationSignal cancellationSignal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_fingerprint_lock);
        BleUtils.setStatusBarColor(this, R.color.color_3880e1);
        fingerprintView = findViewById(R.id.fingerprint_view);
        hintText = findViewById(R.id.fingerprint_hint);
        findViewById(R.id.ui_title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        FingerprintManager manager = getSystemService(FingerprintManager.class);
        // Without a sensor or an enrolled finger, nothing is started and the signal stays null, so
        // onPause has nothing to cancel. The view shows the not-matched state with a hint to
        // enroll a finger.
        if (manager == null || !manager.isHardwareDetected() || !manager.hasEnrolledFingerprints()) {
            fingerprintView.setStatus(ILockView.FINGER_UP_UN_MATCHED);
            hintText.setText(R.string.please_enroll_fingerprint);
            return;
        }
        fingerprintView.setStatus(ILockView.FINGER_TOUCH);
        hintText.setText(R.string.fingerprint_login);
        cancellationSignal = new CancellationSignal();
        // With no crypto object and flags 0, the result only tells whether a finger enrolled on
        // the phone matched.
        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                fingerprintView.setStatus(ILockView.FINGER_UP_MATCHED);
                hintText.setText(R.string.fingerprint_matched);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onAuthenticationFailed() {
                fingerprintView.setStatus(ILockView.FINGER_UP_UN_MATCHED);
                hintText.setText(R.string.fingerprint_not_matched);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                fingerprintView.setStatus(ILockView.FINGER_UP_UN_MATCHED);
                hintText.setText(errString);
            }
        }, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the field after cancelling keeps a second pause from cancelling the same signal
        // again.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
