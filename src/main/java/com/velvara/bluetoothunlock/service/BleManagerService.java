/*
 * Runs as an Android service that owns one DeviceManager and relays between it and the app's
 * screens through broadcasts. Screens send android.intent.action.cmd intents carrying a cmd code,
 * a slot position and extras. CommandReceiver handles the bind, open-door, record, unbind,
 * disconnect and connect codes itself and passes the rest to sendCmd. DeviceManager reports back
 * through the DeviceCallBack methods, which turn result codes into package-scoped
 * android.intent.action.respond broadcasts. A 100 ms timer, screen on/off events and Bluetooth
 * adapter and link events drive scanning and disconnection through mHandler messages 101 and 102
 * and shared MyApplication flags.
 */
package com.velvara.bluetoothunlock.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.velvara.bluetoothunlock.MainActivity;
import com.velvara.bluetoothunlock.MyApplication;
import com.velvara.bluetoothunlock.beans.CardNumInfo;
import com.velvara.bluetoothunlock.callback.DeviceCallBack;
import com.velvara.bluetoothunlock.data.ActivitiesManager;
import com.velvara.bluetoothunlock.data.DeviceManager;
import com.velvara.bluetoothunlock.data.RecordInfo;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class BleManagerService extends Service implements DeviceCallBack {
    private static final String TAG = "BleManagerService";
    private BluetoothAdapter mAdapter;
    private CommandReceiver mCmdReceiver;
    private BluetoothReceive mBtReceiver;
    private ScreenReceiver mScreenReceiver;
    private DeviceManager mDeviceManager;
    private Timer timer;
    private TimerTask task;
    /**
     * Written by the timer thread and read by the receivers and handler on the service's main
     * thread, hence volatile. It is true once the app has been seen in the background and false
     * again when it returns, so each transition is acted on only once.
     */
    private volatile boolean isBackground = false;
    /**
     * Cleared on screen off and set on screen on; connect requests (cmd 13) are ignored while it
     * is false.
     */
    private boolean isScreenOn = true;
    /**
     * Slot position from the last command broadcast, or 0 when that extra is absent. It is reused
     * for open-door, record and unbind calls, the ACL-connected broadcast, the MainActivity launch
     * on screen off and quit-login on backgrounding.
     */
    private int mCurPosition = 0;
    /**
     * Lets a client bound in the same process reach this service instance directly; onBind hands
     * out a new binder on each call.
     */
    public class LocalBind extends Binder{
        public BleManagerService getService(){
            return BleManagerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBind();
    }


    /***
     * 获取当前版本
     */
    public String getCurVersion(){
        return mDeviceManager.getCurVersion();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        MyApplication.isStartService = true;
        BluetoothManager mBTManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mAdapter = mBTManager.getAdapter();
        // This service is both the context and the DeviceCallBack, so every result from the device
        // manager comes back through the on...Result methods below.
        mDeviceManager = new DeviceManager(this, this);
        mDeviceManager.setAdapter(mAdapter);
        //按位置记录设备是否使用旧版加密
        oldPreferences = getSharedPreferences("old_version", Context.MODE_PRIVATE);
        // Polls the app's foreground state every 100 ms on the Timer's own thread, acting only on
        // a change. Going to the background sets the stop-scan flag, clears the activity stack and
        // posts 102; coming back clears the flag and posts 101. mHandler is copied to a local
        // before the null check because onDestroy sets it to null from another thread.
        task = new TimerTask() {
            @Override
            public void run() {
                //判断是否在后台
                boolean isRunBackground = MyApplication.isBackground(getApplicationContext());
                if (isRunBackground) {
                    if (!isBackground) {
                        Log.i(TAG, "isRunBackground");
                        isBackground = true;
                        MyApplication.isStopScan = true;
                        ActivitiesManager.getInstance().clearActivities();
                        Handler handler = mHandler;
                        if (handler != null) {
                            Message msg = handler.obtainMessage();
                            msg.what = 102;
                            handler.sendMessage(msg);
                        }
                    }
                } else {
                    if (isBackground) {
                        Log.i(TAG, "prebackground");
                        isBackground = false;
                        MyApplication.isStopScan = false;
                        Handler handler = mHandler;
                        if (handler != null) {
                            Message msg = handler.obtainMessage();
                            msg.what = 101;
                            handler.sendMessage(msg);
                        }
                    }

                }
            }
        };
        timer = new Timer();
        // Delay 0 and period 100 ms: the first check runs at once and repeats until onDestroy
        // cancels the timer.
        timer.schedule(task, 0, 100);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // A start drops any existing link and begins scanning, but only when the adapter exists
        // and is on; otherwise scanning waits for ACTION_STATE_CHANGED in BluetoothReceive.
        if (mAdapter != null && mAdapter.isEnabled()) {
            mDeviceManager.btDisconnect();
            mDeviceManager.scanDevice();
        }
        // Receivers are created and registered on each onStartCommand call; the fields keep only
        // the latest instances, and those are what onDestroy unregisters.
        mCmdReceiver = new CommandReceiver();
        IntentFilter filter = new IntentFilter("android.intent.action.cmd");
        // From Android 13 the receiver is registered as not exported. On older versions the
        // broadcastPermission argument means only senders holding that permission string can
        // deliver command intents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mCmdReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mCmdReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        mBtReceiver = new BluetoothReceive();
        IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // filter3 covers both ACL disconnects and adapter connection-state changes; all three
        // filters feed the same receiver.
        filter3.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(mBtReceiver, filter1);
        registerReceiver(mBtReceiver, filter2);
        registerReceiver(mBtReceiver, filter3);
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        mScreenReceiver = new ScreenReceiver();
        registerReceiver(mScreenReceiver, screenFilter);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "BleManagerService was killed");
        // Pending messages and the unbind timeout are dropped first. mHandler is then set to null,
        // so the timer task, which may still run until the timer is cancelled below, skips
        // posting.
        mHandler.removeCallbacks(r);
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        MyApplication.isStartService = false;
        // Screens are told Bluetooth is unavailable (state 21) because the service that drives it
        // is going away.
        sendRespond(21);//蓝牙未开启
        MyApplication.BleState = 21;
        if (mCmdReceiver != null) unregisterReceiver(mCmdReceiver);
        if (mBtReceiver != null) unregisterReceiver(mBtReceiver);
        if (mScreenReceiver != null) unregisterReceiver(mScreenReceiver);
        // purge only removes cancelled tasks from the queue; cancel stops the timer thread,
        // letting a run already in progress finish.
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
        // The device manager's own timer and scan are stopped before the link is dropped.
        if (mDeviceManager != null) {
            mDeviceManager.cancelTimer();
            mDeviceManager.stopScan();
            mDeviceManager.btDisconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onConnnectResult(int errorCode) {

    }

    @Override
    public void onBindResult(int errorCode, String address) {
        Log.d(TAG, "Open Door onBindResult:" + address + "+errorcode:" + (errorCode == 15));
        // Code 15 is reported as cmd 7, res 202 with the device address, and 14 as cmd 7, res 404.
        // Any other code is not forwarded.
        if (errorCode == 15) {
            sendRespond(7, 202, address);//设备配对成功
        } else if (errorCode == 14) {
            sendRespond(7, 404);//设备配对失败
        }
    }

    @Override
    public void onOpenDoorResult(int errorCode) {

    }

    /**
     * Per-slot flag keyed by the position as a string. A missing key reads as true, which selects
     * openDoor and getRecord over their NewEncrypt versions.
     */
    private SharedPreferences oldPreferences;

    /**
     * Records whether an unbind or disconnect has completed, so the 5 s timeout Runnable r knows
     * whether to report failure.
     */
    private boolean mIsUnbind = false;

    @Override
    public void onGetRecordResult(int errorCode, ArrayList<RecordInfo> recordInfos) {
        // Both 19 and 18 forward the record list as cmd 10, with the code as res. The list's size
        // is read only on 19, so the list must be non-null there.
        if (errorCode == 19) {
            Log.d(TAG, "onGetRecordResult info size: " + recordInfos.size());
            sendRespond(10, 19, recordInfos);
        } else if (errorCode == 18) {
            sendRespond(10, 18, recordInfos);
        }
    }

    /**
     * Handles the command codes that CommandReceiver does not handle itself. Each case reads its
     * own extras, using 0 for a missing position, type or reserve, and is skipped when
     * mDeviceManager is null. Codes with no case, including -1 for a missing cmd, do nothing.
     */
    private void sendCmd(int cmd, Intent intent) {
        int position = intent.getIntExtra("position", 0);
        switch (cmd) {
            case 35://请求验证
                String pwd = intent.getStringExtra("pwd");
                if (mDeviceManager != null) {
                    mDeviceManager.validPassword(pwd, position);
                }
                break;
            case 36://请求用户信息
                int type = intent.getIntExtra("type", 0);
                if (mDeviceManager != null) {
                    mDeviceManager.requestUserInfo(type, position);
                }
                break;
            case 37://添加用户信息
                int pwd_type = intent.getIntExtra("type", 0);
                CardNumInfo cardInfo = new CardNumInfo();
                String data = "";
                // Type 1 carries a parcelable CardNumInfo under the password key, and every other
                // type carries a string there. So only one of cardInfo and data is filled, and the
                // matching addUserInfo overload is called.
                if(pwd_type == 1){
                    cardInfo = intent.getParcelableExtra("password");
                }else{
                    data = intent.getStringExtra("password");
                }
                String user_name = intent.getStringExtra("user");
                if (mDeviceManager != null) {
                    if(pwd_type == 1){
                        mDeviceManager.addUserInfo(pwd_type, user_name, cardInfo, position);
                    }else{
                        mDeviceManager.addUserInfo(pwd_type, user_name, data, position);
                    }
                }
                break;
            case 38://删除用户信息
                int del_type = intent.getIntExtra("type", 0);
                String del_id = intent.getStringExtra("id");

                if (mDeviceManager != null) {
                    mDeviceManager.deleteUserInfo(del_type, del_id, position);
                }
                break;
            case 39://修改用户信息
                int mod_type = intent.getIntExtra("type", 0);
                String mod_id = intent.getStringExtra("id");
                String mod_user_name = intent.getStringExtra("user");

                if (mDeviceManager != null) {
                    mDeviceManager.modifyUserInfo(mod_type, mod_id, mod_user_name, position);
                }
                break;
            case 40://获取密码和用户能力级
                int ablity = intent.getIntExtra("ablity", 0);
                if (mDeviceManager != null) {
                    mDeviceManager.requestAblity(ablity, position);
                }
                break;
            case 41://请求固件信息
                if (mDeviceManager != null) {
                    mDeviceManager.requestBluetoothVersion(position);
                }
                break;
            case 42://添加临时有效卡
                byte cardReserve = intent.getByteExtra("reserve", (byte) 0);
                if (mDeviceManager != null) {
                    mDeviceManager.requestAddCard(cardReserve, position);
                }
                break;
            case 43://请求下一条记录
                if (mDeviceManager != null) {
                    // The presence of the unlocking_record extra, not its value, chooses the
                    // unlock-record list over the general one.
                    if (intent.hasExtra("unlocking_record")) {
                        mDeviceManager.requestNextUnlockRecord(position);
                    } else {
                        mDeviceManager.requestNextRecord(position);
                    }
                }
                break;
            case 44://添加临时指纹
                byte fingerReserve = intent.getByteExtra("reserve", (byte) 0);
                if (mDeviceManager != null) {
                    mDeviceManager.requestAddFinger(fingerReserve, position);
                }
                break;
            case 46://添加临时密码
                byte pwdReserve = intent.getByteExtra("reserve", (byte) 0);
                if (mDeviceManager != null) {
                    mDeviceManager.requestAddPassword(pwdReserve, position);
                }
                break;
            case 45://退出登录
                if (mDeviceManager != null) {
                    mDeviceManager.quitLogin(position);
                }
                break;
        }
    }

    /**
     * Puts the value under the key state rather than cmd/res; it is used for the Bluetooth-off
     * notice (21). Every respond broadcast is limited to this app's package, so only its own
     * receivers get it.
     */
    private void sendRespond(int cmd) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("state", cmd);
        intent.putExtras(bundle);
        intent.setAction("android.intent.action.respond");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Same as sendRespond(int), with the slot added under the position key.
     */
    private void sendRespondByPosition(int cmd, int position) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("state", cmd);
        bundle.putInt("position", position);
        intent.putExtras(bundle);
        intent.setAction("android.intent.action.respond");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Carries a command code and a result code. BluetoothReceive calls this with the current
     * position as the second argument, so on an ACL connection a listener gets cmd 20 with the
     * position under res.
     */
    private void sendRespond(int cmd, int res) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("cmd", cmd);
        bundle.putInt("res", res);
        intent.putExtras(bundle);
        intent.setAction("android.intent.action.respond");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Adds the slot under the position key; the listener result (cmd 11) uses this form.
     */
    private void sendRespond(int cmd, int res, int position) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("cmd", cmd);
        bundle.putInt("res", res);
        bundle.putInt("position", position);
        intent.putExtras(bundle);
        intent.setAction("android.intent.action.respond");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * The string goes under the address key; the bind success report uses this form.
     */
    private void sendRespond(int cmd, int res, String data) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("cmd", cmd);
        bundle.putInt("res", res);
        bundle.putString("address", data);
        intent.putExtras(bundle);
        intent.setAction("android.intent.action.respond");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * The list is put as a Serializable, so building the broadcast relies on RecordInfo being
     * serializable.
     */
    private void sendRespond(int cmd, int res, ArrayList<RecordInfo> info) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("cmd", cmd);
        bundle.putInt("res", res);
        bundle.putSerializable("recordInfos", info);
        intent.putExtras(bundle);
        intent.setAction("android.intent.action.respond");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onUnBindResult(int errorCode) {
        // On code 21, mIsUnbind becomes true, so the pending timeout r sends nothing, and cmd 8,
        // res 21 is broadcast. On code 20, cmd 8, res 20 is broadcast at once.
        if(errorCode == 21){
            Log.i(TAG,"onUnBindResult unbind success");
            Message msg = new Message();
            msg.what = 100;
            mHandler.sendMessage(msg);
            mIsUnbind = true;
            sendRespond(8, 21);
        }else if(errorCode == 20){
            mIsUnbind = false;
            sendRespond(8, 20);
            Log.i(TAG,"open onUnBindResult unbind error");
        }
    }

    @Override
    public void onListenerResult(int errorCode, int position) {
        // Only success (21) is forwarded, as cmd 11 with the slot position; other codes are
        // dropped.
        if(errorCode == 21){
            Log.i(TAG,"open onListenerResult success");
            sendRespond(11, 21, position);
        }
    }

    /**
     * Reacts to the screen turning off or on much as the timer reacts to the app leaving or
     * returning to the foreground.
     */
    private class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                Log.d(TAG, "ScreenReceiver screen off");
                // Screen off is treated like going to the background. Message 102 quits login if
                // needed and then disconnects, and scanning is flagged to stop.
                Message msg = mHandler.obtainMessage();
                msg.what = 102;
                mHandler.sendMessage(msg);
                isScreenOn = false;
                MyApplication.isScreenOn = false;
                MyApplication.isStopScan = true;
                //息屏时回到主界面（记录、关于、帮助页面除外）
                if (!isBackground && !MyApplication.currentActivityName.equals("RecordActivity") && !MyApplication.currentActivityName.equals("RecordDetailActivity") && !MyApplication.currentActivityName.equals("AboutActivity") && !MyApplication.currentActivityName.equals("HelpActivity")) {
                    // Runs only while the app is in the foreground and not on the record, record
                    // detail, about or help screen. MainActivity needs FLAG_ACTIVITY_NEW_TASK
                    // because it is started from a service, and it gets the current slot position.
                    Intent in = new Intent(BleManagerService.this, MainActivity.class);
                    in.putExtra("position", mCurPosition);
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(in);
                }
            }
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                // If the app is already in the background, screen on does not resume scanning; the
                // timer posts 101 once the app returns.
                if (!isBackground) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 101;
                    mHandler.sendMessage(msg);
                    MyApplication.isStopScan = false;
                }
                isScreenOn = true;
                MyApplication.isScreenOn = true;
            }
        }
    }

    private class BluetoothReceive extends BroadcastReceiver {
        private static final String TAG = "BlueToothReceive";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The device is used only in the two ACL branches; adapter state changes carry no
            // device.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.i(TAG, "BluetoothReceive action:" + action);

            // A new link sets state 20, tells the screens and stops scanning, because no further
            // search is needed once connected.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Log.i(TAG, device.getName() + device.getAddress() + " connected cur position:"+mCurPosition);
                MyApplication.BleState = 20;
                sendRespond(20, mCurPosition);
                if(mDeviceManager != null)
                    mDeviceManager.stopScan();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.i(TAG, device.getName() + device.getAddress() + " disconnected");
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                Log.i(TAG, "BluetoothAdapter.ACTION_STATE_CHANGED");
                // Adapter off: state 21 is broadcast and scanning stops. Adapter on: scanning
                // restarts only when the app is in the foreground and MyApplication.isBind is
                // false.
                if (mAdapter != null && !mAdapter.isEnabled()) {
                    Log.i(TAG, "mAdapter != null && !mAdapter.isEnabled() is true");
                    sendRespond(21);
                    MyApplication.BleState = 21;
                    MyApplication.isStopScan = true;
                    if(mDeviceManager != null)
                    mDeviceManager.stopScan();
                } else if (mAdapter != null && mAdapter.isEnabled()) {
                    Log.i(TAG, "mAdapter != null && mAdapter.isEnabled() is true");
                    if(!isBackground && mDeviceManager != null && !MyApplication.isBind){
                        MyApplication.isStopScan = false;
                        mDeviceManager.scanDevice();
                    }
                }
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                Log.i(TAG, "ACTION_CONNECTION_STATE_CHANGED:" + action);
            }
        }
    }

    /**
     * Entry point for commands from the screens. Each command first stores its position in
     * mCurPosition, so later events such as an ACL connection or screen off refer to the slot last
     * commanded. Commands are dropped while mDeviceManager is null.
     */
    private class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.cmd") && (mDeviceManager != null)) {
                int position = intent.getIntExtra("position", 0);
                mCurPosition = position;
                int cmd = intent.getIntExtra("cmd", -1);
                // type defaults to 1 here, unlike sendCmd, where a missing type defaults to 0.
                byte type = intent.getByteExtra("type", (byte) 1);
                if (cmd == 7) {//1.绑定设备
                    mDeviceManager.bind();
                } else if (cmd == 9) {//1.1开门
                	Log.d(TAG, "Open door deivcemanager.opendoor");
                    boolean isOld = oldPreferences.getBoolean(position+"", true);//是否使用旧版加密
                    // For example, slot 2 reads key "2"; a slot never stored uses the old scheme.
                    if(isOld){
                        mDeviceManager.openDoor(mCurPosition);
                    }else{
                        mDeviceManager.openDoorNewEncrypt(mCurPosition);
                    }
                } else if (cmd == 10) {//1.2获取开锁记录
                    // Type 16 does not fetch records; it restarts the device scan instead.
                    if(type == 16) {
                        mDeviceManager.scanDevice();
                    }else {
                        boolean isOld = oldPreferences.getBoolean(position+"", true);//是否使用旧版加密
                        if(isOld){
                            mDeviceManager.getRecord(type, mCurPosition);
                        }else{
                            mDeviceManager.getRecordNewEncrypt(type, mCurPosition);
                        }
                    }
                } else if (cmd == 8) {//1.3解绑设备
                    // Starts the unbind and arms a 5 s timeout. mIsUnbind is reset first, so r
                    // reports failure unless onUnBindResult(21) or a disconnect (cmd 14) sets it
                    // true within that time.
                    mDeviceManager.unBind(mCurPosition);
                    mIsUnbind = false;
                    mHandler.postDelayed(r, 5000);
                } else if (cmd == 14) {//断开连接
                    mDeviceManager.btDisconnect();
                    // Setting mIsUnbind here also stops a pending unbind timeout from reporting
                    // failure.
                    mIsUnbind = true;
                } else if (cmd == 13) {//连接远程设备
                    // Connect requests are honoured only while the screen is on and the app is in
                    // the foreground. A null or empty address is ignored, and getRemoteDevice
                    // throws IllegalArgumentException for a malformed address.
                    if (isScreenOn && !isBackground) {
                        String bluetoothAddr = intent.getStringExtra("address");
                        Log.d(TAG, "Open door ConnectBluetooth and address is " + bluetoothAddr);

                        if (bluetoothAddr != null && !bluetoothAddr.equals("")) {
                            BluetoothDevice btDev = mAdapter.getRemoteDevice(bluetoothAddr);
                            if (btDev != null) {
                                mDeviceManager.connectBluetooth(btDev, mCurPosition);
                            }
                        }
                    }
                }else {
                    sendCmd(cmd, intent);
                }

            }
        }
    }
    /**
     * Created by the no-argument constructor while the service object is built, so it runs on that
     * thread's looper, and the timer thread's 101/102 messages are handled there. 101 allows
     * scanning again; 102 stops scanning, clears MyApplication.isStart and starts the disconnect
     * sequence. It is volatile because onDestroy nulls it while the timer may still read it.
     */
    private volatile Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 101:
                    Log.d(TAG, "Open door BleManagerService change to prebackground");
                    MyApplication.isStopScan = false;
                    break;
                case 102:
                    Log.d(TAG, "Open door BleManagerService change to background");
                    MyApplication.isStopScan = true;
                    MyApplication.isStart = false;
                    if(mDeviceManager!= null) {
                        // Quit-login is sent only while a user-management screen is open.
                        if(MyApplication.isInUserManager) {
                            Log.d(TAG, "is in user manager and send quit login");
                            mDeviceManager.quitLogin(mCurPosition);
                        }

                        //切到后台先退出登录，再延时断开连接
                         mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceManager.btDisconnect();
                            }
                        }, 500);
                    }
                    break;
            }
        }
    };


    /**
     * Unbind timeout, posted 5 s after cmd 8. If mIsUnbind is still false, it broadcasts cmd 8,
     * res 20; removeCallbacks then clears any other queued copies of r, since each cmd 8 posts
     * another.
     */
    Runnable r = new Runnable() {
        @Override
        public void run() {
            if(!mIsUnbind){
                Log.d(TAG, "runnable unbind failed");
                sendRespond(8, 20);//解绑失败
                mHandler.removeCallbacks(r);
            }
        }
    };
}
