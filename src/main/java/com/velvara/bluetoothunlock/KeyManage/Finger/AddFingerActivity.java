/*
 * Runs the first stage of fingerprint enrollment on a Bluetooth lock. On creation it queues an
 * encrypted enroll frame (code 81) on the application's shared DeviceConnection, and replies
 * arrive later as broadcasts in handleUserManagerIntent. The commandType field records which
 * request is pending so each reply is routed to the right branch. A reply flag of 255 hands the
 * finger number, key and total count to AddFingerCommitActivity. When that screen returns, this
 * one reports RESULT_OK and closes. Other flags show a toast and sometimes close the screen, and
 * leaving via back or the title arrow queues an exit frame first.
 */
package com.velvara.bluetoothunlock.KeyManage.Finger;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Main.command.EncryptedCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.ResultCallback;
import com.velvara.bluetoothunlock.ble.CommandFrame;
import com.velvara.bluetoothunlock.ble.DeviceConnection;

public class AddFingerActivity extends BaseActivity implements View.OnClickListener, ResultCallback {
    private final static String TAG = AddFingerActivity.class.getSimpleName();

    /**
     * Lock key from the "key" Parcelable extra. Its address targets every frame, and its enabled
     * flag decides whether frames get marked ready with type 14 and a subtype.
     */
    private KeyBean keyBean;
    /**
     * Shared connection from the application singleton. Frames are only enqueued on it, so their
     * results come back asynchronously through handleUserManagerIntent.
     */
    private DeviceConnection commandSender;
    // pending request: 44 = fingerprint enroll, 38 = user info
    private int commandType;

    private Button confirmButton;
    private ProgressBar progressBar;
    /**
     * Read from the launch intent with a default of 0 and only forwarded to the commit screen.
     */
    private int totalFingerNum = 0;
    private String fingerNo;
    /**
     * Kept so showToast can cancel the previous message, which stops rapid status flags from
     * stacking toasts.
     */
    private Toast toast;

    /**
     * getExtras() is used directly, so the launching intent must carry a bundle holding the "key"
     * entry.
     */
    private void initData() {
        if (super.getIntent() != null) {
            keyBean = super.getIntent().getExtras().getParcelable("key");
            commandSender = Ble4thApplication.getInstance().getKeyManager();
            this.totalFingerNum = super.getIntent().getIntExtra("FINGERPRINT_TOTAL_NUM", 0);
        }
    }

    private void initViews() {
        ImageView backButton = (ImageView) findViewById(R.id.title_back_imagebutton);
        backButton.setOnClickListener(this);

        confirmButton = (Button) findViewById(R.id.save);
        progressBar = (ProgressBar) findViewById(R.id.add_progressbar);

        confirmButton.setOnClickListener(this);

        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the pending type to 44 before queuing, so the enroll reply is matched in
     * handleUserManagerIntent. Only enabled keys get the ready flag, type 14 and subtype 81.
     * Otherwise only address and payload are set here.
     */
    private void sendFingerCommand(byte subcommand) {
        commandType = 44;

        CommandFrame ec = new EncryptedCommand(this, 81, keyBean.getAddress());

        if (keyBean.isEnabled()) {
            ec.setReady(true);
            ec.setType((byte) 14);
            ec.setSubType((byte) 81);
        }

        ec.setAddress(keyBean.getAddress());
        ec.setData(CommandBuilder.buildFingerprintEnroll(81, subcommand));
        commandSender.enqueue(ec);
    }

    /**
     * The payload includes the lock's device type, looked up by MAC address, so the device must
     * already be stored in DeviceDbHelper.
     */
    private void sendFingerInfoCommand(int type, String name) {
        this.commandType = 38;
        CommandFrame encryptedCommand = new EncryptedCommand(this, 56, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            encryptedCommand.setReady(true);
            encryptedCommand.setType((byte) 14);
            encryptedCommand.setSubType((byte) 56);
        }
        encryptedCommand.setAddress(keyBean.getAddress());
        encryptedCommand.setData(CommandBuilder.buildUserInfo(type, name,
                DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress()).getDeviceType()));
        commandSender.enqueue(encryptedCommand);
    }

    /**
     * Builds the same code-81 frame as enrollment but with subtype 0xFF and an exit payload.
     * commandType is left as it was.
     */
    private void sendExitCommand() {
        CommandFrame ec = new EncryptedCommand(this, 81, keyBean.getAddress());

        if (keyBean.isEnabled()) {
            ec.setReady(true);
            ec.setType((byte) 14);
            ec.setSubType((byte) 0xFF);
        }

        ec.setAddress(keyBean.getAddress());
        ec.setData(CommandBuilder.buildExit((byte) 81));
        commandSender.enqueue(ec);
    }

