/*
 * Completes fingerprint enrollment by naming the captured finger and registering it on the lock as
 * a user. Save queues an add-user frame (code 51) with the entered name and the finger number
 * passed in from the previous screen. For device type 3, it first queues a validity-period frame
 * (code 60) and sends the add-user frame only after a successful reply. Replies arrive in
 * handleUserManagerIntent keyed by the "command" extra. The period row opens
 * ValidPeriodManageActivity, whose result fills fields that sendPeriodCommand later reads. Backing
 * out queues a cancel frame of code 81.
 */
package com.velvara.bluetoothunlock.KeyManage.Finger;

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
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.ResultCallback;
import com.velvara.bluetoothunlock.Widget.InputLimitWatcher;
import com.velvara.bluetoothunlock.ble.CommandFrame;
import com.velvara.bluetoothunlock.ble.DeviceConnection;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AddFingerCommitActivity extends BaseActivity implements View.OnClickListener, ResultCallback {
    private KeyBean keyBean;
    private DeviceConnection commandSender;
    private InputMethodManager inputMethodManager;
    private Timer timer;

    private ImageView backButton;
    private EditText inputEdit;
    private Button confirmButton;
    private ProgressBar progressBar;
    private RelativeLayout periodLayout;
    private TextView periodText;

    /**
     * Validity settings returned by the period picker. Type 0 means no restriction, and the week
     * mask stays eight zero characters until the picker returns one.
     */
    private int periodType=0;
    private String validityPeriod="";
    private String validityTime="";
    private String validityWeek="00000000";

    /**
     * Finger number from the enroll reply. It is passed unchanged into the add-user payload.
     */
    private String fingerNo;

    private void initData() {
        if (super.getIntent() != null) {
            fingerNo = super.getIntent().getStringExtra("key_finger_no");
            keyBean = super.getIntent().getParcelableExtra("key");
            super.getIntent().getIntExtra("FINGERPRINT_TOTAL_NUM", 0);
        }
        // Fetched outside the intent check, so the connection is set even when no intent is
        // present.
        commandSender = Ble4thApplication.getInstance().getKeyManager();
    }

    /**
     * Uses code 51 and buildAddUser, which pairs the name with fingerNo. Both callers pass type 2.
     */
    private void sendFingerInfoCommand(int type, String name) {
        CommandFrame encryptedCommand = new EncryptedCommand(this, 51, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            encryptedCommand.setReady(true);
            encryptedCommand.setType((byte) 14);
            encryptedCommand.setSubType((byte) 51);
        }
        encryptedCommand.setAddress(keyBean.getAddress());
        encryptedCommand.setData(CommandBuilder.buildAddUser(type, name, fingerNo));
        commandSender.enqueue(encryptedCommand);
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.title_back_imagebutton);
        backButton.setOnClickListener(this);

        inputEdit = (EditText) findViewById(R.id.name);
        // InputLimitWatcher is created with the limit 17. The default name is pre-filled and the
        // cursor moved to its end, so the user can edit it directly.
        inputEdit.addTextChangedListener(new InputLimitWatcher(inputEdit, null, 17));
        inputEdit.setText(this.getResources().getString(R.string.userManager_add_name_placehold));
        inputEdit.setSelection(inputEdit.getText().length());


        periodLayout   = (RelativeLayout) super.findViewById(R.id.period);
        periodText     = (TextView) super.findViewById(R.id.period_text);

        confirmButton  = (Button) findViewById(R.id.save);
        progressBar   = (ProgressBar) findViewById(R.id.add_progressbar);

        periodText.setText(R.string.userManager_adduser_period);

        // The period row appears only for device type 3, matching the onClick branch that sends
        // the period frame before the add-user frame.
        if( DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress()).getDeviceType()==3){
            periodLayout.setVisibility(View.VISIBLE);
        }
        else{
            periodLayout.setVisibility(View.GONE);
        }

        periodLayout.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        timer = new Timer();//延时1秒打开键盘
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread, and inputMethodManager is assigned only
                // here, so it stays null for the first second; onPause checks for that.
                inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(inputEdit, InputMethodManager.SHOW_FORCED);
            }
        }, 1000);
    }

    /**
     * With periodType 0, the frame carries flag 0, the current time as both start and end, and
     * 00:00–23:59. Otherwise validityPeriod is split on "-" into two dates parsed with the
     * format_date_month pattern, and validityTime is split on "~"; for example, "08:00~18:00"
     * gives "08:00" and "18:00".
     */
    private void sendPeriodCommand() {
        try {
            CommandFrame encryptedCommand = new EncryptedCommand(this, 60, keyBean.getAddress());
            if (keyBean.isEnabled()) {
                encryptedCommand.setReady(true);
                encryptedCommand.setType((byte) 14);
                encryptedCommand.setSubType((byte) 60);
            }
            encryptedCommand.setAddress(keyBean.getAddress());

            SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.format_date_month));
            Date startTime = new Date();
            Date endTime   = new Date();
            String[] time  = {"00:00","23:59"};
            int timePeriod = 0;

            if(periodType==0){
                timePeriod = 0;
            }else {
                timePeriod = 1;
                String[] dates = validityPeriod.split("-");
                startTime= sdf.parse(dates[0]);
                endTime = sdf.parse(dates[1]);
                time      = validityTime.split("~");
            }

            encryptedCommand.setData(CommandBuilder.buildValidityPeriod(2, "ffff",
                    timePeriod, startTime, endTime, time[0],time[1], validityWeek));
            commandSender.enqueue(encryptedCommand);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendCancelCommand() {
        // Same exit payload as the first screen's back path, but with subtype 81 where that one
        // uses 0xFF.
        CommandFrame ec = new EncryptedCommand(this, 81, keyBean.getAddress());

        if (keyBean.isEnabled()) {
            ec.setReady(true);
            ec.setType((byte) 14);
            ec.setSubType((byte) 81);
        }

        ec.setAddress(keyBean.getAddress());
        ec.setData(CommandBuilder.buildExit((byte) 81));
        commandSender.enqueue(ec);
    }

    // ResultCallback: queues command 76 for the given address
    @Override
    public void onResult(String macAddress) {
        // Uses the callback's address, but the ready and type settings still follow keyBean's
        // enabled flag.
        CommandFrame encryptedCommand = new EncryptedCommand(this, 76, macAddress);
        if (keyBean.isEnabled()) {
            encryptedCommand.setReady(true);
            encryptedCommand.setType((byte) 14);
            encryptedCommand.setSubType((byte) 76);
        }
        encryptedCommand.setAddress(macAddress);
        encryptedCommand.setData(CommandBuilder.buildStatusRequest());
        commandSender.enqueue(encryptedCommand);
    }

    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);
        // A successful reply to the period command (60) queues the add-user command; a failed one
        // clears the busy state. Only 51 ends the flow.
        int result_type = intent.getIntExtra("command", 0);
        if (result_type == 51) {
            inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
            // Replies on this screen carry success in result_boolean, whereas the first screen
            // reads response_flag and response_data.
            boolean result = intent.getBooleanExtra("result_boolean", false);
            progressBar.setVisibility(View.INVISIBLE);
            if (result) {
                Toast.makeText(this, R.string.ble_command_success, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
            } else {
                Toast.makeText(this, R.string.ble_command_failed, Toast.LENGTH_SHORT).show();
            }
            finish();
        }else if (result_type == 60) {
            if (intent.getBooleanExtra("result_boolean", false)) {
                // The name is read again from the field at reply time without trimming, while the
                // direct path in onClick sends the trimmed text.
                sendFingerInfoCommand(2, inputEdit.getText().toString());
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(this, R.string.ble_command_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 200 is the period picker. data is read directly, so the picker must return an
        // intent for this branch to run.
        if (requestCode ==200) {
            periodType=data.getIntExtra("key_period_type",0);
            if(periodType==0){
                periodText.setText(R.string.userManager_adduser_period);
            }else {
                validityPeriod=data.getStringExtra("key_validity_period");
                validityTime  = data.getStringExtra("key_validity_time");
                validityWeek  = data.getStringExtra("key_validity_week");
                // Only the week mask is turned into label text. The period and time strings are
                // kept for sendPeriodCommand to parse.
                String des = BleUtils.describeCodes(this,validityWeek);
                periodText.setText(des);
            }
        }
    }

    @Override
    public void onBackPressed() {
        sendCancelCommand();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_imagebutton:
                // The hide call runs a second later on the Timer thread, using the tapped view's
                // window token.
                timer.schedule(new TimerTask(){//延时1秒隐藏键盘
                    @Override
                    public void run() {
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                },1000);
                sendCancelCommand();
                finish();
                break;
            case R.id.save:
                // A visible progress bar marks a request in flight, so further taps are ignored
                // until a reply hides the bar.
                if (progressBar.getVisibility() != View.VISIBLE) {
                    String newPwdName = inputEdit.getText().toString().trim();
                    // A name that is only whitespace trims to empty and is rejected with a toast
                    // before any frame is queued.
                    if (newPwdName == null || newPwdName.equals("")) {
                        Toast.makeText(this, R.string.userManager_empty_username, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    progressBar.setVisibility(View.VISIBLE);
                    if(DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress()).getDeviceType()==3){
                        sendPeriodCommand();
                    }else {
                        sendFingerInfoCommand(2, newPwdName);
                    }

                }
                break;
            case R.id.period:
                Intent i=new Intent(this,ValidPeriodManageActivity.class);
                // The request code 200 here is what onActivityResult matches to read the picker's
                // period choice.
                i.putExtra("key_operation",1);
                startActivityForResult(i,200);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usermanager_add_finger_commit);
        BleUtils.setStatusBarColor(this, R.color.colorAccent);
        initData();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Either may still be null here, since inputMethodManager is set only once the delayed
        // keyboard task has run.
        if (inputMethodManager != null && inputEdit != null) {
            inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling discards any keyboard task still scheduled and lets the Timer thread end once
        // the activity is gone.
        if (timer != null) {
            timer.cancel();
        }
    }
}
