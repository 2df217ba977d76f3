/*
 * Screen with one switch for fingerprint unlock. The switch starts from the FP_STATUS flag in the
 * FP_STATUS preferences file, which defaults to on. Turning the switch off sends the user either
 * to AddFingerActivity, carrying the first stored lock as a KeyBean, or to
 * VerifyFingerprintActivity. Turning it on does nothing further here.
 */
package com.velvara.bluetoothunlock.Setting.Security.Fingerprint;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.KeyManage.Finger.AddFingerActivity;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;

public class FingerprintManageActivity extends BaseActivity implements View.OnClickListener {

    private ToggleButton fingerprintToggle;

    private void initViews() {
        ImageView backView = findViewById(R.id.ui_title_bar_back);
        backView.setOnClickListener(this);

        fingerprintToggle = findViewById(R.id.status_toggle);
        fingerprintToggle.setOnClickListener(this);
        // A missing flag counts as true, so when no value has been stored the switch shows on.
        fingerprintToggle.setChecked(getSharedPreferences("FP_STATUS", MODE_PRIVATE).getBoolean("FP_STATUS", true));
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
                // isChecked already reflects the new state after the tap, so false means the user
                // just switched it off.
                boolean open = fingerprintToggle.isChecked();
                if (!open) {
                    Intent intent;
                    SharedPreferences preferences = getSharedPreferences("FP_STATUS", MODE_PRIVATE);
                    boolean added = preferences.getBoolean("FP_STATUS", true);
                    DeviceBean lock = DeviceDbHelper.getInstance().getFirstDevice();
                    // Both conditions are required. If the flag is false, or getFirstDevice
                    // returns no device, the verify screen opens instead.
                    if (added && lock != null) {
                        intent = new Intent(this, AddFingerActivity.class);
                        // The key carries the lock's MAC address, its name and its encrypted flag
                        // (passed to setEnabled) to the next screen under the extra "key".
                        KeyBean key = new KeyBean();
                        key.setAddress(lock.getMacAddress());
                        key.setName(lock.getLockName());
                        key.setEnabled(lock.getEncrypted());
                        intent.putExtra("key", key);
                    } else {
                        intent = new Intent(this, VerifyFingerprintActivity.class);
                    }
                    startActivity(intent);
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_fingerprint_manage);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