    private void showToast(int message) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    // ResultCallback: queues command 76 for the given address
    @Override
    public void onResult(String macAddress) {
        // Uses the address handed in by the callback rather than keyBean's, but still takes the
        // ready and type settings from keyBean's enabled flag.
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

    /**
     * command queue callback, handles the enroll and user info responses
     *
     * @param intent response broadcast
     */
    @SuppressLint("StringFormatMatches")
    @Override
    protected void handleUserManagerIntent(Intent intent) {
        // The base class handles the intent first. The branches below then depend on whichever
        // send method last set commandType.
        super.handleUserManagerIntent(intent);
        AppLog.debug(TAG, "userManagerResponse");
        if (commandType == 37) {
            AppLog.debug(TAG, "userManagerResponse " + "CMD_ADD_USER_INFO");
            boolean result = intent.getBooleanExtra("response", false);
            int res;
            if (!result) {//failed
                res = R.string.ble_command_failed;
            } else {
                setResult(RESULT_OK);
                res = R.string.ble_command_success;
            }
            Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
            finish();
        }

        if(commandType == 44){
            // A missing flag defaults to 0x09, which matches neither 255 nor any case below, so
            // such a reply only hides the progress bar.
            int flag = intent.getIntExtra("response_flag", 0x09);
            AppLog.debug(TAG, "flag: " + flag);
            String responseData = intent.getStringExtra("response_data");
            progressBar.setVisibility(View.INVISIBLE);
            // 255 means the finger was captured. response_data holds the finger number that the
            // commit screen later sends back in its add-user frame.
            if (flag == 255) {
                Intent intent2 = new Intent(this, AddFingerCommitActivity.class);
                intent2.putExtra("FINGERPRINT_TOTAL_NUM", totalFingerNum);
                intent2.putExtra("key_finger_no", responseData);
                intent2.putExtra("key", keyBean);
                startActivityForResult(intent2, 200);
                return;
            }

            // Flags 0x00, 0x05, 0x06 and 0x07 close the screen after the toast. All others leave
            // it open, so pressing save starts a new enroll attempt.
            switch (flag) {
                case 0x00:
                    showToast(R.string.userManager_error_printCountFull);
                    finish();
                    break;
                case 0x01:
                    showToast(R.string.userManager_error_repeat);
                    break;
                case 0x02:
                    showToast(R.string.userManager_error_star);
                    break;
                case 0x03:
                    showToast(R.string.add_finger_step_3);
                    break;
                case 0x04:
                    showToast(R.string.userManager_error_firstInput);
                    break;
                case 0x05:
                    showToast(R.string.userManager_error_twiceInput);
                    finish();
                    break;
                case 0x06:
                    showToast(R.string.userManager_error_thirdInput);
                    finish();
                    break;
                case 0x07:
                    showToast(R.string.userManager_error_inputFailed);
                    finish();
                    break;
                // The 0x81–0x88 range reuses several lower-range messages; for example, 0x86 shows
                // the same step-3 text as 0x03, and 0x88 the same repeat warning as 0x01.
                case 0x81:
                    showToast(R.string.userManager_error_starNotDetected);
                    break;
                case 0x82:
                    showToast(R.string.userManager_error_starConnectFailed);
                    break;
                case 0x83:
                    showToast(R.string.userManager_error_starSendFailed);
                    break;
                case 0x84:
                    showToast(R.string.userManager_error_starMatchFailed);
                    break;
                case 0x85:
                    showToast(R.string.userManager_error_starInputFailed);
                    break;
                case 0x86:
                    showToast(R.string.add_finger_step_3);
                    break;
                case 0x87:
                    showToast(R.string.userManager_error_star);
                    break;
                case 0x88:
                    showToast(R.string.userManager_error_repeat);
                    break;
            }

            return;
        }

        // A user-info reply closes the screen without reading any extras.
        if(commandType == 38) {
            finish();
            return;
        }
    }

    //接收 AddFingerCommitActivity 的返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so any return from request 200 is passed upward as RESULT_OK.
        if (requestCode == 200) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The exit frame is queued before finish(), so the lock is told to leave enrollment even
        // though this screen is already closing.
        sendExitCommand();
        finish();
    }

    @Override
    public void onClick(View v) {
        // Taps that BleUtils counts as too close together are dropped, which keeps repeated save
        // taps from queuing duplicate enroll frames.
        if (BleUtils.isRapidClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.title_back_imagebutton:
                sendExitCommand();
                finish();
                break;
            case R.id.save:
                Toast.makeText(this, R.string.userManager_press_finger, Toast.LENGTH_SHORT).show();
                // Save resends subcommand 0x00, the same request onCreate sends, which restarts
                // capture.
                sendFingerCommand((byte) 0x00);
                break;
            case R.id.finger_add_scusess:
                // Characters 4–7 are read as two hex bytes, and each is written back in decimal,
                // zero-padded only below 10. For "00000A0F" this gives i=10, j=15 and the name
                // "1015"; for "00000305" it gives "0305".
                int i = Integer.parseInt(fingerNo.substring(4, 6), 16);
                int j = Integer.parseInt(fingerNo.substring(6, 8), 16);
                StringBuffer sb = new StringBuffer();
                if (i < 10)
                    sb.append(0);
                sb.append(i);
                if (j < 10)
                    sb.append(0);
                sb.append(j);
                sendFingerInfoCommand(2, sb.toString());

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usermanager_add_finger);
        BleUtils.setStatusBarColor(this, R.color.colorAccent);
        // initData must run before sendFingerCommand, which reads keyBean and commandSender.
        initData();
        initViews();
        sendFingerCommand((byte) 0x00);
        toast = new Toast(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
