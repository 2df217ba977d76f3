/*
 * Drives enrolling one fingerprint on the lock at the position passed in the intent. It broadcasts
 * command intents inside this app's package and handles the replies in userManagerResponse. The
 * add request (44) starts a scan. A reply flag of 255 stores the returned finger number and opens
 * a confirm dialog where the user names it. Submitting sends the confirm request (37) and
 * cancelling sends a delete (38) for the scanned number. The cmd field records the last request so
 * the single reply handler knows how to read the answer.
 */
package com.velvara.bluetoothunlock.UserManager.Finger;

import android.app.ActionBar;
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
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.BaseActivity;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.widget.AddConfirmDialog;

import java.lang.reflect.Field;

public class AddFingerActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = AddFingerActivity.class.getSimpleName();
    /**
     * 用户信息的姓名最大长度
     */
    private static final int NAME_MAX_LENGTH = 16;
    private ActionBar mActionBar;
    private Button mSure;
    /**
     * Code of the last request broadcast (44, 37 or 38). Each send method sets it before sending,
     * and userManagerResponse branches on it alone.
     */
    private int cmd;
    /**
     * Hex finger number from the last 255 reply. It stays null until a scan succeeds, and onResume
     * checks that to decide whether to request again.
     */
    private String fingerNo;
    private AddConfirmDialog fingerInfoDialog;
    private TextView mUserId,mUserName,mCancel,mSubmit;
    private EditText mName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_finger);
        initData();
        initView();
        initDialog();
    }

    private void initData(){
        if(getIntent()!=null){
            // Falls back to position 0 when the extra is absent.
            mCurPosition = getIntent().getIntExtra("position",0);
        }
    }

    private void initView(){
        setOverflowShowingAlways();
        mActionBar = getActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);

        mSure = (Button)findViewById(R.id.sure);
        mSure.setOnClickListener(this);
    }

    private void initDialog(){
        Log.d(TAG,"initDialog");
        SharedPreferences sharedPreferences = getSharedPreferences("key", MODE_PRIVATE);
        // The stored name is keyed by the position as a string. A value holding a comma keeps only
        // its second comma-separated part, so "A,Front" gives "Front".
        String keyName = sharedPreferences.getString(mCurPosition+"",getResources().getString(R.string.default_key_name,1));
        if(keyName.contains(",")){
            String[] key = keyName.split(",");
            keyName = key[1];
        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_user_confirm,null,false);
        mUserId = (TextView) view.findViewById(R.id.user_id);
        mUserName = (TextView) view.findViewById(R.id.title);
        mName = (EditText)view.findViewById(R.id.name);
        mCancel = (TextView)view.findViewById(R.id.cancel);
        mSubmit = (TextView)view.findViewById(R.id.submit);
        mUserName.setText(keyName);
        mSubmit.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        // Submit is enabled only while the name field is non-empty, and the text colour gives it
        // the disabled look.
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                Log.d(TAG,"afterTextChanged: "+editable.toString());
                if(text.equals("")){
                    mSubmit.setEnabled(false);
                    mSubmit.setTextColor(getResources().getColor(R.color.color_item_hint_color));
                }else {
                    mSubmit.setEnabled(true);
                    mSubmit.setTextColor(getResources().getColor(R.color.sure_background));
                }
            }
        });
        // The watcher fires only after an edit, so the initial disabled state has to be set here.
        mSubmit.setEnabled(false);
        mSubmit.setTextColor(getResources().getColor(R.color.color_item_hint_color));
        fingerInfoDialog = new AddConfirmDialog(this,view);
    }

    /**
     * Clears the private sHasPermanentMenuKey flag of ViewConfiguration by reflection, so the
     * action bar shows its overflow menu even on devices with a hardware menu key. Any failure is
     * only printed.
     */
    private void setOverflowShowingAlways() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume sends the add request again until a finger has been scanned, so coming
        // back to this screen restarts enrollment; the sure button sends the same request.
        if (fingerNo == null) {
            mLoadingDialog.show();
            sendAddUserCmd((byte)0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.sure:
                mLoadingDialog.show();
                Toast.makeText(this, R.string.add_finger_tip, Toast.LENGTH_SHORT).show();
                sendAddUserCmd((byte)0);
                break;
            case R.id.cancel:
                mLoadingDialog.show();
                fingerInfoDialog.dismiss();
                // Characters 4–5 and 6–7 of fingerNo are read as two hex bytes, each written in
                // decimal padded to two digits. For example "00000A1F" gives 10 and 31, so "1031"
                // is sent; "00000305" gives "0305".
                int idFirst = Integer.parseInt(fingerNo.substring(4,6),16);
                int idSecond = Integer.parseInt(fingerNo.substring(6,8),16);
                StringBuffer sb  = new StringBuffer();
                if (idFirst < 10) sb.append(0);
                sb.append(idFirst);
                if (idSecond < 10) sb.append(0);
                sb.append(idSecond);
                sendDeleteUserInfoCmd(2,sb.toString());
                break;
            case R.id.submit:
                Log.d(TAG,"fingerNo: "+fingerNo);
                String name = mName.getText().toString();
                // Too long a name leaves the dialog open so the user can shorten it.
                if(name.getBytes().length>NAME_MAX_LENGTH){
                    Toast.makeText(this,R.string.error_name_length,Toast.LENGTH_SHORT).show();
                }else {
                    fingerInfoDialog.dismiss();
                    mLoadingDialog.show();
                    sendAddUserConfirm(2,name,fingerNo);
                }
                break;
        }
    }

    /**
     * 发送添加用户指令
     */
    private void sendAddUserCmd(byte reserve) {
        // cmd is stored first so the reply is routed to the 44 branch. setPackage limits delivery
        // to receivers in this app.
        cmd = 44;
        Intent intent = new Intent();
        intent.putExtra("cmd", 44);
        intent.putExtra("reserve", reserve);
        intent.putExtra("position", mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * 发送用户添加确认
     *
     * @param type     用户类型
     * @param name     用户名
     * @param cardNo 内容
     */
    private void sendAddUserConfirm(int type, String name, String cardNo) {
        Log.d(TAG, "sendAddUserConfirm");
        cmd = 37;
        Intent intent = new Intent();
        intent.putExtra("cmd", 37);
        intent.putExtra("type", type);
        intent.putExtra("user", name);
        intent.putExtra("password", cardNo);
        intent.putExtra("position", mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    protected void userManagerResponse(Intent intent) {
        super.userManagerResponse(intent);
        Log.d(TAG, "userManagerResponse");
        // The reply is not inspected for its command; the branch depends only on which request
        // this screen sent last.
        if (cmd == 37) {
            Log.d(TAG, "userManagerResponse CMD_ADD_USER_INFO");
            boolean isSuccess = intent.getBooleanExtra("response", false);
            if (isSuccess) {
                setResult(RESULT_OK);
                Toast.makeText(AddFingerActivity.this, R.string.add_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(AddFingerActivity.this, R.string.error_add, Toast.LENGTH_SHORT).show();
            }
            // The screen closes whether or not the add succeeded. Only success sets RESULT_OK,
            // which makes the list screen reload.
            finish();
        }else if (cmd == 44){
            // When the flag is absent it defaults to 9, which matches no case, so the only effect
            // is dismissing the loading dialog.
            int flag = intent.getIntExtra("response_flag",9);
            Log.d(TAG,"flag: "+flag);
            String cardNo = intent.getStringExtra("response_data");
            mLoadingDialog.dismiss();
            switch (flag){
                // Flags 0, 5, 6 and 7 close the screen after their message. Flags 1 to 4 only show
                // a message and leave it open, so the sure button can retry.
                case 0:
                    Toast.makeText(this,R.string.add_finger_error_0,Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 1:
                    Toast.makeText(this,R.string.add_finger_error_1,Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(this,R.string.add_finger_error_2,Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(this,R.string.add_finger_error_3,Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(this,R.string.add_finger_error_4,Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(this,R.string.add_finger_error_5,Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 6:
                    Toast.makeText(this,R.string.add_finger_error_6,Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 7:
                    Toast.makeText(this,R.string.add_finger_error_7,Toast.LENGTH_SHORT).show();
                    finish();
                    break;

                // The scan produced a number in response_data. It is kept in fingerNo for the
                // later submit or cancel.
                case 255:
                    if(fingerInfoDialog!=null){
                        fingerNo = cardNo;
                        // The whole string is parsed as hex, so "0000000A" is 10 and is shown as
                        // 11.
                        mUserId.setText(getResources().getString(R.string.func_finger_tip,Integer.parseInt(cardNo,16)+1));//指纹编号为16进制，显示时从1开始
                        fingerInfoDialog.show();
                    }
                    break;
            }
        }else if(cmd == 38){
            finish();
        }
    }

    /**
     * The id is the four-digit decimal string built in onClick, not the raw hex number.
     */
    private void sendDeleteUserInfoCmd(int type, String id) {
        cmd = 38;
        Intent intent = new Intent();
        intent.putExtra("cmd", 38);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        intent.putExtra("position", mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
