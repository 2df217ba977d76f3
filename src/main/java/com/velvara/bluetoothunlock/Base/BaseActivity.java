/*
 * Base screen for the app: it lets content draw under a transparent status bar, records non-main
 * activities in ActivityStack, and turns broadcasts into hook methods that subclasses override.
 * onResume registers three receivers and starts the BLE status helper. onPause drops only the
 * user-manager receiver and stops the helper, while the data and respond receivers stay registered
 * until onDestroy. RespondReceiver maps cmd, res and state extras onto onUnbindResult,
 * onRecordsLoaded, onUnbindFailed and onStateChanged. The static BLEExceptionReceiver forwards
 * error broadcasts to the application's current activity.
 */
package com.velvara.bluetoothunlock.Base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Main.Beans.RecordInfo;
import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.AppCode;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Widget.BleStatusHelper;
import com.velvara.bluetoothunlock.activitystack.ActivityStack;
import com.velvara.bluetoothunlock.ble.ConnectionListener;

import java.util.ArrayList;

/**
 * The ConnectionListener hooks are empty, so subclasses override only the callbacks they need, and
 * BLEExceptionReceiver can reach any BaseActivity through that interface.
 */
public class BaseActivity extends AppCompatActivity implements ConnectionListener {
    /**
     * This receiver and respondReceiver are registered on the first onResume and survive pauses;
     * the null checks in onResume prevent a second registration, and onDestroy unregisters and
     * clears both.
     */
    private BleReturnReceiver bleReturnReceiver;
    /**
     * Exists only between onResume and onPause, so user-manager broadcasts reach only the resumed
     * activity.
     */
    private UserManagerReceiver userManagerReceiver;
    private RespondReceiver respondReceiver;
    private BleStatusHelper statusHelper;

    @Override
    public void onStatusChanged(int i) {

    }

    /**
     * Called on the main thread for each action_ble_return_data broadcast while this activity's
     * receiver is registered; empty by default.
     */
    protected void onBleReturnData(Intent intent) {

    }

    public void onRecordsLoaded(int i, ArrayList<RecordInfo> recordInfos) {

    }

