/*
 * Collects a name and a password for a lock key, checks them, and sends them to the device over
 * the shared DeviceConnection. For device type 3, found by looking up the key's MAC in
 * DeviceDbHelper, a validity-period command (0x3c) is sent first. Its reply, handled in
 * handleUserManagerIntent, then sends the password command (0x33). For other device types 0x33 is
 * sent at once. The 0x33 reply shows a toast, sets RESULT_OK only on success, and closes the
 * screen either way. The period itself is picked in ValidPeriodManageActivity under request code
 * 200 and kept in fields until save.
 */
package com.velvara.bluetoothunlock.KeyManage.Password;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.KeyManage.ValidPeriodManageActivity;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Main.command.EncryptedCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.ResultCallback;
import com.velvara.bluetoothunlock.Widget.InputLimitWatcher;
import com.velvara.bluetoothunlock.ble.CommandFrame;
import com.velvara.bluetoothunlock.ble.DeviceConnection;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 添加 密码
 */
public class AddPasswordActivity extends BaseActivity implements View.OnClickListener, ResultCallback {

    private static final String logTag = AddPasswordActivity.class.getSimpleName();

    /**
     * Holds the code of the command last sent by sendPasswordCommand, or the "command" extra of
     * the last reply, since handleUserManagerIntent overwrites it.
     */
    private int command = 0;

    private KeyBean keyBean;
    private DeviceConnection deviceConnection;

    private EditText nameInput;
    private EditText passwordInput;
    private EditText passwordRepeat;

    private InputMethodManager inputMethodManager;

    private ProgressBar progressView;

    private Timer timer;

    private RelativeLayout validPeriodLayout;
    /**
     * 0 means no limit; any other value makes sendValidPeriodCommand parse validityPeriod and
     * validityTime. Set only from the ValidPeriodManageActivity result.
     */
    private int periodType = 0;
    //起止日期 以-分隔
    private String validityPeriod = "";
    //起止时间 以~分隔
    private String validityTime = "";
    /**
     * Passed unchanged to buildValidPeriodData when no period was chosen; replaced by the
     * "key_validity_week" extra when one was.
     */
    private String validityWeek = "00000000";

    private TextView validPeriodText;

    /**
     * Builds an EncryptedCommand with code 0x33 for the key's address and data from
     * buildPasswordData. The reply comes back under the same code in handleUserManagerIntent.
     * Every caller here passes operation 0.
     */
    private void sendPasswordCommand(int operation, String username, String password) {
        this.command = 0x33;//配置键盘密码
        CommandFrame commandFrame = new EncryptedCommand(this, command, keyBean.getAddress());
        // Only an enabled key gets the ready flag, type 0x0e and the command as subtype; for a
        // disabled key these setters are skipped.
        if (keyBean.isEnabled()) {
            commandFrame.setReady(true);
            commandFrame.setType((byte) 0x0e);
            commandFrame.setSubType((byte) command);
        }

        commandFrame.setAddress(keyBean.getAddress());

        byte[] data = CommandBuilder.buildPasswordData(
                operation,
                username,
                password);

        commandFrame.setData(data);

        deviceConnection.enqueue(commandFrame);
    }

