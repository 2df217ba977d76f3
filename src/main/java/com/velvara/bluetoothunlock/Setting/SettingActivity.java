/*
 * Settings menu that routes each tap either back out of the screen or to the security centre, help
 * or about screen. The tap handler drops taps that arrive too soon after an accepted one, so a
 * double tap cannot open the same screen twice.
 */
package com.velvara.bluetoothunlock.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;

/**
 * Settings: rows that open the security centre, help and about.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        BleUtils.setStatusBarColor(this, R.color.color_3880e1);
        // All four rows share this activity as listener, so onClick tells them apart by view id.
        findViewById(R.id.ui_title_bar_back).setOnClickListener(this);
        findViewById(R.id.security_layout).setOnClickListener(this);
        findViewById(R.id.help_layout).setOnClickListener(this);
        findViewById(R.id.about_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The throttle is a static timestamp in BleUtils, shared by every screen that calls it. A
        // tap elsewhere less than 500 ms earlier also swallows this one.
        if (BleUtils.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.ui_title_bar_back:
                finish();
                break;
            case R.id.security_layout:
                startActivity(new Intent(this, SecurityCenterActivity.class));
                break;
            case R.id.help_layout:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.about_layout:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            default:
                break;
        }
    }
}
