/*
 * Lets the user confirm a card number read by AddCardActivity, optionally attach a validity
 * period, and store the card on the lock. For device type 3, submitting queues a command 60 period
 * frame, and a successful 60 reply then chains into the command 51 card frame; for other devices
 * the 51 frame is queued directly. The 51 reply sets the result and closes the screen. The period
 * fields are filled from ValidPeriodManageActivity in onActivityResult and read by
 * sendPeriodCommand. A delayed timer task raises the soft keyboard and is also what assigns
 * inputMethodManager.
 */
package com.velvara.bluetoothunlock.KeyManage.Card;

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
import com.velvara.bluetoothunlock.KeyManage.Bean.CardNumInfo;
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

public class AddCardCommitActivity extends BaseActivity implements View.OnClickListener,
        ResultCallback {
    private ImageView backButton;
    private Button submitButton;
    private EditText cardNoEdit;
    private TextView cardNoText, validPeriodText;
    private RelativeLayout validPeriodLayout;
    /**
     * Only assigned when the timer task runs, about a second after initViews, so it is null before
     * then; the back handler and onPause check for that.
     */
    private InputMethodManager inputMethodManager;
    private CardNumInfo cardNumInfo;
    private KeyBean keyBean;
    private ProgressBar progressBar;
    private DeviceConnection commandSender;
    /**
     * 0 means no custom period and is shown as the master label. Any other value makes
     * sendPeriodCommand parse validityPeriod and validityTime.
     */
    private int validityPeriodType = 0;
    /**
     * Start and end dates joined by "-", each in the validity_period_pattern format.
     */
    private String validityPeriod = "";
    /**
     * Start and end times joined by "~", for example "08:00~18:00".
     */
    private String validityTime = "";
    /**
     * Weekday code string from the period screen. It is rendered for the label by
     * BleUtils.describeCodes and sent unchanged in the period frame.
     */
    private String validityWeek = "00000000";

    private void loadArguments() {
        if (getIntent() != null) {
            cardNumInfo = getIntent().getParcelableExtra("key_card_no");
            keyBean = getIntent().getParcelableExtra("key");
        }
        commandSender = Ble4thApplication.getInstance().getKeyManager();
    }

    private Timer timer;

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        cardNoText = (TextView) findViewById(R.id.card_no_text);
        cardNoEdit = (EditText) findViewById(R.id.card_no_edit);
        // Prefills the number field with a default string and puts the cursor after it, so typing
        // appends.
        cardNoEdit.setText(getResources().getString(R.string.default_card_no));
        cardNoEdit.addTextChangedListener(new InputLimitWatcher(cardNoEdit, null, 17));

        cardNoEdit.setSelection(cardNoEdit.getText().length());


        validPeriodLayout = (RelativeLayout) findViewById(R.id.validity_period_layout);
        DeviceBean device = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
        // The period row is offered only for device type 3, matching the onClick branch that sends
        // the period frame first.
        if (device.getDeviceType() == 3) {
            validPeriodLayout.setVisibility(View.VISIBLE);
        } else {
            validPeriodLayout.setVisibility(View.GONE);
        }

        validPeriodText = (TextView) findViewById(R.id.validity_period_value);


        submitButton = (Button) findViewById(R.id.bt_submit);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        cardNoText.setText(cardNumInfo.getCardNum());
        // Starts with the no-period label, matching validityPeriodType 0.
        validPeriodText.setText(R.string.as_master);

        validPeriodLayout.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // The keyboard request is delayed by 1000 ms and runs on the Timer's own thread. onDestroy
        // cancels the timer if the task has not fired yet.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(cardNoEdit, InputMethodManager.SHOW_FORCED);
            }
        }, 1000);

    }

    /**
     * With validityPeriodType 0 it sends period type 0, both dates set to now and times 00:00 to
     * 23:59. Otherwise it sends period type 1, with dates parsed from validityPeriod and times
     * split from validityTime, so "08:00~18:00" gives start "08:00" and end "18:00". Any exception
     * from parsing or indexing is printed and nothing is enqueued.
     */
    private void sendPeriodCommand() {
        try {
            CommandFrame commandFrame = new EncryptedCommand(this, 60,
                    keyBean.getAddress());
            if (keyBean.isEnabled()) {
                commandFrame.setReady(true);
                commandFrame.setType((byte) 0x0e);
                commandFrame.setSubType((byte) 60);
            }
            commandFrame.setAddress(keyBean.getAddress());
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    getResources().getString(R.string.validity_period_pattern)
            );
            Date startTime = new Date();
            Date endTime = new Date();
            String[] strings = new String[]{"00:00", "23:59"};
            int periodType = 0;
            if (validityPeriodType != 0) {
                periodType = 1;
                String[] array = validityPeriod.split("-");
                startTime = dateFormat.parse(array[0]);
                endTime = dateFormat.parse(array[1]);
                strings = validityTime.split("~");
            }
            commandFrame.setData(
                    CommandBuilder.buildAddKeyData(1, "ffff",
                            periodType, startTime, endTime, strings[0],
                            strings[1], validityWeek)
            );
            commandSender.enqueue(commandFrame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues the command 51 frame carrying the typed number together with the card data read
     * earlier. Both call sites pass cmdSubType 1.
     */
    private void sendCardNoCommand(int cmdSubType, String cardNo) {
        CommandFrame commandFrame = new EncryptedCommand(this, 51, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            commandFrame.setReady(true);
            commandFrame.setType((byte) 0x0e);
            commandFrame.setSubType((byte) 51);
        }
        commandFrame.setAddress(keyBean.getAddress());
        commandFrame.setData(CommandBuilder.buildAddCardData(cmdSubType, cardNo, cardNumInfo));
        commandSender.enqueue(commandFrame);
    }

    @Override
    public void onResult(String deviceMac) {
        CommandFrame commandFrame = new EncryptedCommand(this, 76, deviceMac);
        if (keyBean.isEnabled()) {
            commandFrame.setReady(true);
            commandFrame.setType((byte) 0x0e);
            commandFrame.setSubType((byte) 76);
        }
        commandFrame.setAddress(deviceMac);
        commandFrame.setData(CommandBuilder.buildEmptyData());
        commandSender.enqueue(commandFrame);
    }

    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);
        int command = intent.getIntExtra("command", 0);
        // Command 51 reply ends the flow: the keyboard is hidden, progress is cleared, and
        // RESULT_OK is set only on success. The screen closes either way, so AddCardActivity can
        // pass the code on.
        if (command == 51) {
            inputMethodManager.hideSoftInputFromWindow(cardNoEdit.getWindowToken(), 0);
            boolean result = intent.getBooleanExtra("result_boolean", false);
            progressBar.setVisibility(View.INVISIBLE);
            if (result) {
                AppLog.debug("BaseActivity", "userManagerResponse success");
                Toast.makeText(this, R.string.msg_save_success, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
            } else {
                AppLog.debug("BaseActivity", "userManagerResponse fail");
                Toast.makeText(this, R.string.msg_save_failed, Toast.LENGTH_SHORT).show();
            }
            finish();

        } else if (command == 60) {
            if (intent.getBooleanExtra("result_boolean", false)) {
                sendCardNoCommand(1, cardNoEdit.getText().toString());
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(this, R.string.msg_save_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 200:
                // Request 200 comes back from the period screen. Type 0 resets the label;
                // otherwise the three strings are stored for the next sendPeriodCommand and the
                // week code is shown as text.
                validityPeriodType = data.getIntExtra("key_period_type", 0);
                if (validityPeriodType == 0) {
                    validPeriodText.setText(R.string.as_master);
                } else {
                    validityPeriod = data.getStringExtra("key_validity_period");
                    validityTime = data.getStringExtra("key_validity_time");
                    validityWeek = data.getStringExtra("key_validity_week");
                    String repeat = BleUtils.describeCodes(this, validityWeek);
                    validPeriodText.setText(repeat);
                }
                break;

        }
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (BleUtils.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.back_button:
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                finish();
                break;
            case R.id.bt_submit:
                // A visible progress bar marks a request in flight, so repeated submits are
                // ignored until a reply clears it.
                if (progressBar.getVisibility() != View.VISIBLE) {
                    // Input that is blank after trimming is rejected before anything is sent.
                    String cardNo = cardNoEdit.getText().toString().trim();
                    if (cardNo == null || cardNo.equals("")) {
                        Toast.makeText(this, R.string.msg_empty_card_no, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    progressBar.setVisibility(View.VISIBLE);
                    // For device type 3 the period frame goes first, and its reply then triggers
                    // the card frame.
                    if (DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress())
                            .getDeviceType() == 3) {
                        sendPeriodCommand();
                    } else {
                        sendCardNoCommand(1, cardNo);
                    }
                }
                break;
            case R.id.validity_period_layout:
                Intent intent = new Intent(this, ValidPeriodManageActivity.class);
                // Operation 1 is passed to the period screen, and its answer returns under request
                // 200.
                intent.putExtra("key_operation", 1);
                startActivityForResult(intent, 200);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card_commit);
        BleUtils.setStatusBarColor(this, R.color.theme_blue_dark);
        loadArguments();
        initViews();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Both checks are needed because the timer may not have run yet, or the views may not
        // exist.
        if (inputMethodManager != null && cardNoEdit != null) {
            inputMethodManager.hideSoftInputFromWindow(cardNoEdit.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a pending keyboard task so it cannot run after the activity is gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
