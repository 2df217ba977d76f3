/*
 * Menu screen linking to the fingerprint and gesture security settings. The two rows each get
 * their own listener, which starts FingerprintManageActivity or GestureManageActivity. The back
 * arrow goes through the activity's onClick, which finishes the screen. Every handler first drops
 * the click when BleUtils.isRapidClick() reports a rapid repeat.
 */
package com.velvara.bluetoothunlock.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Setting.Security.Fingerprint.FingerprintManageActivity;
import com.velvara.bluetoothunlock.Setting.Security.Gesture.GestureManageActivity;
import com.velvara.bluetoothunlock.Utils.BleUtils;

public class SecurityCenterActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout fingerprintLayout;
    private RelativeLayout gestureLayout;

    /**
     * Called from onCreate after setContentView, because every view lookup here needs the inflated
     * layout.
     */
    private void initViews() {
        ImageView backView = (ImageView) findViewById(R.id.ui_title_bar_back);
        backView.setOnClickListener(this);
        fingerprintLayout = findViewById(R.id.fingerprint_layout);
        fingerprintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BleUtils.isRapidClick()) {
                    return;
                }

                // No extras are passed, and the fingerprint screen reads its state from its own
                // preferences.
                Intent intent = new Intent(SecurityCenterActivity.this,
                        FingerprintManageActivity.class);
                startActivity(intent);
            }
        });

        gestureLayout = findViewById(R.id.gesture_layout);
        gestureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BleUtils.isRapidClick()) {
                    return;
                }

                // Also started without extras, and the gesture screen takes its state from
                // CommandBuilder.
                Intent intent = new Intent(SecurityCenterActivity.this,
                        GestureManageActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (BleUtils.isRapidClick()) {
            return;
        }
        // Only the back arrow is routed here because the two rows have their own listeners, so any
        // other id falls through to default.
        switch (v.getId()) {
            case R.id.ui_title_bar_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_center);
        BleUtils.setStatusBarColor(this, R.color.color_3880e1);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
