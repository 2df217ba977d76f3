/*
 * Asks for a password and, if the lock accepts it, opens the function menu for the same position.
 * A password of 6 to 12 characters is broadcast as command 35, and only the first response while
 * that command is pending is handled. An enter_admin extra yields a status toast. A successful
 * response sets MyApplication.isInUserManager and starts FunctionsActivity, and a failure reports
 * either a timeout or a wrong password.
 */
package com.velvara.bluetoothunlock.UserManager;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velvara.bluetoothunlock.BaseActivity;
import com.velvara.bluetoothunlock.MyApplication;
import com.velvara.bluetoothunlock.R;

import java.lang.reflect.Field;

public class UserLoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = UserLoginActivity.class.getSimpleName();
    private ActionBar mActionBar;
    private EditText mPassword;
    private Button mSubmit;
    private static final int PASSWORD_MIN_LENGTH = 6;
    private static final int PASSWORD_MAX_LENGTH = 12;
    private int mCurPosition;
    /**
     * 35 while a password check is pending, 0 otherwise; responses are ignored unless it is 35.
     */
    private int curCmd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        initView();
        if(getIntent()!=null) {
            // Read after initView; defaults to lock position 0 when the extra is absent.
            mCurPosition=getIntent().getIntExtra("position",0);
        }
        Log.d(TAG,"UserLoginActivity position: "+mCurPosition);
    }

    private void initView() {
        setOverflowShowingAlways();
        mActionBar = getActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mSubmit = (Button) findViewById(R.id.sure);
        mPassword = (EditText) findViewById(R.id.password);
        mSubmit.setOnClickListener(this);
    }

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
        switch (id) {
            case R.id.sure:
                String password = mPassword.getText().toString();
                // Length is counted in characters: an empty field gets its own message, 5
                // characters get the length error, and 6 to 12 are sent.
                if (password.length() == 0) {
                    Toast.makeText(this, R.string.error_password_null, Toast.LENGTH_SHORT)
                            .show();
                } else if (password.length() < PASSWORD_MIN_LENGTH
                        || password.length() > PASSWORD_MAX_LENGTH) {
                    Toast.makeText(this, R.string.error_password_length, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    sendValidPasswordCmd(password);
                }
                break;
        }
    }

    private void sendValidPasswordCmd(String password) {
        // Set before broadcasting, so the response is matched to this check.
        curCmd = 35;
        Intent intent = new Intent();
        intent.putExtra("cmd", 35);
        intent.putExtra("pwd", password);
        intent.putExtra("position",mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    protected void userManagerResponse(Intent intent) {
        super.userManagerResponse(intent);
        if (curCmd == 35) {
            // Reset first, so whichever branch runs, any further response is ignored until the
            // user submits again.
            curCmd = 0;
            if (intent.hasExtra("enter_admin")) {
                // Masking with 0xff turns the sign-extended byte into 0 to 255 before comparing;
                // values other than 4 and 5 show nothing.
                int enter = intent.getByteExtra("enter_admin", (byte) 0);
                if ((enter & 0xff)==4) {
                    Toast.makeText(this, R.string.force_lock, Toast.LENGTH_SHORT).show();
                } else if ((enter & 0xff) == 5) {
                    Toast.makeText(this, R.string.admin_mode, Toast.LENGTH_SHORT).show();
                }
            } else {
                boolean isSuccess = intent.getBooleanExtra("response", false);
                Log.d(TAG, "userManagerResponse");
                if (isSuccess) {
                    // Set before FunctionsActivity starts; finish removes this login screen, so
                    // Back from the menu does not return here.
                    MyApplication.isInUserManager = true;
                    Intent in = new Intent(this,FunctionsActivity.class);
                    in.putExtra("position",mCurPosition);
                    startActivity(in);
                    finish();
                } else {
                    // time_out separates a timed-out request from a rejected password; both leave
                    // the screen open for another try.
                    boolean isTimeOut = intent.getBooleanExtra("time_out", false);
                    if (isTimeOut) {
                        Toast.makeText(this, R.string.ble_time_out, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, R.string.error_password, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

}
