/*
 * Shows the lock's function menu of password, card, fingerprint and Bluetooth entries, each
 * opening its own list screen for the same lock position. On creation it broadcasts an ability
 * request as command 40. When the response arrives, only the entries whose bit is set in the
 * returned byte are shown. A response carrying time_out closes the screen instead, and destroying
 * the screen broadcasts command 45 for the position.
 */
package com.velvara.bluetoothunlock.UserManager;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.BaseActivity;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.UserManager.Bluetooth.BluetoothListActivity;
import com.velvara.bluetoothunlock.UserManager.Card.CardListActivity;
import com.velvara.bluetoothunlock.UserManager.Finger.FingerListActivity;
import com.velvara.bluetoothunlock.UserManager.Password.PasswordListActivity;

import java.lang.reflect.Field;

public class FunctionsActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = FunctionsActivity.class.getSimpleName();
    private TextView mFuncPassword, mFuncCard, mFuncFinger, mFuncBluetooth;
    private static final char ENABLE = '1';
    private ActionBar mActionBar;
    /**
     * 40 while the ability request waits for its response; reset to 0 once one is processed, so
     * later responses do not re-apply visibility.
     */
    private int curCmd = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_functions);
        initData();
        initView();
        // Sent after initView, so the entry views are assigned before any response can change
        // their visibility.
        sendRequestAblity();
    }

    private void initData() {
        if(getIntent()!=null) {
            // Defaults to lock position 0 when the extra is absent; the value goes into every
            // broadcast and child screen.
            mCurPosition=getIntent().getIntExtra("position",0);
        }
        Log.d(TAG,"FunctionsActivity position: "+mCurPosition);
    }

    private void initView() {
        setOverflowShowingAlways();
        mActionBar = getActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mFuncPassword = (TextView) findViewById(R.id.func_password);
        mFuncCard = (TextView) findViewById(R.id.func_card);
        mFuncFinger = (TextView) findViewById(R.id.func_finger);
        mFuncBluetooth = (TextView) findViewById(R.id.func_bluetooth);
        mFuncPassword.setOnClickListener(this);
        mFuncCard.setOnClickListener(this);
        mFuncFinger.setOnClickListener(this);
        mFuncBluetooth.setOnClickListener(this);
    }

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

    private void sendRequestAblity() {
        curCmd = 40;
        Intent intent = new Intent();
        intent.putExtra("cmd", 40);
        intent.putExtra("ablity", 0);
        intent.putExtra("position", mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    protected void userManagerResponse(Intent intent) {
        super.userManagerResponse(intent);
        Log.d(TAG, "userManagerResponse");
        // The time_out check comes before the curCmd check, so a timeout closes the screen whether
        // or not a request is pending.
        if (intent.hasExtra("time_out")) {
            finish();
        } else if (curCmd == 40) {
            try {
                curCmd = 0;
                Log.d(TAG,"CMD_REUQEST_ABLITY: "+intent.getExtras().toString());
                // A missing response extra yields 0, which hides all four entries.
                byte data = intent.getByteExtra("response", (byte) 0);
                Log.d(TAG, "Functions data: " + Integer.toBinaryString(data));
                int count = 0;
                // each low bit of the response enables one function entry
                for (int i = 0; i < 4; i++) {
                    boolean isEnable;
                    // Shift binds tighter than &, so this tests bit i. The byte is sign-extended
                    // to int, but only bits 0 to 3 are read, in the order password, card, finger,
                    // Bluetooth. Example: data 5 (binary 0101) shows password and finger and hides
                    // card and Bluetooth.
                    if ((1 << i & data) > 0) {
                        isEnable = true;
                    } else {
                        isEnable = false;
                    }
                    switch (i) {
                        case 0:
                            if (isEnable) {
                                count++;
                                mFuncPassword.setVisibility(View.VISIBLE);
                            } else {
                                mFuncPassword.setVisibility(View.GONE);
                            }
                            break;
                        case 1:
                            if (isEnable) {
                                count++;
                                mFuncCard.setVisibility(View.VISIBLE);
                            } else {
                                mFuncCard.setVisibility(View.GONE);
                            }
                            break;
                        case 2:
                            if (isEnable) {
                                count++;
                                mFuncFinger.setVisibility(View.VISIBLE);
                            } else {
                                mFuncFinger.setVisibility(View.GONE);
                            }
                            break;
                        case 3:
                            if (isEnable) {
                                count++;
                                mFuncBluetooth.setVisibility(View.VISIBLE);
                            } else {
                                mFuncBluetooth.setVisibility(View.GONE);
                            }
                            break;
                    }

                }

            } catch (Exception e) {
                // An exception part way through leaves the entries not yet processed as the layout
                // defined them, and shows a short failure toast.
                e.printStackTrace();
                Log.d(TAG,"flag: "+intent.getExtras().toString());
                Toast.makeText(this,"获取失败",Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes the screen, after which onDestroy sends the quit command.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Each entry starts its list screen with the current position and keeps this menu on the
        // back stack.
        int id = v.getId();
        switch (id) {
            case R.id.func_password:
                funcPassword();
                break;

            case R.id.func_card:
                funcCard();
                break;

            case R.id.func_finger:
                funcFinger();
                break;

            case R.id.func_bluetooth:
                funcBluetooth();
                break;
        }
    }

    private void funcFinger() {
        Intent intent = new Intent(this, FingerListActivity.class);
        intent.putExtra("position",mCurPosition);
        startActivity(intent);
    }

    private void funcBluetooth() {
        Intent intent = new Intent(this, BluetoothListActivity.class);
        intent.putExtra("position",mCurPosition);
        startActivity(intent);
    }

    private void funcCard() {
        Intent intent = new Intent(this, CardListActivity.class);
        intent.putExtra("position",mCurPosition);
        startActivity(intent);
    }

    private void funcPassword() {
        Intent intent = new Intent(this, PasswordListActivity.class);
        intent.putExtra("position",mCurPosition);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Command 45 is sent on every destroy, including when a timeout response finishes the
        // screen.
        sendQuit();
    }

    private void sendQuit() {
        Intent intent = new Intent();
        intent.putExtra("cmd", 45);
        intent.putExtra("position", mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

}
