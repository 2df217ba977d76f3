/*
 * Lets the user rename or delete the lock user passed in the launching intent, then returns the
 * outcome to the caller as a result intent. Rename and delete requests go out as broadcasts with
 * action android.intent.action.cmd, carrying command 39 or 38, the user type, the id and the lock
 * position. curCmd records which request is pending, so userManagerResponse can build the matching
 * result. Deletion goes through a confirmation dialog. For a type 3 user whose MAC address matches
 * the stored uid, command 8 is sent instead of 38.
 */
package com.velvara.bluetoothunlock.UserManager;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velvara.bluetoothunlock.BaseActivity;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.data.UserInfo;
import com.velvara.bluetoothunlock.widget.DeleteConfirmDialog;

import java.lang.reflect.Field;

public class EditUserInfoActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = EditUserInfoActivity.class.getSimpleName();
    /**
     * Values put in the result intent's cmd extra, so the caller can tell a deletion result from a
     * rename result.
     */
    public static final int CMD_DELETE = 1;
    public static final int CMD_MODIFY = 2;
    /**
     * Limit on the name's encoded byte length, not its character count; see the check in onClick.
     */
    private static final int NAME_MAX_LENGTH = 16;
    private ActionBar mActionBar;
    private EditText mLockName;
    private Button mSure;
    private Button mDelete;
    /**
     * User type from the launching intent, 0 when absent; only type 3 triggers the MAC address
     * comparison on delete.
     */
    private int type = 0;
    private UserInfo userInfo;
    private DeleteConfirmDialog mDialog;
    private InputMethodManager inputMethodManager;
    // pending command: 38 = delete user, 39 = modify user
    private int curCmd = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_password);
        initData();
        initView();
    }

    private void initData() {
        if (getIntent() != null) {
            // userInfo must be present: initView and both command paths dereference it without a
            // null check.
            userInfo = getIntent().getParcelableExtra("user");
            type = getIntent().getIntExtra("type", 0);
            // mCurPosition is not declared in this class, so this sets the inherited field; it is
            // forwarded in every broadcast.
            mCurPosition = getIntent().getIntExtra("position", 0);
        }
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void initView() {
        setOverflowShowingAlways();
        mActionBar = getActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mLockName = (EditText) findViewById(R.id.name);
        mSure = (Button) findViewById(R.id.sure);
        mDelete = (Button) findViewById(R.id.delete);
        // An empty stored name shows a hint instead of text, so the field starts blank and a name
        // must be typed before saving.
        if (!userInfo.getUserName().equals("")) {
            mLockName.setText(userInfo.getUserName());
            mLockName.setSelection(mLockName.getText().toString().length());
        } else {
            SharedPreferences sharedPreferences = getSharedPreferences("key",
                    Context.MODE_PRIVATE);
            // The hint comes from the key preferences entry stored under this position; when
            // absent, the default key name formatted with 1 is used.
            String keyName = sharedPreferences.getString("" + mCurPosition, getResources().getString(R.string.default_key_name,1));

            // A value containing a comma keeps only its second comma-separated field, e.g.
            // "abc,Door,x" gives the hint "Door".
            if (keyName.contains(",")) {
                String[] key=keyName.split(",");
                keyName=key[1];
            }
            mLockName.setHint(keyName);
        }
        mSure.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        mDialog = new DeleteConfirmDialog(this);
        mDialog.setOnDeleteConfirmListener(new DeleteConfirmDialog.OnDeleteConfirmListener() {

            @Override
            public void onDeleteConfirm() {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                mLoadingDialog.show();
                // A delete is marked pending even when command 8 is sent below, so its response is
                // still reported as CMD_DELETE.
                curCmd=38;
                String address = getSharedPreferences("settings",
                        Context.MODE_PRIVATE).getString("uid", null);
                // equals is called on the user's MAC address, so a missing stored uid (null) fails
                // the match and the normal delete is sent.
                if (userInfo.getMacAddress().equals(address) && type == 3) {
                    sendCmd(8);
                } else {
                    sendDeleteUserInfoCmd(type, userInfo.getUserId());
                }
            }
        });
    }

    private void sendCmd(int cmd) {
        Log.d(TAG,"unbind");
        Intent intent = new Intent();
        intent.putExtra("cmd", cmd);
        intent.putExtra("position", mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Sets ViewConfiguration's private sHasPermanentMenuKey flag to false by reflection so the
     * action bar shows its overflow menu; any failure is printed and ignored, leaving default
     * behaviour.
     */
    private void setOverflowShowingAlways() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void userManagerResponse(Intent intent) {
        super.userManagerResponse(intent);
        Log.d(TAG, "userManagerResponse");
        // The loading dialog is dismissed for any response, even when no command is pending.
        mLoadingDialog.dismiss();
        Intent in = new Intent();

        if (curCmd==38) {
            boolean isSuccess = intent.getBooleanExtra("response", false);
            in.putExtra("cmd", CMD_DELETE);
            in.putExtra("data", userInfo);
            if (isSuccess) {
                Toast.makeText(this, R.string.func_delete_success,
                        Toast.LENGTH_SHORT).show();
                in.putExtra("success", true);
            } else {
                in.putExtra("success", false);
                Toast.makeText(this, R.string.func_delete_fail,
                        Toast.LENGTH_SHORT).show();
            }
            setResult(RESULT_OK, in);
        } else if(curCmd==39){
            boolean isSuccess = intent.getBooleanExtra("response", false);
            in.putExtra("cmd", CMD_MODIFY);
            if (isSuccess) {
                in.putExtra("success", true);
                // The new name is copied into userInfo only on success; a failed rename returns no
                // data extra, so the caller must not read it then.
                userInfo.setUserName(mLockName.getText().toString());
                in.putExtra("data", userInfo);
                Toast.makeText(this, R.string.func_edit_success,
                        Toast.LENGTH_SHORT).show();
            } else {
                in.putExtra("success", false);
                Toast.makeText(this, R.string.func_edit_fail,
                        Toast.LENGTH_SHORT).show();
            }
            setResult(RESULT_OK, in);
        }
        // Runs unconditionally; when no command was pending no result was set, so the caller gets
        // RESULT_CANCELED.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        switch (id) {
        case R.id.sure:
            String name = mLockName.getText().toString();
            if (name != null && !name.equals("")) {
                // getBytes uses the platform default charset (UTF-8 on Android), so six three-byte
                // characters give 18 bytes and are rejected, while 16 ASCII characters pass.
                if (name.getBytes().length > NAME_MAX_LENGTH) {
                    Toast.makeText(this, R.string.error_name_length,
                            Toast.LENGTH_SHORT).show();
                } else {
                    mLoadingDialog.show();
                    curCmd=39;
                    sendModifyUserInfoCmd(type, userInfo.getUserId(), name);
                }
            } else {
                Toast.makeText(this, R.string.error_name_null,
                        Toast.LENGTH_SHORT).show();
            }
            break;

        case R.id.delete:
            // Only for type 3 is the dialog told whether this user's MAC matches the stored uid;
            // for other types the flag is left unchanged.
            if (type == 3) {
                String address = getSharedPreferences("settings",Context.MODE_PRIVATE).getString("uid", null);
                if(userInfo.getMacAddress().equals(address)) {
                    mDialog.setLocalBle(true);
                }else {
                    mDialog.setLocalBle(false);
                }
            }
            mDialog.show();
            break;
        default:
            break;
        }
    }

    private void sendModifyUserInfoCmd(int typePassword, String userId,
            String name) {
        Log.d(TAG, "sendModifyUserInfoCmd type: " + typePassword + " userId: "
                + userId + " name: " + name);
        Intent intent = new Intent();
        intent.putExtra("cmd", 39);
        intent.putExtra("type", typePassword);
        intent.putExtra("id", userId);
        intent.putExtra("user", name);
        intent.putExtra("position", mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void sendDeleteUserInfoCmd(int type, String id) {
        Intent intent = new Intent();
        intent.putExtra("cmd", 38);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        intent.putExtra("position", mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
