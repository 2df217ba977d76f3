/*
 * Adds a card user to the lock chosen by the "position" extra through a two-step exchange of
 * broadcasts. Each onResume, and each tap on the sure button, broadcasts command 42 to read a
 * card. The reply, handled in userManagerResponse, either reports an error and closes the screen
 * or fills a confirm dialog with the card number. Submitting a name from that dialog broadcasts
 * command 37 with the name and the CardNumInfo from the first reply. The field cmd records which
 * of the two was sent last, so replies are routed by it.
 */
package com.velvara.bluetoothunlock.UserManager.Card;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.BaseActivity;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.beans.CardNumInfo;
import com.velvara.bluetoothunlock.widget.AddConfirmDialog;

import java.lang.reflect.Field;

public class AddCardActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = AddCardActivity.class.getSimpleName();

    /**
     * Limit in encoded bytes, not characters; onClick compares it against name.getBytes().length.
     */
    private static final int NAME_MAX_LENGTH = 16;

    private ActionBar mActionBar;
    private Button mSure;
    private ProgressBar mLoading;
    /**
     * Last command sent (42 or 37); each send method overwrites it before broadcasting, and
     * userManagerResponse reads it to decide how to parse the reply.
     */
    private int cmd;
    private TextView mUserId;
    private TextView mUserName;
    private EditText mName;
    private TextView mCancel;
    private TextView mSubmit;
    private AddConfirmDialog cardInfoDialog;
    private String cardNo;
    /**
     * Card data taken from the command-42 reply and handed back unchanged in the command-37
     * request.
     */
    private CardNumInfo info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        // initData must run before initDialog, because mCurPosition, inherited from BaseActivity,
        // picks the SharedPreferences entry whose name is shown in the dialog.
        initData();
        initView();
        initDialog();
    }

    private void initData() {
        if (getIntent() != null) {
            mCurPosition = getIntent().getIntExtra("position",0);
        }
    }

    private void initView() {

        setOverflowShowingAlways();

        mActionBar = getActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mSure = (Button) findViewById(R.id.sure);
        mLoading = (ProgressBar) findViewById(R.id.loading);
        mSure.setOnClickListener(this);
        mLoading.setVisibility(View.INVISIBLE);
    }

    private void initDialog() {
        Log.d(TAG,"initDialog");
        SharedPreferences keyValue = getSharedPreferences("key", Context.MODE_PRIVATE);
        // Entries in the "key" preferences are stored under the position as a string, so position
        // 2 reads key "2"; a missing entry falls back to the default key name formatted with 1.
        String keyName = keyValue.getString(""+mCurPosition, getResources().getString(R.string.default_key_name,1));

        // A stored value such as "x,Front door" shows only "Front door"; a value with no comma is
        // shown whole.
        if (keyName.contains(",")) {
            String[] key = keyName.split(",");
            keyName = key[1];
        }

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_user_confirm,null,false);
        mUserId = (TextView) view.findViewById(R.id.user_id);
        mUserName = (TextView) view.findViewById(R.id.title);
        mName = (EditText) view.findViewById(R.id.name);
        mCancel = (TextView) view.findViewById(R.id.cancel);
        mSubmit = (TextView) view.findViewById(R.id.submit);
        mSubmit.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        mUserName.setText(keyName);
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String str = s.toString();

                Log.d(TAG,"afterTextChanged: " + s.toString());

                // Submit stays disabled while the name field is empty, so a blank name cannot be
                // sent.
                if (str.equals("")) {

                    mSubmit.setEnabled(false);
                    mSubmit.setTextColor(getResources().getColor(R.color.color_item_hint_color));
                }
                else {
                    mSubmit.setEnabled(true);
                    mSubmit.setTextColor(getResources().getColor(R.color.sure_background));
                }
            }
        });
        // The watcher only fires on edits, so the button starts out disabled to match the empty
        // field.
        mSubmit.setEnabled(false);
        mSubmit.setTextColor(getResources().getColor(R.color.color_item_hint_color));

        cardInfoDialog = new AddConfirmDialog(this,view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLoading.setVisibility(View.VISIBLE);
        // Runs after onCreate and on every later return to the foreground, each time sending a
        // fresh card-read request; the progress bar stays visible until the reply hides it.
        sendAddUserCmd((byte) 0);
    }

    /**
     * 显示菜单栏
     */
    private void setOverflowShowingAlways() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Forces ViewConfiguration's private sHasPermanentMenuKey to false through reflection,
            // so the action bar shows the overflow button even on devices with a hardware menu
            // key; any failure is only printed.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            // Lets the user retry the card read by hand, with the same request that onResume
            // sends.
            case R.id.sure:
                mLoading.setVisibility(View.VISIBLE);
                Toast.makeText(this,R.string.add_card_tip,Toast.LENGTH_SHORT).show();
                sendAddUserCmd((byte) 0);
                break;
            case R.id.cancel:
                cardInfoDialog.dismiss();
                break;
            case R.id.submit:

                Log.d(TAG,"cardNo: " + cardNo);
                String name = mName.getText().toString();

                // Counts encoded bytes: 16 ASCII letters (16 bytes) pass, but 6 CJK characters (18
                // bytes in UTF-8) are rejected and the dialog stays open.
                if (name.getBytes().length > NAME_MAX_LENGTH) {

                    Toast.makeText(this,R.string.error_name_length,Toast.LENGTH_SHORT).show();
                }
                else {

                    cardInfoDialog.dismiss();
                    // The loading dialog stays up until userManagerResponse dismisses it when the
                    // reply arrives.
                    mLoadingDialog.show();
                    sendAddUserConfirm(1 ,name, info);
                }
                break;
        }
    }

    /**
     * 发送添加用户确认请求
     * @param type 用户信息类型
     * @param user 用户名称
     * @param password 卡号信息
     */
    private void sendAddUserConfirm(int type, String user, CardNumInfo password) {

        Log.d(TAG,"sendAddUserConfirm");
        // Set before broadcasting so the reply is read as an add-confirm result.
        cmd = 37;
        Intent intent = new Intent();
        intent.putExtra("cmd", cmd);
        intent.putExtra("type", type);
        intent.putExtra("user", user);
        intent.putExtra("password", password);
        intent.putExtra("position",mCurPosition);
        intent.setAction("android.intent.action.cmd");
        // Limiting the broadcast to this app's package keeps the command inside the app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void sendAddUserCmd(byte reserve) {
        cmd = 42;
        Intent intent = new Intent();
        intent.putExtra("cmd", cmd);
        intent.putExtra("reserve", reserve);
        intent.putExtra("position",mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    protected void userManagerResponse(Intent intent) {
        super.userManagerResponse(intent);

        Log.d(TAG,"userManagerResponse");

        // Any reply, success or not, ends the loading dialog.
        if (mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

        if (cmd == 37) {

            Log.d(TAG,"userManagerResponse CMD_ADD_USER_INFO");

            // A missing "response" extra counts as failure. The screen closes either way, but
            // RESULT_OK is set only on success, which is what makes the list screen reload.
            boolean isSuccess = intent.getBooleanExtra("response", false);

            if (isSuccess) {

                setResult(RESULT_OK);
                Toast.makeText(this,R.string.add_success,Toast.LENGTH_SHORT).show();
            }
            else {

                Toast.makeText(this,R.string.error_add,Toast.LENGTH_SHORT).show();
            }
            finish();
        }

        if (cmd == 42) {

            // If "response_flag" is absent it defaults to 3, which matches no case, so only the
            // progress bar is hidden and the screen stays open.
            int flag = intent.getIntExtra("response_flag",3);
            info = intent.getParcelableExtra("response_data");

            mLoading.setVisibility(View.INVISIBLE);

            switch (flag) {
                case 0:
                    Toast.makeText(this,R.string.add_card_error_0,Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 1:
                    Toast.makeText(this,R.string.add_card_error_1,Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                // 255 means a card was read: its number goes into the dialog's user-id line and
                // the name dialog opens.
                case 255:
                    if (cardInfoDialog != null) {
                        cardNo = String.valueOf(info.getCardNum());
                        mUserId.setText(getResources().getString(R.string.func_card_tip,info.getCardNum()));
                        cardInfoDialog.show();
                    }
                    break;
            }
        }
    }
}
