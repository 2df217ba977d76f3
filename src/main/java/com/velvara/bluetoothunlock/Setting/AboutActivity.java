/*
 * Shows the about screen with a back arrow and the app's version. onCreate sets the layout and the
 * status bar color, then initViews binds the views and fills in the version text from the package
 * manager.
 */
package com.velvara.bluetoothunlock.Setting;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;

public class AboutActivity extends BaseActivity {
    private ImageView backButton;
    private TextView versionText;

    /**
     * Builds the label from the app_version_text resource, a literal "V" and the package's
     * versionName, so for versionName "2.1" the text ends in "V2.1". If the package lookup fails,
     * the stack trace is printed and the layout's own text stays.
     */
    private void showVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionString = getString(R.string.app_version_text);
            versionText.setText(versionString + "V" + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after setContentView, and versionText must be bound before showVersion uses it.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.ui_title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        versionText = (TextView) findViewById(R.id.about_version);
        showVersion();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        BleUtils.setStatusBarColor(this, R.color.color_3880e1);
        initViews();
        getIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
