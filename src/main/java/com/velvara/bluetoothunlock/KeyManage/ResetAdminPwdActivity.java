/*
 * Lets the user set a new admin password on the lock described by the KeyBean. onClick checks the
 * two fields, and when they pass, sendResetCommand queues encrypted command 50 whose payload is
 * the encoded new password. The device's answer arrives in handleUserManagerIntent, which shows a
 * success toast and closes, or shows a failure toast and leaves the screen open for another try.
 * When the activity is destroyed, it broadcasts action "android.intent.action.cmd" with extra cmd
 * 45.
 */
package com.velvara.bluetoothunlock.KeyManage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Main.command.EncryptedCommand;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.ble.CommandFrame;
import com.velvara.bluetoothunlock.ble.DeviceConnection;

public class ResetAdminPwdActivity extends BaseActivity implements View.OnClickListener {

    // 비밀번호 입력
    private EditText newPwdEdit, confirmPwdEdit;
    // 확인 텍스트
    private TextView confirmButton;
    // 비밀번호 변경 실패시 실패 이유
    private TextView errorText;
    // 대상 장치 정보를 담고 있는 키
    private KeyBean keyBean;
    // 키보드를 컨트롤하는 메니저
    private InputMethodManager inputMethodManager;
    // 장치와 연결하는 매니저
    private DeviceConnection bleManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);

        BleUtils.setStatusBarColor(this,R.color.common_text_color);
        initData();
        initViews();
    }

    // 장치로 부터 날아온 응답
    @Override
    protected void handleUserManagerIntent(Intent intent) {

        super.handleUserManagerIntent(intent);

        // A reply without "result_boolean" counts as a failure, so the screen stays open.
        boolean result = intent.getBooleanExtra("result_boolean", false);

        if (result) {

            Toast.makeText(this, R.string.reset_password_success, Toast.LENGTH_SHORT).show();

            finish();

        } else {

            Toast.makeText(this, R.string.reset_password_fail, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The broadcast goes out on every destroy, whether the reset succeeded or the user left
        // with the back icon.
        sendResetBroadcast();
    }


    // 화면이 닫힐 때 명령 45를 브로드캐스트로 알림
    private void sendResetBroadcast() {

        Intent intent = new Intent();

        intent.putExtra("cmd", 45);
        intent.setAction("android.intent.action.cmd");

        sendBroadcast(intent);
    }

    // 새 관리자 비밀번호를 장치로 보내는 명령어
    private void sendResetCommand() {

        // Frame code 50 gets the ready flag, type 14 and subtype 50 only for an enabled key.
        CommandFrame command = new EncryptedCommand(this, 50, keyBean.getAddress());

        if (keyBean.isEnabled()) {
            command.setReady(true);
            command.setType((byte) 14);
            command.setSubType((byte) 50);
        }

        command.setAddress(keyBean.getAddress());

        // 여기서 새로운 비밀번호를 장치에 보냄
        String password = newPwdEdit.getText().toString().trim();

        // The field text is trimmed before CommandBuilder encodes it into the payload.
        byte[] data = CommandBuilder.encodeNewPassword(password);

        command.setData(data);

        bleManager.enqueue(command);
    }

    // 이 액티비티에 필요한 데이터들을 받아옴
    private void initData() {

        if(getIntent() != null) {
            keyBean = getIntent().getExtras().getParcelable("key");
        }

        bleManager = Ble4thApplication.getInstance().getKeyManager();
    }

    // 화면 뷰 초기화
    private void initViews() {

        ImageView backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);

        newPwdEdit = (EditText) findViewById(R.id.admin_new_pwd);
        confirmPwdEdit = (EditText) findViewById(R.id.confirm_pwd);
        errorText = (TextView) findViewById(R.id.error_password);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Requests the soft keyboard for the new-password field as soon as the views are set up.
        inputMethodManager.showSoftInput(newPwdEdit, 0);

        confirmButton = (TextView) findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        if(BleUtils.isRapidClick())return;

        switch (v.getId()) {    // 확인 버튼을 클릭함

            case R.id.iv_back:

                finish();

                break;

            case R.id.confirm_button:

                // The keyboard is hidden before validation starts.
                inputMethodManager.hideSoftInputFromWindow(newPwdEdit.getWindowToken(), 0);

                String newPassword = newPwdEdit.getText().toString();

                String error = "";

                // The checks run in order: empty, length 6 to 12, then confirmation match, and
                // only the first failure is reported. For example, "12345" gives the length error,
                // and "1234567" confirmed as "1234568" gives the mismatch error.
                if (newPassword.length() == 0) {
                    error = getString(R.string.password_empty);
                    // 비밀번호 길이는 6자리 이상 12자리 이하
                } else if (newPassword.length() < 6 || newPassword.length() > 12) {
                    error = getString(R.string.password_length_error);
                } else {

                    String confirmPas = confirmPwdEdit.getText().toString().trim();

                    if (confirmPas.equals(newPassword)) {
                        error = "";
                    } else {
                        error = getString(R.string.password_not_equal);
                    }
                }

                // An empty error string means every check passed, so the error text is hidden and
                // the command is queued.
                if (error.equals("")) {

                    errorText.setVisibility(View.GONE);

                    sendResetCommand();

                } else {

                    errorText.setText(error);

                    errorText.setVisibility(View.VISIBLE);
                }

                break;
        }
    }
}