    /**
     * Returns to MainActivity only when quit_manager is true and the application's gestureState is
     * 1; a missing extra counts as false. FLAG_ACTIVITY_CLEAR_TOP finishes the activities stacked
     * above an existing MainActivity in the task.
     */
    protected void handleUserManagerIntent(Intent intent) {
        boolean flag = intent.getBooleanExtra("quit_manager", false);
        AppLog.debug("BaseActivity", "userManagerResponse isQuit: " + flag);
        if (flag && Ble4thApplication.gestureState == 1) {
            AppLog.debug("BaseActivity", "quit");
            Intent intent2 = new Intent(this, MainActivity.class);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent2);
        }
    }

    public void onStateChanged(int i) {

    }

    @Override
    public void onIntentReceived(Intent intent) {

    }

    public void onUnbindResult(int i) {

    }

    public void onUnbindFailed(int i) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout-fullscreen plus layout-stable lets the content extend behind the status bar,
        // which is then made transparent; skipped below Lollipop, where setStatusBarColor does not
        // exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        Ble4thApplication.getInstance().getKeyManager();
        statusHelper = new BleStatusHelper(this);
        // The listener callbacks do nothing; the helper is started in onResume and stopped in
        // onPause.
        statusHelper.setListener(new BleStatusHelper.StatusListener() {
            @Override
            public void onEnabled() {

            }

            @Override
            public void onDisabled() {

            }

            @Override
            public void onError() {
            }
        });
        // MainActivity is kept out of ActivityStack, and onDestroy applies the same test, so each
        // push has a matching remove.
        if (!(this instanceof MainActivity)) {
            ActivityStack.getInstance().pushActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!(this instanceof MainActivity)) {
            Log.d("BaseActivity", "pop activity: " + getLocalClassName());
            ActivityStack.getInstance().removeActivity(this);
        }
        if (bleReturnReceiver != null) {
            unregisterReceiver(bleReturnReceiver);
            bleReturnReceiver = null;
        }
        if (respondReceiver != null) {
            unregisterReceiver(respondReceiver);
            respondReceiver = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar home arrow closes the screen, but the item is still passed to super, and
        // super's return value is used.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (userManagerReceiver != null) {
            unregisterReceiver(userManagerReceiver);
            userManagerReceiver = null;
        }
        if (statusHelper != null) {
            statusHelper.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bleReturnReceiver == null) {
            bleReturnReceiver = new BleReturnReceiver();
            IntentFilter filter1 = new IntentFilter("action_ble_return_data");
            registerReceiver(bleReturnReceiver, filter1);
        }
        if (respondReceiver == null) {
            respondReceiver = new RespondReceiver();
            IntentFilter filter2 = new IntentFilter("android.intent.action.respond");
            // From Android 13 the receiver is registered as not exported; on older versions only
            // senders holding AppCode.PERMISSION_OWN_BROADCAST can deliver to it. The other two
            // receivers use neither restriction.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(respondReceiver, filter2, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(respondReceiver, filter2, AppCode.PERMISSION_OWN_BROADCAST, null);
            }
        }
        if (userManagerReceiver == null) {
            userManagerReceiver = new UserManagerReceiver();
            IntentFilter filter3 = new IntentFilter("android.intent.action.user_manager");
            registerReceiver(userManagerReceiver, filter3);
        }
        if (statusHelper != null) {
            statusHelper.start();
        }
    }
    private class RespondReceiver extends BroadcastReceiver {
        private RespondReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.debug("BaseActivity", "RespondReceive action: " + intent.getAction());
            if (intent.getAction().equals("android.intent.action.respond")) {
                Bundle bundle = intent.getExtras();
                int cmd = bundle.getInt("cmd", -1);
                int res = bundle.getInt("res", -1);
                int state = bundle.getInt("state", -1);
                AppLog.debug("BaseActivity", "RespondReceive cmd: " + cmd + " res: " + res + " state: " + state);
                // A missing recordInfos key gives null, which is then passed to onRecordsLoaded.
                ArrayList<RecordInfo> bindInfos = (ArrayList<RecordInfo>) bundle.getSerializable("recordInfos");
                // Missing extras read as -1. cmd is tested before state, so a broadcast with cmd
                // 9, 10 or 8 never reaches the state branches. For example, cmd=10 with res=19
                // calls onRecordsLoaded(202, list), res=18 gives 404, and any other res is
                // ignored.
                if (cmd == 9) {
                    if (res == 17) {
                        onUnbindResult(202);
                    } else {
                        onUnbindResult(404);
                    }
                    return;
                } else if (cmd == 10) {
                    if (res == 19) {
                        onRecordsLoaded(202, bindInfos);
                        return;
                    } else if (res == 18) {
                        onRecordsLoaded(404, bindInfos);
                        return;
                    } else {
                        return;
                    }
                } else if (cmd == 8) {
                    // res 21 passes 202 to onUnbindFailed and is logged as unbind success; any
                    // other res passes 404.
                    if (res == 21) {
                        AppLog.debug("BaseActivity", "BaseActivity unbind success");
                        onUnbindFailed(202);
                        return;
                    }
                    onUnbindFailed(404);
                    return;
                } else if (state == 20) {
                    onStateChanged(2);
                    return;
                } else if (state == 21) {
                    onStateChanged(4);
                    return;
                } else if (cmd == 8) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this)
                            .setTitle(R.string.common_error_msg_title)
                            .setMessage(R.string.unbind_failed)
                            .setCancelable(true).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    builder.show();
                    return;
                } else if (state == 500) {
                    onUnbindFailed(202);
                    if (!(BaseActivity.this instanceof MainActivity)) {
                        Intent intent2 = new Intent(BaseActivity.this, MainActivity.class);
                        BaseActivity.this.startActivity(intent2);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Passes every matching broadcast unchanged to onBleReturnData.
     */
    private class BleReturnReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            onBleReturnData(intent);
        }
    }

    /**
     * Delegates to handleUserManagerIntent so that subclasses can override the reaction.
     */
    private class UserManagerReceiver extends BroadcastReceiver {
        private UserManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.debug("BaseActivity", "UserManagerReceive");
            handleUserManagerIntent(intent);
        }
    }

    /**
     * Static, so it needs no enclosing activity; it looks up the application's current activity
     * when a broadcast arrives instead of holding one.
     */
    public static class BLEExceptionReceiver extends BroadcastReceiver {
        private void dispatchToActivity(Intent intent) {
            // When get() yields null, or the activity does not implement ConnectionListener, the
            // broadcast is dropped.
            Activity activity = Ble4thApplication.getInstance().currentActivity.get();
            if (activity != null && activity instanceof ConnectionListener) {
                ((ConnectionListener) activity).onIntentReceived(intent);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.debug("BaseActivity", intent.getAction());
            String intentAction = intent.getAction();
            // Only the BLEERROR action is forwarded; any other action is logged and ignored.
            switch (intentAction) {
                case "com.velvara.bluetoothunlock.action.BLEERROR":
                    dispatchToActivity(intent);
                    return;
                default:
                    return;
            }
        }
    }
}