    /**
     * Checks run in order and stop at the first failure, so only one toast shows. The name limit
     * counts bytes from getBytes(), not characters: six three-byte UTF-8 characters give 18 bytes
     * and fail the 16-byte limit. The password limit counts characters: "12345" fails, "123456"
     * passes, and a 13-character one fails. The repeat must match exactly.
     */
    private boolean isInputValid() {
        String name = nameInput.getText().toString();
        String psw = passwordInput.getText().toString();
        String pswR = passwordRepeat.getText().toString();

        int msgId = 0;

        int nameByte = name.getBytes().length;

        if (name == null || name.equals("")) {
            msgId = R.string.assign_user_name_empty_warning;
        } else if (nameByte > 16) {
            msgId = R.string.assign_user_name_long_warning;
        } else if (psw.length() == 0) {
            msgId = R.string.display_user_manager_error_password_null;
        } else if (psw.length() < 6 || psw.length() > 12) {
            msgId = R.string.display_user_manager_error_password_bit;
        } else if (!psw.equals(pswR)) {
            msgId = R.string.display_user_manager_error_password;
        }

        // A msgId of 0 means every check passed.
        if (msgId != 0) {
            Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Must run before initViews, which reads keyBean's address for the database lookup.
     */
    private void loadArguments() {
        if (getIntent() != null) {
            keyBean = getIntent().getExtras().getParcelable("key");
        }
        deviceConnection = Ble4thApplication.getInstance().getKeyManager();

    }

    /**
     * The row for choosing a validity period is shown only when the stored device for this MAC has
     * type 3. The name field is pre-filled and limited through InputLimitWatcher. A one-shot timer
     * opens the soft keyboard after one second.
     */
    private void initViews() {
        ImageView backBtn = (ImageView) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        validPeriodLayout = (RelativeLayout) findViewById(R.id.validity_time_layout);
        DeviceDbHelper deviceDbHelper = DeviceDbHelper.getInstance();
        DeviceBean deviceBean = deviceDbHelper.findByMacAddress(keyBean.getAddress());
        if (deviceBean.getDeviceType() == 3) {//设备类型3 可以设置有效期
            validPeriodLayout.setVisibility(View.VISIBLE);
        } else {
            validPeriodLayout.setVisibility(View.GONE);
        }
        nameInput = (EditText) findViewById(R.id.txt_username);
        nameInput.addTextChangedListener(new InputLimitWatcher(nameInput, null, 17));
        nameInput.setText(getResources().getString(R.string.password_manage));
        // Places the cursor after the pre-filled name, so typing appends to it.
        nameInput.setSelection(nameInput.getText().length());
        passwordInput = (EditText) findViewById(R.id.txt_password);
        passwordRepeat = (EditText) findViewById(R.id.txt_password_verify);

        Button saveBtn = (Button) findViewById(R.id.btn_next);

        progressView = (ProgressBar) findViewById(R.id.loading_view);

        validPeriodText = (TextView) findViewById(R.id.text_validity_time);
        // Starts with the no-limit text, which matches the initial periodType of 0.
        validPeriodText.setText(R.string.zero_warning);

        saveBtn.setOnClickListener(this);

        progressView.setVisibility(View.INVISIBLE);
        validPeriodLayout.setOnClickListener(this);

        timer = new Timer();
        // Runs once, 1000 ms later, on the Timer's own thread. onDestroy cancels it so it does not
        // fire after the activity is gone.
        timer.schedule(task, 1000);
    }
    //创建的时候 开启一个定时器 用于 开始输出 姓名
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // onPause checks this field for null because it stays null until this task has run.
            inputMethodManager = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(nameInput,
                    InputMethodManager.SHOW_FORCED);
        }
    };

