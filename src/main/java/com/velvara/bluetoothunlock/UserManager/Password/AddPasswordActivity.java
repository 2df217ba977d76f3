/*
 * Lets the user enter a name and password for a new password user on the lock picked by the
 * "position" extra, and sends them as broadcasts limited to this app's package. Each resume first
 * sends command 0x2e. When Add is pressed and the input passes the length checks, it sends command
 * 0x25 with the name and password. userManagerResponse reads each reply according to curCmd, the
 * command sent last, and a successful 0x25 reply returns RESULT_OK to the caller and closes the
 * screen.
 */
package com.velvara.bluetoothunlock.UserManager.Password;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velvara.bluetoothunlock.BaseActivity;
import com.velvara.bluetoothunlock.R;

import java.lang.reflect.Field;

public class AddPasswordActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = AddPasswordActivity.class.getSimpleName();
    private ActionBar mActionBar;

    private EditText mLockName;
    private EditText mPassword;
    private EditText mConfirmPassword;
    private Button mSure;

    /**
     * The name limit counts bytes of the name's default-charset encoding, not characters (see
     * onClick), while the password bounds count characters and are inclusive, so 6 to 12
     * characters pass.
     */
    private static final int NAME_MAX_LENGTH = 16;
    private static final int PASSWORD_MAX_LENGTH = 12;
    private static final int PASSWORD_MIN_LENGTH = 6;

    /**
     * Holds the last command broadcast. Replies carry no command of their own, so
     * userManagerResponse reads each reply according to this value; 0x00 means nothing has been
     * sent yet or the last add reply has been handled.
     */
    private int curCmd = 0x00;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_password);
        initData();
        initView();
    }

    private void initData() {
        if (getIntent() != null) {
            // mCurPosition is inherited from BaseActivity and defaults to 0 when the extra is
            // missing. It is sent with every command and is also the preferences key for the lock
            // name.
            mCurPosition = getIntent().getIntExtra("position", 0);
        }
    }

    private void initView() {
        setOverflowShowingAlways();
        mActionBar = getActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);

        mLockName = (EditText) findViewById(R.id.lock_name);
        mPassword = (EditText) findViewById(R.id.init_password);
        mConfirmPassword = (EditText) findViewById(R.id.confirm_password);
        mSure = (Button) findViewById(R.id.sure);
        mSure.setOnClickListener(this);
        SharedPreferences sp = getSharedPreferences("key", MODE_PRIVATE);
        // The lock name is read from the "key" preferences under the position as a string, so
        // position 2 reads key "2". Without an entry, default_key_name formatted with the argument
        // 1 is used.
        String name = sp.getString(mCurPosition+"", getResources().getString(R.string.default_key_name, 1));
        // A stored value with a comma shows only its second field, so "a,b" gives the hint "b". It
        // is only a hint, so an untouched name field still fails the empty-name check.
        if (name.contains(",")){
            String[] strings = name.split(",");
            name = strings[1];
        }
        mLockName.setHint(name);
    }

    /**
     * Clears ViewConfiguration's private sHasPermanentMenuKey flag by reflection so the action bar
     * shows an overflow menu even on devices with a hardware menu key. If the field cannot be
     * found or set, the exception is printed and the screen works without it.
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
        // Command 0x2e is sent on every resume, including a return from the background, unless an
        // add reply is still awaited. If its reply has response_flag 0, the screen shows
        // add_card_error_0 and closes.
        if (curCmd != 0x25) {
            sendAddUserCmd((byte) 0x00);
        }
    }

    /**
     * curCmd is set before broadcasting so a reply that arrives at once is read as the 0x2e reply.
     */
    private void sendAddUserCmd(byte reserve) {
        curCmd = 0x2e;
        Intent intent = new Intent();
        intent.putExtra("cmd", 0x2e);
        intent.putExtra("reserve", reserve);
        intent.putExtra("position", mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish sets no result here, so the caller receives RESULT_CANCELED and does not
                // reload its list.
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
            case R.id.sure:
                String userName = mLockName.getText().toString();
                String password = mPassword.getText().toString();
                String confirmPassword = mConfirmPassword.getText().toString();
                // Measured in bytes: with UTF-8, six three-byte characters give 18 and fail the
                // 16-byte limit, while sixteen ASCII letters pass.
                int len = userName.getBytes().length;
                if (userName == null || userName.equals("")) {
                    Toast.makeText(AddPasswordActivity.this, R.string.error_name_null, Toast.LENGTH_SHORT).show();
                } else if (len > NAME_MAX_LENGTH) {
                    Toast.makeText(AddPasswordActivity.this, R.string.error_name_length, Toast.LENGTH_SHORT).show();
                } else if (password.length() == 0) {
                    Toast.makeText(AddPasswordActivity.this, R.string.error_password_null, Toast.LENGTH_SHORT).show();
                } else if (password.length() < PASSWORD_MIN_LENGTH || password.length() > PASSWORD_MAX_LENGTH) {
                    Toast.makeText(AddPasswordActivity.this, R.string.error_password_length, Toast.LENGTH_SHORT).show();
                } else {
                    if (!password.equals(confirmPassword)) {
                        Toast.makeText(AddPasswordActivity.this, R.string.error_password_equal, Toast.LENGTH_SHORT).show();
                    } else {
                        mLoadingDialog.show();
                        sendAddUserCmd(0, userName, password);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void sendAddUserCmd(int type, String userName, String password) {
        // Switching curCmd to 0x25 also stops onResume from sending 0x2e again while the add reply
        // is pending.
        curCmd = 0x25;
        Intent intent = new Intent();
        intent.putExtra("cmd", 0x25);
        intent.putExtra("type", type);
        intent.putExtra("user", userName);
        intent.putExtra("password", password);
        intent.putExtra("position", mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
    
    @Override
    protected void userManagerResponse(Intent intent) {
        super.userManagerResponse(intent);
        if (curCmd == 0x25) {
            // A missing response extra counts as failure. curCmd goes back to 0x00 before acting,
            // so a later resume sends 0x2e again, and on failure the screen stays open for another
            // try.
            boolean isSuccess = intent.getBooleanExtra("response", false);
            mLoadingDialog.dismiss();
            curCmd = 0x00;
            if (isSuccess) {
                Log.d(TAG, "userManagerResponse success");
                // RESULT_OK makes the list screen reload from its first page.
                setResult(RESULT_OK);
                finish();
            } else {
                Log.d(TAG, "userManagerResponse fail");
                Toast.makeText(AddPasswordActivity.this, R.string.error_add, Toast.LENGTH_SHORT).show();
            }
        } else if (curCmd == 0x2e) {
            // A missing response_flag reads as -1. Any flag other than 0 leaves the screen open
            // with curCmd still 0x2e.
            int flag = intent.getIntExtra("response_flag", -1);
            if (flag == 0) {
                Toast.makeText(AddPasswordActivity.this, R.string.add_card_error_0, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
