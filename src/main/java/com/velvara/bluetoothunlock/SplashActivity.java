/*
 * Shows the launch screen and chooses one of two paths. When no agreement flag is stored and the
 * system language code ends in "zh", it shows a privacy dialog. Otherwise it schedules a task
 * that, after 2000 ms, opens the main screen and finishes the splash. The flag lives in the
 * "Privacy" shared-preferences file and is written only when the dialog's agree button is clicked,
 * so later launches skip the dialog.
 */
package com.velvara.bluetoothunlock;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Setting.PrivacyActivity;
import com.velvara.bluetoothunlock.Setting.SoftwareActivity;

import java.util.Locale;

/**
 * 启动页：未同意服务协议且系统语言为中文时弹出协议对话框，
 * 同意服务协议才能继续；否则延时后进入主界面
 *
 */
public class SplashActivity extends BaseActivity {

    private PrivacyDialog dialog;

    private Runnable startMain;

    /**
     * The handler is static, so it outlives any one SplashActivity. A posted task keeps a
     * reference to its activity until it runs or until onDestroy removes it.
     */
    private static Handler handler = new Handler();

    private boolean isAgreed(){
        SharedPreferences s = getSharedPreferences("Privacy", Context.MODE_PRIVATE);
        return s.getBoolean("agreed", false);
    }

    private boolean isChineseLocale() {
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Returns true for a language code such as "zh" and false for "en". Non-Chinese users
        // therefore never see the dialog, even with no stored agreement.
        return language.endsWith("zh");
    }

    private void saveAgreed(){
        SharedPreferences s = getSharedPreferences("Privacy", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before the splash finishes and the
        // next launch reads true.
        s.edit().putBoolean("agreed", true).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The dialog needs both conditions. In this branch startMain stays null, so the agree
        // button is the only way forward.
        if (!isAgreed() && isChineseLocale()){
            dialog = new PrivacyDialog(this);
            dialog.show();
        }else {
            startMain = new Runnable() {
                @Override
                public void run() {
                    // MainActivity is opened only when isAppInBackground reports false. The splash
                    // finishes after 2000 ms either way.
                    if(!Ble4thApplication.isAppInBackground(Ble4thApplication.getInstance())){
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    }
                    finish();
                }
            };
            handler.postDelayed(startMain, 2000);
        }
    }

    private class PrivacyDialog extends Dialog implements View.OnClickListener {

        private TextView agreeButton;
        private CheckBox agreeCheckBox;
        private TextView privacyLink;
        private TextView softwareLink;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_privacy);
            agreeButton = findViewById(R.id.tv_agree);
            agreeCheckBox = findViewById(R.id.cb_privacy);
            privacyLink = findViewById(R.id.privacy_policy_link);
            softwareLink = findViewById(R.id.software_agreement_link);

            // The agree button is enabled only while the box is ticked.
            agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    agreeButton.setEnabled(isChecked);
                }
            });
            agreeButton.setOnClickListener(this);
            privacyLink.setOnClickListener(this);
            softwareLink.setOnClickListener(this);
        }

        public PrivacyDialog(@NonNull Context context) {
            super(context);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.tv_agree:{
                    // The link cases below only open another screen and leave the dialog showing.
                    // This case alone stores the flag, closes the dialog and ends the splash.
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    saveAgreed();
                    dismiss();
                    finish();
                    break;
                }
                case R.id.privacy_policy_link:{
                    startActivity(new Intent(SplashActivity.this, PrivacyActivity.class));
                    break;
                }
                case R.id.software_agreement_link:{
                    startActivity(new Intent(SplashActivity.this, SoftwareActivity.class));
                    break;
                }
            }
        }
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode){
                // The back key is consumed here and onBackPressed below does nothing, so the back
                // key cannot close the dialog.
                case KeyEvent.KEYCODE_BACK:return true;
            }
            return super.onKeyDown(keyCode, event);
        }


        @Override
        public void onBackPressed() {
            return;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity if the splash is
        // destroyed while the dialog is up.
        if (dialog!=null){
            dialog.dismiss();
        }
        if (startMain!=null){
            handler.removeCallbacks(startMain);
        }
        super.onDestroy();
    }
}
