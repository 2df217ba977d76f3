/*
 * Reads a new card on the lock for the key passed in the intent and hands the result to
 * AddCardCommitActivity. Each time the screen resumes, or the submit button is pressed, a command
 * 79 frame is queued on the application's shared DeviceConnection. The lock's answer arrives in
 * handleUserManagerIntent as command 80, and its flag decides between opening the commit screen
 * and closing with a message. The commit screen's result code is passed back to the caller
 * unchanged. Leaving with back queues a cancel frame before finishing.
 */
package com.velvara.bluetoothunlock.KeyManage.Card;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.KeyManage.Bean.CardNumInfo;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Main.command.EncryptedCommand;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.ResultCallback;
import com.velvara.bluetoothunlock.ble.CommandFrame;
import com.velvara.bluetoothunlock.ble.DeviceConnection;

public class AddCardActivity extends BaseActivity implements View.OnClickListener, ResultCallback {
    private static final String TAG = AddCardActivity.class.getSimpleName();
    /**
     * Key parcelled under "key" by the caller. Its address targets the frames built here, and its
     * enabled state decides whether the frame type fields are set.
     */
    private KeyBean keyBean;
    /**
     * Card data from the command 80 reply, forwarded to the commit screen under "key_card_no".
     */
    private CardNumInfo cardNumInfo;
    private ProgressBar progressBar;
    private Button submitButton;
    private DeviceConnection commandSender;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        BleUtils.setStatusBarColor(this, R.color.theme_blue_dark);
        loadArguments();
        initViews();
    }

    private void loadArguments(){
        if(getIntent() != null){
            keyBean = getIntent().getExtras().getParcelable("key");
            commandSender = Ble4thApplication.getInstance().getKeyManager();
        }

    }

    private void initViews(){
        ((ImageView)findViewById(R.id.back_button)).setOnClickListener(this);
        submitButton = (Button) findViewById(R.id.btn_submit);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        submitButton.setOnClickListener(this);
        // Hidden until onResume starts the read.
        progressBar.setVisibility(View.INVISIBLE);
    }



    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on every return to the foreground, so the read command is queued again
        // each time, the first launch included.
        progressBar.setVisibility(View.VISIBLE);
        sendAddCardCommand();
    }

    /**
     * When the key is enabled, the frame is marked ready with type 0x0e and subtype 79; otherwise
     * those fields stay as EncryptedCommand left them. The address is set in both cases, and the
     * payload comes from buildReadCardData(79, 0).
     */
    private void sendAddCardCommand(){
        CommandFrame commandFrame = new EncryptedCommand(this, 79, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            commandFrame.setReady(true);
            commandFrame.setType((byte)0x0e);
            commandFrame.setSubType((byte)79);
        }
        commandFrame.setAddress(keyBean.getAddress());
        commandFrame.setData(CommandBuilder.buildReadCardData(79, 0));
        commandSender.enqueue(commandFrame);
    }

    /**
     * Same shape as sendAddCardCommand, but the subtype is 0xff when the key is enabled and the
     * payload is buildCommandData(79).
     */
    private void sendCancelCommand(){
        CommandFrame commandFrame = new EncryptedCommand(this, 79, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            commandFrame.setReady(true);
            commandFrame.setType((byte)0x0e);
            commandFrame.setSubType((byte)0xff);
        }
        commandFrame.setAddress(keyBean.getAddress());
        commandFrame.setData(CommandBuilder.buildCommandData((byte) 79));
        commandSender.enqueue(commandFrame);
    }

    @Override
    public void onResult(String deviceMac) {
        CommandFrame commandFrame = new EncryptedCommand(this, 76, deviceMac);
        if (keyBean.isEnabled()) {
            commandFrame.setReady(true);
            commandFrame.setType((byte)0x0e);
            commandFrame.setSubType((byte)76);
        }
        commandFrame.setAddress(deviceMac);
        commandFrame.setData(CommandBuilder.buildEmptyData());
        commandSender.enqueue(commandFrame);

    }

    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);
        AppLog.debug(TAG, "userManagerResponse");
        int command = intent.getIntExtra("command", 0);
        // Command 37 reply: a true result_boolean sets RESULT_OK and the success message. Either
        // way a toast is shown and the screen closes.
        if(command == 37){
            int messageId = R.string.msg_save_failed;
            AppLog.debug(TAG, "userManagerResponse CMD_ADD_USER_INFO");
            boolean result = intent.getBooleanExtra("result_boolean", false);
            if(result) {
                messageId = R.string.msg_save_success;
                setResult(RESULT_OK);
            }
            Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
            finish();
        }
        if(command == 80){
            // A missing flag defaults to 3, which reaches the default case and returns with no
            // toast, leaving the screen open with the progress bar hidden.
            int flag = intent.getIntExtra("response_flag", 3);
            cardNumInfo = intent.getParcelableExtra("response_data");
            progressBar.setVisibility(View.INVISIBLE);
            int messageId = R.string.msg_get_card_no_is_failed;
            switch (flag){
                // Flag 255 opens the commit screen with the card data and the key. It returns
                // without finishing, so this screen stays open to receive that screen's result
                // under request 200.
                case 255:
                    Intent commitIntent = new Intent(this, AddCardCommitActivity.class);
                    commitIntent.putExtra("key_card_no", cardNumInfo);
                    commitIntent.putExtra("key", keyBean);
                    startActivityForResult(commitIntent, 200);
                    return;
                case 0:
                    messageId = R.string.msg_read_card_time_out;
                    break;
                case 1:
                    messageId = R.string.msg_connect_lost;
                    break;
                // Flag 2 keeps the generic read-failed message set above.
                case 2:
                    break;
                default:
                    return;
            }
            Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 200:
                // Passes the commit screen's result code through, so CardListActivity reloads only
                // when the save succeeded there.
                setResult(resultCode);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels the pending read on the lock before closing, the same as the back button.
        sendCancelCommand();
        finish();
    }

    @Override
    public void onClick(View v) {
        if(BleUtils.isRapidClick()){
            return;
        }
        switch (v.getId()){
            case R.id.back_button:
                sendCancelCommand();
                finish();
                break;
            case R.id.btn_submit:
                // Submit queues the read again by hand, for example after a timeout reply.
                progressBar.setVisibility(View.VISIBLE);
                Toast.makeText(this,R.string.card_setting,Toast.LENGTH_SHORT).show();
                sendAddCardCommand();
        }
    }
}
