/*
 * Shows a title and a body text from string resources; the back button in the title bar closes the
 * screen.
 */
package com.velvara.bluetoothunlock.Setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;

/**
 * Shows the privacy policy.
 */
public class PrivacyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        BleUtils.setStatusBarColor(this, R.color.color_3880e1);
        showText(R.string.privacy_policy, R.string.privacy_content);
    }

    /**
     * Fills both text views from the given string resource ids and makes the back button finish
     * the activity. onCreate calls it after setContentView because the views are looked up in that
     * layout.
     */
    protected void showText(int title, int text) {
        ((TextView) findViewById(R.id.privacy_title)).setText(title);
        ((TextView) findViewById(R.id.privacy_text)).setText(text);
        findViewById(R.id.ui_title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