    /**
     * With periodType 0, sends validity type 0, start and end dates both set to now, and times
     * 00:00 to 23:59. Otherwise it sends type 1 with the parsed dates and times. The name is
     * always "ffff" and the operation 0. Any exception, such as a parse failure or a missing part
     * after a split, is caught and printed, and then nothing is enqueued.
     */
    private void sendValidPeriodCommand() {
        try {
            CommandFrame commandFrame = new EncryptedCommand(this, 0x3c, keyBean.getAddress());
            if (keyBean.isEnabled()) {
                commandFrame.setReady(true);
                commandFrame.setType((byte) 0x0e);
                commandFrame.setSubType((byte) 0x3c);
            }

            commandFrame.setAddress(keyBean.getAddress());

            // The parse below succeeds only when the stored period strings follow this resource
            // pattern.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getResources().getString(R.string.expired_time_format));

            String name = "ffff";
            int validityType = 0;
            Date startDate = new Date();
            Date endDate = new Date();
            String startTime = "00:00";
            String endTime = "23:59";

            if (periodType == 0) {//没限制的时候给个默认时间
                validityType = 0;
            } else {
                validityType = 1;
                String[] validPeriodInfo = validityPeriod.split("-");
                startDate = simpleDateFormat.parse(validPeriodInfo[0]);
                endDate = simpleDateFormat.parse(validPeriodInfo[1]);

                // Example: a validityTime of "08:00~18:00" gives startTime "08:00" and endTime
                // "18:00".
                String[] validTimeBucket = validityTime.split("~");
                startTime = validTimeBucket[0];
                endTime = validTimeBucket[1];
            }
            //修改有效期信息
            byte[] data = CommandBuilder.buildValidPeriodData(
                    0,
                    name,
                    validityType,
                    startDate,
                    endDate,
                    startTime,
                    endTime,
                    validityWeek);
            commandFrame.setData(data);

            deviceConnection.enqueue(commandFrame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enqueues the 0x4c query for the given MAC. The ready, type and subtype setters still follow
     * this screen's keyBean, not the passed address.
     */
    @Override
    public void onResult(String mac) {
        CommandFrame commandFrame = new EncryptedCommand(this, 0x4c, mac);
        if (keyBean.isEnabled()) {
            commandFrame.setReady(true);
            commandFrame.setType((byte) 0x0e);
            commandFrame.setSubType((byte) 0x4c);
        }
        commandFrame.setAddress(mac);
        byte[] data = CommandBuilder.buildQueryData();
        commandFrame.setData(data);
        deviceConnection.enqueue(commandFrame);
    }

    /**
     * Dispatches on the "command" extra. A 0x33 reply ends the screen. A 0x54 reply re-enables
     * saving and closes the screen only when response_flag is 0. Any other code is ignored.
     */
    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);

        this.command = intent.getIntExtra("command", 0);

        if (command == 0x33) {//插入密码的时候会触发
            boolean isSuccess = intent.getBooleanExtra("result_boolean", false);

            progressView.setVisibility(View.INVISIBLE);
            if (isSuccess) {
                AppLog.debug(logTag, "userManagerResponse success");
                Toast.makeText(this, R.string.save_password_success, Toast.LENGTH_SHORT).show();
                // Hands the reply intent itself back as result data. PasswordListActivity reloads
                // its list for request 200 whatever the result.
                setResult(RESULT_OK, intent);
                AppLog.debug(logTag, "setresult ok");
            } else {
                AppLog.debug(logTag, "userManagerResponse fail");
                Toast.makeText(this, R.string.error_connect_device, Toast.LENGTH_SHORT).show();
            }
            AddPasswordActivity.this.finish();
            AppLog.debug(logTag, "finish ok");
        } else if (command == 0x54) {
            isCanClick = true;
            // The default of -1 means a reply without the flag leaves the screen open.
            int flag = intent.getIntExtra("response_flag", -1);
            if (flag == 0) {
                Toast.makeText(this, R.string.cur_operation_not_permitted, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (command == 0x3c) {
            // A successful reply to sendValidPeriodCommand sends the password; this is the second
            // step for type 3 devices. Name and password are read from the fields again at this
            // point. A failed one clears the busy state.
            if (intent.getBooleanExtra("result_boolean", false)) {
                sendPasswordCommand(0, nameInput.getText().toString(), passwordInput.getText().toString());
            } else {
                progressView.setVisibility(View.INVISIBLE);
                isCanClick = true;
                Toast.makeText(this, R.string.error_connect_device, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A null data intent, such as after pressing back, keeps the previous choice. When periodType
     * comes back as 0, the old period strings stay in their fields but are not read, because
     * sendValidPeriodCommand checks periodType first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200 && data != null) {
            periodType = data.getIntExtra("key_period_type", 0);

            if (periodType == 0) {
                validPeriodText.setText(R.string.zero_warning);
            } else {
                validityPeriod = data.getStringExtra("key_validity_period");
                validityTime = data.getStringExtra("key_validity_time");
                validityWeek = data.getStringExtra("key_validity_week");

                // Turns the week code string into display text.
                String periodFull = BleUtils.describeCodes(this, validityWeek);

                validPeriodText.setText(periodFull);
            }

        }
    }

    /**
     * Blocks repeated saves until a response arrives; it is reset on a 0x54 reply, on a failed
     * period reply or on failed validation.
     */
    private boolean isCanClick = true;
    /**
     * The rapid-click filter runs before every button. On save, isCanClick is cleared before
     * validation, so a second tap is ignored until a reply or a failed check resets it.
     */
    @Override
    public void onClick(View view) {
        if (BleUtils.isRapidClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.validity_time_layout://选择有效期
                Intent intent = new Intent(AddPasswordActivity.this, ValidPeriodManageActivity.class);
                intent.putExtra("key_operation", 1);
                startActivityForResult(intent, 200);
                break;
            case R.id.btn_next:
                if(!isCanClick)
                    return;
                isCanClick = false;
                // These values are used only on the non-type-3 path; the type-3 path reads the
                // fields again when the 0x3c reply arrives.
                String label = nameInput.getText().toString();
                String password = passwordInput.getText().toString();

                boolean isValid = isInputValid();

                if (isValid) {
                    progressView.setVisibility(View.VISIBLE);
                    //设备类型 3 先配置有效期
                    DeviceDbHelper deviceDbHelper = DeviceDbHelper.getInstance();
                    // Looks up the device type again on each save instead of reusing the one found
                    // in initViews.
                    DeviceBean deviceBean = deviceDbHelper.findByMacAddress(keyBean.getAddress());
                    if (deviceBean.getDeviceType() == 3){
                        sendValidPeriodCommand();
                    } else {
                        sendPasswordCommand(0, label, password);
                    }
                } else {
                    isCanClick = true;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_password);
        BleUtils.setStatusBarColor(this, R.color.white);

        // loadArguments must come first because initViews needs keyBean.
        loadArguments();
        initViews();
    }


    @Override
    protected void onPause() {
        super.onPause();

        if (inputMethodManager != null && nameInput != null) {
            // Hides the keyboard that the timer task may have forced open.
            inputMethodManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancelling drops the keyboard task if it has not yet run.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

}
