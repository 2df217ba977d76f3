/*
 * Base screen that every activity here can extend: it asks the user to turn on Bluetooth, records
 * which item the screen was opened for, and turns response broadcasts into overridable callbacks.
 * onCreate reads the item position from the launch intent and registers most screens with the
 * shared ActivitiesManager stack. onResume registers two receivers, and the lifecycle methods
 * unregister them. RespondReceive reads cmd, res and state from each response and calls the
 * matching hook, so subclasses only override the hooks they need.
 */
package com.velvara.bluetoothunlock;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.velvara.bluetoothunlock.data.ActivitiesManager;
import com.velvara.bluetoothunlock.data.RecordInfo;
import com.velvara.bluetoothunlock.widget.MyProgressDialog;

import java.util.ArrayList;

public class BaseActivity extends FragmentActivity {
    protected MyProgressDialog mLoadingDialog;
    /**
     * Item position from the launching intent's "position" extra, default 0; it goes out with each
     * command broadcast and with each intent back to MainActivity.
     */
    protected int mCurPosition;

    /**
     * Registered in onResume and released only in onDestroy, so responses still reach this screen
     * while it is paused.
     */
    private RespondReceive mRespondReceive;
    /**
     * Registered in onResume and released in onPause, so quit requests reach only the screen in
     * the foreground.
     */
    private UserManagerReceive mUserManagerReceive;

