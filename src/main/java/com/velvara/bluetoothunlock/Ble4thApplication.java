/*
 * Application singleton that starts the lock app, watches process state, the screen and Bluetooth,
 * and reports changes to the most recently resumed activity. onCreate initialises the native SDK,
 * the crypto helper, the lock manager and the database. It then registers receivers and starts two
 * 500 ms timers, moves keys kept in SharedPreferences into the device database, and connects to
 * the first stored device. One timer posts enter and return notices with runOnUiThread; the other
 * sends message 123 or 1234 to the main-thread handler, which uses the static gestureState and
 * gestureEnabled flags. Activities hear of events through ConnectionListener.onStatusChanged codes
 * 4 to 9 and ResultCallback.onResult.
 */
package com.velvara.bluetoothunlock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.company.NetSDK.INetSDK;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Main.command.EncryptedCommand;
import com.velvara.bluetoothunlock.Main.command.IdleCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.Setting.Security.Gesture.AddGestureLockActivity;
import com.velvara.bluetoothunlock.Setting.Security.Gesture.GestureManageActivity;
import com.velvara.bluetoothunlock.Setting.Security.Gesture.VerifyGestureActivity;
import com.velvara.bluetoothunlock.Utils.Aes256Utiles;
import com.velvara.bluetoothunlock.Utils.AppCode;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.PreferenceUtils;
import com.velvara.bluetoothunlock.Utils.ResultCallback;
import com.velvara.bluetoothunlock.Widget.BaseDialog;
import com.velvara.bluetoothunlock.Widget.BluetoothDialog;
import com.velvara.bluetoothunlock.Widget.GestureDialog;
import com.velvara.bluetoothunlock.Widget.WaitDialog;
import com.velvara.bluetoothunlock.activitystack.ActivityStack;
import com.velvara.bluetoothunlock.ble.CommandFrame;
import com.velvara.bluetoothunlock.ble.ConnectionListener;
import com.velvara.bluetoothunlock.ble.DeviceConnection;
import com.velvara.bluetoothunlock.base.BluetoothLockManager;
import com.velvara.bluetoothunlock.base.LockBleManager;
import com.velvara.bluetoothunlock.base.OldDeviceManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Ble4thApplication extends Application {
    /**
     * Set in onCreate only after the SDK, crypto, lock manager and database are initialised, so
     * getInstance() returns null before then, including inside those init calls.
     */
    private static Ble4thApplication instance;
    /**
     * Reset to 1 each time the app returns to the foreground; while it is 0, message 1234 still
     * updates its flags but stops before scanning or finishing activities.
     */
    public static int gestureEnabled = 1;
    /**
     * Replaced on every resume and never cleared on pause or destroy, so it can point at an
     * activity that is no longer on screen, and it is null before the first resume; get() returns
     * null once the activity is collected.
     */
    public WeakReference<Activity> currentActivity;

    /**
     * Runs before onCreate. The handler uses the no-argument constructor, so it is bound to the
     * looper of the thread that constructs the Application. deviceBeans starts empty until
     * migrateOldKeys replaces it.
     */
    public Ble4thApplication() {
        Handler handler = new Handler(Looper.getMainLooper());
        this.deviceBeans = new ArrayList<>();
        // 123: app process is foreground/visible, 1234: app process is in the background
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Each message repeats every 500 ms for as long as the process stays in that
                // state. gestureState makes case 123 act only on the first foreground tick after a
                // background tick, whereas case 1234 runs on every background tick.
                switch (msg.what) {
                    case 123:
                        // Example: a background tick sets gestureState to 1; the next foreground
                        // tick enters here, resets it to 0 and sets gestureEnabled to 1, and later
                        // foreground ticks skip this block.
                        if (Ble4thApplication.gestureState == 1) {
                            Ble4thApplication.gestureState = 0;
                            Ble4thApplication.gestureEnabled = 1;
                            if (!isGestureActive) {
                                Activity activity = getInstance().currentActivity.get();
                                // Gesture screens and the splash screen are left alone. Any other
                                // ResultCallback activity receives the lock manager's device
                                // address, but only when the manager and its device are both
                                // non-null.
                                if (activity != null && (activity instanceof VerifyGestureActivity
                                        || activity instanceof AddGestureLockActivity
                                        || activity instanceof GestureManageActivity)) {

                                } else if (activity instanceof SplashActivity) {

                                } else if (activity != null && activity instanceof ResultCallback
                                        && getInstance().getKeyManager() != null
                                        && getInstance().getKeyManager().getDevice() != null) {
                                    ((ResultCallback) activity).onResult(getInstance().getKeyManager().getDevice().getAddress());
                                }
                            }
                        }
                        break;
                    case 1234:
                        // These flags are written on every background tick, before the early
                        // returns below, so they change even while gestures are active or
                        // disabled.
                        gestureState = 1;
                        isPaused = false;
                        isLocked = false;
                        if (isGestureActive || gestureEnabled == 0) {
                            return;
                        }
                        if (getInstance().currentActivity == null) {
                            return;
                        }
                        Activity activity = getInstance().currentActivity.get();
                        // On a gesture screen scanning restarts. On a ResultCallback screen
                        // ActivityStack.finishAll() is called, but only if a device is connected.
                        // On any other screen scanning also restarts. Each branch needs a non-null
                        // lock manager.
                        if (activity != null && (activity instanceof VerifyGestureActivity ||
                                activity instanceof AddGestureLockActivity ||
                                activity instanceof GestureManageActivity)) {
                            if (getInstance().getKeyManager() != null) {
                                getInstance().getKeyManager().startScan();
                            }
                        } else if (activity != null && activity instanceof ResultCallback) {
                            if (getInstance().getKeyManager() != null && getInstance().getKeyManager().getDevice() != null) {
                                ActivityStack.getInstance().finishAll();
                            }
                        } else if (getInstance().getKeyManager() != null) {
                            getInstance().getKeyManager().startScan();
                        }
                        break;
                }
            }
        };
    }

    public static boolean isStarted = false;

    /**
     * Set to 1 by message 1234 and back to 0 by the first message 123 that follows; it is the only
     * state linking the two cases.
     */
    public static int gestureState = 0;

    public static boolean isScanning = false;

    public static boolean isConnected = false;

    /**
     * Cleared on every background tick; nothing in this class sets it to true.
     */
    public static boolean isLocked = false;

    /** Log switches of AppLog and LogUtil. */
    public static boolean isAppVisible = false;

    public static boolean DEBUG = false;

    /**
     * Mind the argument order: the third parameter is the key and the second is the stored string.
     * commit() writes synchronously on the calling thread.
     */
    private void saveString(SharedPreferences sharedPreferences, String message, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(value, message);
        editor.commit();
    }

    public static Ble4thApplication getInstance() {
        return instance;
    }

    /**
     * Reads a JSON list of strings from the "privatekey" file under the position as a decimal key;
     * for example, position 3 reads key "3". A missing entry gives "", which Gson turns into null,
     * so the result may be null.
     */
    private ArrayList<String> loadKeyList(int position) {
        SharedPreferences sharedPreferences = getSharedPreferences("privatekey", Context.MODE_PRIVATE);
        String keyListString = sharedPreferences.getString(position + "", "");
        Gson gson = new Gson();
        ArrayList<String> lockKeyList = gson.fromJson(keyListString, new TypeToken<ArrayList<String>>() {
        }.getType());
        return lockKeyList;
    }

    /**
     * Returns true only when this app's process is listed with an importance other than
     * FOREGROUND, so a process that is merely VISIBLE counts as background here, unlike in
     * foregroundTimer. A null process list or no matching process gives false.
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        if (procInfos != null) {
            for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                if (processInfo.processName.equals(context.getApplicationContext().getPackageName())
                        && processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reports status 9 to a ConnectionListener activity only while the process is in the
     * foreground; in the background the event is dropped.
     */
    private void onBluetoothOff() {
        if (isAppInBackground(getInstance())) {
        } else {
            Activity activity = getInstance().currentActivity.get();
            if (activity != null && activity instanceof ConnectionListener) {
                ((ConnectionListener) activity).onStatusChanged(9);
            }
        }
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        //如果为true，则表示屏幕“亮”了，否则屏幕“暗”了。
        boolean isScreenOn = pm.isScreenOn();
        return isScreenOn;
    }

    /**
     * The dialog is dismissed in both branches, but status 8 reaches a ConnectionListener activity
     * only in the foreground.
     */
    private void dismissBluetoothDialog() {
        if (isAppInBackground(getInstance())) {
            if (bluetoothDialog != null) {
                bluetoothDialog.dismiss();
            }
        } else {
            if (bluetoothDialog != null) {
                bluetoothDialog.dismiss();
            }
            Activity activity = getInstance().currentActivity.get();
            if (activity != null && activity instanceof ConnectionListener) {
                ((ConnectionListener) activity).onStatusChanged(8);
            }
        }
    }

    /**
     * Edge flag for the first timer in onCreate. It flips once per transition, so the enter and
     * return notices each fire once per change rather than every 500 ms.
     */
    private boolean isBackgroundNotified = false;

    /**
     * Called on a Timer thread, so status 6 is delivered to the activity through runOnUiThread.
     */
    private void notifyEnterBackground() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.removeCallbacksAndMessages(null);

        if (getInstance().currentActivity != null) {
            Activity activity = getInstance().currentActivity.get();
            if (activity != null && activity instanceof ConnectionListener) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ConnectionListener) activity).onStatusChanged(6);
                    }
                });
            }
        }
    }

    /**
     * Posts status 7 on the UI thread because the caller is a Timer thread. When a gesture is
     * active it returns without posting, and since isBackgroundNotified is already cleared by
     * then, the skipped notice is not retried.
     */
    private void notifyReturnForeground() {
        if (isGestureActive) {
            return;
        }
        if (getInstance().currentActivity != null) {
            Activity activity = getInstance().currentActivity.get();
            if (activity != null && activity instanceof ConnectionListener) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ConnectionListener) activity).onStatusChanged(7);
                    }
                });
            }
        }
    }

    /**
     * Screen-off is reported as status 4, and only while the process is in the foreground.
     */
    private void onScreenOff() {
        if (isAppInBackground(getInstance())) {
        } else {
            Activity activity = getInstance().currentActivity.get();
            if (activity != null && activity instanceof ConnectionListener) {
                ((ConnectionListener) activity).onStatusChanged(4);
            }
        }
    }

    /**
     * Screen-on is reported as status 5, and only while the process is in the foreground.
     */
    private void onScreenOn() {
        if (isAppInBackground(getInstance())) {
        } else {
            Activity activity = getInstance().currentActivity.get();
            if (activity != null && activity instanceof ConnectionListener) {
                ((ConnectionListener) activity).onStatusChanged(5);
            }
        }
    }

    /**
     * Moves locks from the "key" preferences file into the device database. Each key there is a
     * decimal position and each value is "mac,name", or "-1" once migrated. Example: key "2" with
     * value "X,Door" gives macAddress X, lockName Door and keySort 2. A value without a comma
     * throws at strings[1], and a non-numeric key throws in parseInt.
     */
    private void migrateOldKeys() {
        SharedPreferences oldVersion = getSharedPreferences("old_version", Context.MODE_PRIVATE);
        SharedPreferences sharedPreferences = getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences versionCodeSharedPreferences = getSharedPreferences("version", Context.MODE_PRIVATE);
        deviceBeans = new ArrayList<DeviceBean>();
        // The cast assumes every entry in the "key" file is a String.
        HashMap<String, String> hashMap = (HashMap<String, String>) sharedPreferences.getAll();
        if (hashMap.size() > 0) {
            for (String position : hashMap.keySet()) {
                String value = hashMap.get(position);
                if (!value.equals("-1")) {
                    AppLog.debug(Ble4thApplication.class.getSimpleName(), "Open door value:" + value + " position:" + position);
                    String[] strings = value.split(",");
                    int pos = Integer.parseInt(position);
                    DeviceBean deviceBean = new DeviceBean();

                    deviceBean.setLockName(strings[1]);

                    // A missing old_version flag defaults to true, which makes the lock type 1 and
                    // unencrypted; false makes it type 2 and encrypted. getManager maps both types
                    // to OldDeviceManager.
                    boolean oldLockKey = oldVersion.getBoolean(pos + "", true);
                    deviceBean.setDeviceType(oldLockKey ? 1 : 2);
                    deviceBean.setKeyList(loadKeyList(pos));
                    deviceBean.setMacAddress(strings[0]);
                    deviceBean.setEncrypted(!oldLockKey);
                    deviceBean.setKeySort(pos);
                    deviceBean.setShakeToOpen(true);
                    // Copies the version string stored under the position key to a key named by
                    // the MAC address, for example from "2" to "X".
                    saveString(versionCodeSharedPreferences, versionCodeSharedPreferences.getString(position, ""), strings[0]);
                    deviceBeans.add(deviceBean);
                }
            }
        }
        DeviceDbHelper.getInstance().sortByKeySort(deviceBeans);
        // The inserts run on a separate thread, so onCreate goes on without waiting for them. The
        // thread reads the deviceBeans field, not a local copy.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < deviceBeans.size(); i++) {
                    DeviceBean deviceBean = deviceBeans.get(i);
                    // Old entries are marked only after a successful insert: the "key" value
                    // becomes "-1" so later launches skip it, and the version entry for that
                    // position is emptied. A failed insert leaves both in place, so it is retried
                    // on the next launch.
                    if (DeviceDbHelper.getInstance().addDevice(deviceBean, true)) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(deviceBean.getKeySort() + "", "-1");
                        editor.commit();
                        editor = versionCodeSharedPreferences.edit();
                        editor.putString(deviceBean.getKeySort() + "", "");
                        editor.commit();
                    }
                }
            }
        }).start();
    }

    /**
     * Re-encrypts each stored device's origin key, taking it from LockBleManager.defaultKey to a
     * key built from Aes256Utiles.getShortId. The value moves from the file "<mac>origin_key" to
     * "<mac>origin_key_new" under the same "origin_key" name. Devices with no old key are skipped.
     */
    private void migrateOriginKeys() {
        List<DeviceBean> deviceBeans = DeviceDbHelper.getInstance().getAllDevices();
        if (deviceBeans == null) {
            return;
        }

        for (DeviceBean deviceBean : deviceBeans) {
            if (deviceBean == null) continue;

            SharedPreferences originKeyPreferences = getSharedPreferences(deviceBean.getMacAddress() + "origin_key", MODE_PRIVATE);
            SharedPreferences originKeyPreferencesNew = getSharedPreferences(deviceBean.getMacAddress() + "origin_key_new", MODE_PRIVATE);
            if (originKeyPreferences == null) {
                continue;
            }


            String key = originKeyPreferences.getString("origin_key", null);
            if(key == null) {
                continue;
            }


            // The stored string is Base64. arraycopy needs at least 16 decoded bytes, and only
            // those 16 are copied into a 17-byte buffer whose last byte stays 0.
            byte[] bytes = key.getBytes();
            bytes = android.util.Base64.decode(bytes, android.util.Base64.DEFAULT);
            byte[] data = new byte[17];
            System.arraycopy(bytes, 0, data, 0, 16);

            // A failure in decryption or encryption is caught and printed. The old file is cleared
            // only after the new value has been committed, so a failure leaves it in place.
            try {
                byte[] decryptedKey = BleUtils.aesDecryptNoPadding(data, LockBleManager.defaultKey);
                byte[] test = BleUtils.aesEncrypt(decryptedKey, Aes256Utiles.getShortId(this).getBytes());
                originKeyPreferencesNew.edit().putString("origin_key", new String(android.util.Base64.encode(test, android.util.Base64.DEFAULT))).commit();

                // 删除老的
                PreferenceUtils.clearPreferences(this, deviceBean.getMacAddress() + "origin_key");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private ScreenStateReceiver screenReceiver;
    private BluetoothStateReceiver bluetoothReceiver;
    /**
     * Filled by migrateOldKeys, which replaces the list and then reads it again from its insert
     * thread.
     */
    private ArrayList<DeviceBean> deviceBeans;

    private BluetoothDialog bluetoothDialog;
    private GestureDialog gestureDialog;
    private WaitDialog waitDialog;
    /**
     * Drives the 500 ms check that feeds handler. It is kept in a field, while the first timer in
     * onCreate is only a local.
     */
    private Timer foregroundTimer;
    /**
     * Created on each Bluetooth-dialog confirm to open system settings one second later.
     */
    private Timer bluetoothSettingsTimer;

    /**
     * Registered in onCreate for screen on and off only; any other action matches no case.
     */
    private class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON:  // 开屏
                    onScreenOn();
                    break;
                case Intent.ACTION_SCREEN_OFF:  // 锁屏
                    onScreenOff();
                    break;
            }
        }
    }

    /**
     * While true, notifyReturnForeground and both handler cases skip their activity work. Nothing
     * in this class sets it.
     */
    public boolean isGestureActive = false;
    public boolean isPaused = false;

    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing EXTRA_STATE reads as 0, which matches neither STATE_OFF nor
                    // STATE_ON, so nothing happens.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            onBluetoothOff();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            dismissBluetoothDialog();
                            break;
                        default:
                            break;
                    }
                // ACTION_ACL_CONNECTED is registered in onCreate but only reaches this case, so it
                // has no effect.
                default:
                    break;
            }
        }
    }

    /**
     * Command 45 comes from the admin screens as they close: the lock in use leaves its admin
     * session with the same frame that KeyManageActivity queues when it closes.
     */
    private class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The device is read before the command check. Without a cmd extra the value is -1 and
            // the broadcast is ignored, as it is when no lock is connected.
            BluetoothDevice device = getKeyManager().getDevice();
            if (intent.getIntExtra("cmd", -1) != 45 || device == null) {
                return;
            }
            // Only when the database marks this lock as encrypted is the frame set ready with type
            // 14 and subtype 76; otherwise those fields keep what the constructor set. In both
            // cases the disconnect payload is attached before the frame is queued on the lock
            // manager.
            CommandFrame command = new EncryptedCommand(context, 76, device.getAddress());
            DeviceBean lock = DeviceDbHelper.getInstance().findByMacAddress(device.getAddress());
            if (lock != null && lock.getEncrypted()) {
                command.setReady(true);
                command.setType((byte) 14);
                command.setSubType((byte) 76);
            }
            command.setAddress(device.getAddress());
            command.setData(CommandBuilder.buildDisconnect());
            getKeyManager().enqueue(command);
        }
    }

    /**
     * Every caller shares the BluetoothLockManager singleton, seen through the DeviceConnection
     * type.
     */
    public DeviceConnection getKeyManager() {
        return BluetoothLockManager.getInstance();
    }

    /**
     * Types 1 and 2, the values migrateOldKeys assigns, map to OldDeviceManager, and 3 maps to
     * LockBleManager. Any other type gives null, so callers must check and cast the result.
     */
    public Object getManager(int deviceType) {
        switch (deviceType) {
            case 1:
            case 2:
                return OldDeviceManager.getInstance(this);

            case 3:
                return LockBleManager.getInstance(this);
        }
        return null;
    }

    /**
     * Each call builds a new dialog and overwrites gestureDialog. The listener reads that field
     * when tapped, so it dismisses whichever dialog the field holds at that moment. Confirm opens
     * GestureManageActivity for a result with request code 12; cancel shows the wait dialog before
     * dismissing.
     */
    public void showGestureDialog(Activity activity) {
        gestureDialog = new GestureDialog(activity, new BaseDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                gestureDialog.dismiss();
                Intent intent = new Intent(activity, GestureManageActivity.class);
                activity.startActivityForResult(intent, 12);
            }

            @Override
            public void onCancel() {
                showWaitDialog(activity);
                gestureDialog.dismiss();
            }
        });
        gestureDialog.show();
    }

    /**
     * Sets the dialog to 7/8 of the screen width using integer math, so 1080 px gives 1080 * 7 / 8
     * = 945; the height is not touched.
     */
    public void setDialogWidth(AlertDialog alertDialog) {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams dialogParam = alertDialog.getWindow().getAttributes();
        dialogParam.width = dm.widthPixels * 7 / 8;
        alertDialog.getWindow().setAttributes(dialogParam);
    }

    /**
     * Returns early while a dialog is already showing, so repeated calls do not stack dialogs.
     * Confirm waits one second on a Timer thread and then opens system Bluetooth settings;
     * FLAG_ACTIVITY_NEW_TASK is required because startActivity is called on the Application
     * context. The dialog is not cancelable, so only its buttons close it.
     */
    public void showBluetoothDialog(Context context) {
        if (bluetoothDialog != null && bluetoothDialog.isShowing()) {
            return;
        }

        bluetoothDialog = new BluetoothDialog(context, new BaseDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (bluetoothDialog != null) {
                    bluetoothDialog.dismiss();
                }
                bluetoothSettingsTimer = new Timer();
                bluetoothSettingsTimer.schedule(new TimerTask()  {
                    public void run() {
                        Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }, 1000);
            }

            @Override
            public void onCancel() {
                bluetoothDialog.dismiss();
            }
        });
        bluetoothDialog.setCancelable(false);
        bluetoothDialog.show();
    }

    /**
     * Overwrites waitDialog on every call; an earlier wait dialog is not dismissed here.
     */
    public void showWaitDialog(Activity activity) {
        waitDialog = new WaitDialog(activity);
        waitDialog.show();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        INetSDK.LoadLibrarys();
        INetSDK.Init(null);
        Aes256Utiles.getInstance().init(this);
        BluetoothLockManager.getInstance();
        BluetoothLockManager.init(this);
        // The context must be set before the first getInstance(), which the migrations and the
        // first-device lookup below rely on.
        DeviceDbHelper.setAppContext(this);
        DeviceDbHelper.getInstance();

        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                AppLog.debug("application", "onActivityResumed");
                currentActivity = new WeakReference<Activity>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
        // Screen on and off broadcasts reach only receivers registered at runtime, so they are
        // registered here.
        screenReceiver = new ScreenStateReceiver();
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, screenStateFilter);

        bluetoothReceiver = new BluetoothStateReceiver();
        IntentFilter bluetoothStateFilter = new IntentFilter();
        bluetoothStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothStateFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(bluetoothReceiver, bluetoothStateFilter);
        // From Android 13 the command receiver is not exported, so broadcasts from other apps are
        // not delivered. Earlier versions instead require the sender to hold
        // AppCode.PERMISSION_OWN_BROADCAST. The receiver is never stored in a field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(new CommandReceiver(), new IntentFilter(AppCode.ACTION_CMD), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(new CommandReceiver(), new IntentFilter(AppCode.ACTION_CMD), AppCode.PERMISSION_OWN_BROADCAST, null);
        }

        // First timer: it starts after 1 s and runs every 500 ms, fires the enter or return notice
        // once per change, and uses isAppInBackground, where VISIBLE counts as background.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isAppInBackground(getInstance())) {
                    if (!isBackgroundNotified) {
                        isBackgroundNotified = true;
                        notifyEnterBackground();
                    }
                } else {
                    if (isBackgroundNotified) {
                        isBackgroundNotified = false;
                        notifyReturnForeground();
                    }
                }
            }
        }, 1000, 500);

        // Second timer: it has the same period but treats VISIBLE as foreground, so the two timers
        // can disagree. For example, with importance VISIBLE the first timer sends status 6 while
        // this one keeps sending 123. Messages go through handler so that its cases run on that
        // handler's looper thread.
        foregroundTimer = new Timer();
        foregroundTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = am.getRunningAppProcesses();
                if (appProcessInfoList != null && appProcessInfoList.size() > 0) {
                    for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfoList) {
                        String packageName = getPackageName();
                        if (appProcessInfo.processName.equals(packageName)) {
                            int importance = appProcessInfo.importance;
                            if (importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                    && importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                                handler.sendEmptyMessage(1234);
                            } else {
                                handler.sendEmptyMessage(123);
                            }
                        }
                    }
                }
            }
        }, 1000, 500);

        // The database inserts of migrateOldKeys finish on their own thread, so migrateOriginKeys
        // and getFirstDevice see only the devices already in the database at that point.
        migrateOldKeys();
        migrateOriginKeys();

        // Connects to the first stored device at startup with an idle frame built with 2 and its
        // MAC address; with no stored device, no connection is attempted.
        DeviceBean firstDevice = DeviceDbHelper.getInstance().getFirstDevice();
        if (firstDevice != null) {
            CommandFrame commandFrame = new IdleCommand(this, 2, firstDevice.getMacAddress());
            commandFrame.setAddress(firstDevice.getMacAddress());
            BluetoothLockManager.getInstance().connect(commandFrame);
        }
    }

    /**
     * Assigned in the constructor; the annotation silences the lint warning about a non-static
     * inner Handler that holds a reference to the Application.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler;
}
