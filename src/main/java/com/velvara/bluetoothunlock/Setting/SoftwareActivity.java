package com.velvara.bluetoothunlock.Setting;

import android.os.Bundle;

import com.velvara.bluetoothunlock.R;

/**
 * Shows the software agreement, on the privacy screen's layout.
 */
public class SoftwareActivity extends PrivacyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showText(R.string.privacy_software, R.string.software_content);
    }
}