    private static final String TAG = BaseActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BluetoothAdapter mAdapter;
        BluetoothManager mBTManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = mBTManager.getAdapter();
        // getAdapter returns null on a device without Bluetooth, so the prompt is skipped there;
        // otherwise a disabled adapter shows a non-cancelable dialog that can open the system
        // Bluetooth settings.
        if(mAdapter != null) {
            if (!mAdapter.isEnabled()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.common_msg_title)
                        .setMessage(R.string.common_msg_not_open_bt)
                        .setCancelable(false)
                        .setPositiveButton(R.string.common_confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,  int id) {
                                        dialog.cancel();
                                        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                                    }
                                })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        }

        Intent intent = getIntent();
        mCurPosition = intent.getIntExtra("position", 0);

        // Built here so subclasses can show it; setCancelable(false) stops the back key from
        // dismissing it.
        mLoadingDialog = new MyProgressDialog(this);
        mLoadingDialog.dismissMessage();
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setCanceledOnTouchOutside(false);

        // MainActivity, RecordActivity, RecordDetailActivity and AboutActivity are never pushed,
        // while onDestroy pops every class except MainActivity.
        if(!(this instanceof MainActivity) && !(this instanceof RecordActivity) && !(this instanceof RecordDetailActivity)
                && !(this instanceof AboutActivity)){
            ActivitiesManager.getInstance().pushActivity( this );
        }
    }

    /**
     * Empty hooks that subclasses override; RespondReceive calls the two-argument form with 2 when
     * state is 20 and 4 when state is 21.
     */
    public void onChangeBtState(int state){

    }

    public void onChangeBtState(int state,int  position){

    }

    /**
     * Broadcasts the command code and mCurPosition under the "android.intent.action.cmd" action.
     */
    private void sendCmd(int cmd ){
        Intent intent = new Intent();
        intent.putExtra("cmd",cmd);
        intent.putExtra("position", mCurPosition);
        intent.setAction("android.intent.action.cmd");
        sendBroadcast(intent);
    }

    /**
     * Result hooks called by RespondReceive with 202 or 404, mapped from the res extra of each
     * response.
     */
    public void  getUnbindResult(int result){

    }

    public void getListenerResult(int result,int position ){

    }

    public void getOpenDoorResult(int result) {

    }

    public void  getRecordResult(int result,ArrayList<RecordInfo> recordInfos){

    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG,"onresume");

        // The null checks keep repeated onResume calls from registering a receiver twice;
        // mRespondReceive stays non-null through pauses, so it is registered once per instance.
        if (mRespondReceive == null ){
            mRespondReceive = new RespondReceive();
            IntentFilter reFilter = new IntentFilter("android.intent.action.respond");
            // From Android 13 the receiver is flagged RECEIVER_NOT_EXPORTED; older versions
            // instead require senders to hold a permission named after this package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver( mRespondReceive, reFilter, Context.RECEIVER_NOT_EXPORTED );
            } else {
                registerReceiver( mRespondReceive, reFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null );
            }
        }

        if (mUserManagerReceive == null) {
            mUserManagerReceive = new UserManagerReceive();
            IntentFilter userFilter = new IntentFilter("android.intent.action.user_manager");
            registerReceiver(mUserManagerReceive, userFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Nulling the field lets the next onResume register a new receiver.
        if (mUserManagerReceive != null) {
            unregisterReceiver(mUserManagerReceive);
            mUserManagerReceive = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!(this instanceof MainActivity)) {
            Log.d(TAG, "pop activity: " + getLocalClassName());
            ActivitiesManager.getInstance().popActivity(this);
        }

        if(mRespondReceive!=null){
            unregisterReceiver( mRespondReceive );
            mRespondReceive = null;
        }

    }

    /**
     * Only a true "quit_manager" extra acts; FLAG_ACTIVITY_CLEAR_TOP brings an existing
     * MainActivity to the top and finishes the screens above it.
     */
    protected void userManagerResponse(Intent intent) {
        boolean isQuit = intent.getBooleanExtra("quit_manager", false);
        Log.d(TAG, "userManagerResponse isQuit: " + isQuit);
        if (isQuit) {
            Log.d(TAG, "quit");
            Intent intent1 = new Intent(this, MainActivity.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent1.putExtra("position", mCurPosition);
            startActivity(intent1);
        }
    }

    private class UserManagerReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "UserManagerReceive");
            userManagerResponse(intent);
        }
    }

       private class RespondReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "RespondReceive action: " + intent.getAction());
            // Bundle.getInt returns the given default when a key is absent, so a missing cmd, res
            // or state reads as -1 and skips those branches.
            if (intent.getAction().equals("android.intent.action.respond")) {
                Bundle bundle = intent.getExtras();
                int cmd = bundle.getInt("cmd", -1);
                int res = bundle.getInt("res", -1);
                int state = bundle.getInt("state", -1);
                Log.d(TAG, "RespondReceive cmd: " + cmd + " res: " + res + " state: " + state);
                // getSerializable returns null when "recordInfos" is absent, so getRecordResult
                // can receive null.
                ArrayList<RecordInfo> recordInfos = (ArrayList<RecordInfo>) bundle.getSerializable("recordInfos");

                // Branches are checked in order, so cmd 9, 10 and 8 win over the state checks. For
                // example, cmd 11 with state 20 reaches onChangeBtState, not getListenerResult.
                if(cmd == 9) {
                    if (res == 17) {
                        getOpenDoorResult(202);
                    } else {
                        getOpenDoorResult(404);
                    }
                } else if (cmd == 10) {
                    // A res other than 19 or 18 makes no call to getRecordResult.
                    if(res == 19) {
                        getRecordResult(202,recordInfos);
                    }else if(res == 18){
                        getRecordResult(404,recordInfos);
                    }
                }  else if (cmd == 8){
                    if (res == 21){
                        Log.d("BaseActivity","BaseActivity unbind success");
                        getUnbindResult(202);
                    }else{
                        getUnbindResult(404);
                    }
                } else if(state == 20) {
                    // This getInt has no default, so a missing position reads as 0, while the
                    // state 21 branch below reads it as -1.
                    int position = bundle.getInt("position");
                    Log.d(TAG, "STATE_CONNECTED position: " + position);
                    onChangeBtState(2, position);

                }  else if (state == 21){
                    int position = bundle.getInt("position", -1);
                    onChangeBtState(4, position);
                } else if(cmd == 11) {
                    int position = bundle.getInt("position");
                    if (res == 21) {
                        Log.d("BaseActivity", "Open BaseActivity listener success");
                        getListenerResult(202, position);
                    } else {
                        getListenerResult(404, position);
                    }
                } else if(cmd == 8){
                    new AlertDialog.Builder(BaseActivity.this)
                            .setTitle(R.string.common_error_msg_title)
                            .setMessage(R.string.bind_fail)
                            .setCancelable(true)
                            .setPositiveButton(R.string.common_confirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }

                                    }).show();
                } else if(state == 500) {
                    /**
                     * 删除数据 回到首页
                     */
                    getUnbindResult(202);
                    // MainActivity itself only gets getUnbindResult; every other screen also
                    // starts MainActivity with its own position.
                    if (!(BaseActivity.this instanceof MainActivity)) {
                        Intent intent1 = new Intent(BaseActivity.this, MainActivity.class);
                        intent1.putExtra("position", mCurPosition);
                        startActivity(intent1);
                    }
                }

            }
        }

    }

}
