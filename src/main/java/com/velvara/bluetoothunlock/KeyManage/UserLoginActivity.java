/*
 * Asks for the lock's password and logs in with it. An entry of 6 to 12 characters is sent as
 * SessionCommand 49 on the shared connection, with the password also set as the session key.
 * handleUserManagerIntent sets RESULT_OK with the KeyBean under "key" on success, or
 * RESULT_CANCELED after a timeout or wrong-password toast; it finishes in both cases, so the
 * caller learns the outcome through its activity result. Between onResume and onPause,
 * AdminStatusReceiver listens for "action_ble_return_data" broadcasts and shows toasts for command
 * 37.
 */
package com.velvara.bluetoothunlock.KeyManage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Main.command.SessionCommand;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.ble.DeviceConnection;

public class UserLoginActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView titleView;
    private Button confirmButton;
    private EditText pwdEdit;
    private KeyBean keyBean;
    private DeviceConnection bleManager;
    private String title;
    private InputMethodManager inputMethodManager;
    /**
     * Non-null only between onResume and onPause.
     */
    private AdminStatusReceiver receiver;

    private static final String TAG = UserLoginActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_admin_login);

        BleUtils.setStatusBarColor(this,R.color.common_text_color);

        initData();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (inputMethodManager != null && pwdEdit != null)
            inputMethodManager.hideSoftInputFromWindow(pwdEdit.getWindowToken(), 0);

        if (receiver != null) {
            unregisterReceiver(receiver);
            // Cleared after unregistering, so a later pause does not unregister the same receiver
            // again.
            receiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 관리자 진입 상태를 받기위해서 리시버 등록
        receiver = new AdminStatusReceiver();
        IntentFilter filter = new IntentFilter("action_ble_return_data");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void handleUserManagerIntent(Intent intent) {

        super.handleUserManagerIntent(intent);

        // A missing "result_boolean" is treated as a failed login.
        boolean result = intent.getBooleanExtra("result_boolean", false);

        AppLog.debug(TAG, "userManagerResponse");

        if (result) {

            // 로그인 성공
            Intent intent1 = new Intent();

            Bundle bundle = new Bundle();
            // The caller gets back the same KeyBean it passed in.
            bundle.putParcelable("key", keyBean);

            intent1.putExtras(bundle);

            setResult(RESULT_OK, intent1);

        } else {

            // "time_out" decides whether the toast reports a timeout or a wrong password.
            boolean timeout = intent.getBooleanExtra("time_out", false);

            int resId = timeout ? R.string.operation_timeout : R.string.password_error;

            Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();

            setResult(RESULT_CANCELED);
        }

        // The screen closes after any reply, so a wrong password also ends it and the caller must
        // start it again.
        finish();

    }


    private void initData() {

        if(getIntent() != null) {

            keyBean = getIntent().getExtras().getParcelable("key");
            // The "title" extra becomes the screen's title text in initViews.
            title = getIntent().getExtras().getString("title");
        }

        bleManager = Ble4thApplication.getInstance().getKeyManager();
    }

    private void initViews() {

        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);

        confirmButton = (Button) findViewById(R.id.confirm_button);

        pwdEdit = (EditText) findViewById(R.id.et_pwd);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Requests the keyboard for the password field, then gives that field focus.
        inputMethodManager.showSoftInput(pwdEdit, 0);
        pwdEdit.requestFocus();

        // 확인
        confirmButton.setOnClickListener(this);

    }


    // 이 잠금장치에 로그인 명령어
    private void sendLoginCommand(String loginPassword) {

        // The password is passed to the command twice: as the session key and, encoded, as the
        // payload.
        SessionCommand command = new SessionCommand(this, 49, keyBean.getAddress());
        command.setSessionKey(loginPassword);

        if (keyBean.isEnabled()) {
            command.setReady(true);
            command.setType((byte) 14);
            command.setSubType((byte) 49);
        }

        command.setAddress(keyBean.getAddress());

        byte[] data = CommandBuilder.encodeLoginPassword(loginPassword);

        command.setData(data);

        bleManager.enqueue(command);
    }

    // 클릭 이벤트
    @Override
    public void onClick(View v) {

        if(BleUtils.isRapidClick())return;

        switch (v.getId()) {

            case R.id.iv_back:

                // The back icon reports RESULT_CANCELED before closing.
                setResult(RESULT_CANCELED);
                finish();

                break;

            case R.id.confirm_button:

                inputMethodManager.hideSoftInputFromWindow(pwdEdit.getWindowToken(), 0);

                String password = pwdEdit.getText().toString();

                String error;

                // There is no confirmation field here; only emptiness and the 6 to 12 length are
                // checked. For example, a 13-character entry shows the length toast and sends
                // nothing.
                if (password.length() == 0) {

                    error = getString(R.string.password_empty);

                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show();

                } else if (password.length() < 6 || password.length() > 12) {

                    error = getString(R.string.password_length_error);

                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show();

                } else {

                    sendLoginCommand(password);
                }
        }
    }

    // 장치에서 온 관리자 진입 상태에 따라 메시지를 표시
    private class AdminStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("command")) {

                int cmd = intent.getIntExtra("command", -1);

                // Only command 37 is handled, and its "enter_admin" value defaults to 0.
                if (cmd == 37) {

                    int event = intent.getIntExtra("enter_admin", 0);

                    int resId;

                    // Values 5, 4 and 6 select the reset success, reset failure and device locked
                    // messages; any other value shows no toast.
                    switch (event) {

                        case 5:

                            resId = R.string.reset_success;

                            Toast.makeText(UserLoginActivity.this, resId, Toast.LENGTH_SHORT).show();

                            break;

                        case 4:

                            resId = R.string.reset_failure;

                            Toast.makeText(UserLoginActivity.this, resId, Toast.LENGTH_SHORT).show();

                            break;

                        case 6:

                            resId = R.string.device_locked;

                            Toast.makeText(UserLoginActivity.this, resId, Toast.LENGTH_SHORT).show();

                            break;
                    }
                }
            }
        }
    }
}
