/*
 * Walks the user through binding a new Bluetooth lock key on three screens: a Bluetooth check, a
 * location permission and GPS check, and a progress screen while BleManagerService searches. The
 * step buttons call goFirstStep, goSecondStep and goThirdStep, which swap view visibility, and
 * permission and settings results feed back into those same methods. The third step starts a
 * progress-animation thread and a 30-second timeout. The outcome arrives as
 * "android.intent.action.respond" broadcasts handled by RespondReceive. On success the key's
 * address and a default name go into a compacted slot list in the "key" preferences before
 * MainActivity opens, while mIsToMain, mIsMaxTime, mIsStop and static MyApplication flags
 * coordinate the timeout, the receiver and teardown of the service and thread.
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.service.BleManagerService;
import com.velvara.bluetoothunlock.widget.CircleProgressBar;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class BindActivity extends FragmentActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback{
    private static final String FRAGMENT_DIALOG = "dialog";
    private static final String TAG = "BindActivity";

    /**
     * Set when leaving for MainActivity, or through back after an earlier bind, so onDestroy
     * leaves the BLE service running instead of stopping it.
     */
    private boolean mIsToMain = false;
    /**
     * Set by the timeout so a bind result that arrives after the 30-second limit is ignored, and
     * cleared each time a new search starts.
     */
    private boolean mIsMaxTime = false;
    /**
     * Loop flag for proRunnable; once true, the progress thread ends at its next check, at most
     * about 100 ms later.
     */
    private boolean mIsStop = false;
    /**
     * Thread running proRunnable during the third step; null before the first search and after the
     * timeout or onDestroy drops it.
     */
    private Thread mProThread = null;

    private CircleProgressBar mProgressTips;
    private RelativeLayout mProgressLayout;
    private RelativeLayout mBtnLayout;
    private Button mBindBtn;
    private FrameLayout mUnlockLayout;
    private ImageView mImageView;
    private TextView mTips;
    private Button mNextBindBtn;
    private AnimationDrawable mAnimation;
    private ImageView mBindBack;
    /**
     * "settings" preferences, whose "FirstBind" flag stays true until the first successful bind
     * and hides the back control while true.
     */
    private SharedPreferences settings;

    // Receives the responses broadcast by the BLE service
    private RespondReceive mRespondReceive;

    /**
     * Main-thread handler, used here only to post and cancel mTimeoutRunnable.
     */
    private Handler mHandler = new Handler();

    private LocationManager manager;
    /**
     * True while the search screen is shown, and in that state the hardware back key is swallowed.
     */
    private boolean isThirdStep = false;
    private boolean isGpsEnable = false;
    private boolean isBindProgress = false;

    /**
     * Null when the device has no Bluetooth adapter, in which case the first-step button skips the
     * enabled check.
     */
    private BluetoothAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_layout);
        // Used by initGps and onActivityResult to check whether the GPS provider is on.
        manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        initView();
    }

    private void initView(){
        mUnlockLayout = (FrameLayout)findViewById(R.id.unlock);
        mProgressLayout = (RelativeLayout)findViewById(R.id.rl_progress_image);
        mBtnLayout = (RelativeLayout)findViewById(R.id.rl_btn);
        mImageView = (ImageView)findViewById(R.id.unlock_image);
        mTips = (TextView)findViewById(R.id.content_text);
        mProgressTips = (CircleProgressBar)findViewById(R.id.progress_image);
        mBindBtn = (Button)findViewById(R.id.bind_first_step);
        mNextBindBtn = (Button)findViewById(R.id.bind_second_step);
        mBindBack = (ImageView)findViewById(R.id.back);

        // Mode 0 is Context.MODE_PRIVATE.
        settings = getSharedPreferences("settings", 0);
        // A missing flag counts as a first bind, so a fresh install starts without the back
        // control.
        if(settings.getBoolean("FirstBind", true)){
            mBindBack.setVisibility(View.GONE);
        }

        mBindBtn.setOnClickListener(this);
        mNextBindBtn.setOnClickListener(this);
        mBindBack.setOnClickListener(this);
        goFirstStep();

        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        final BluetoothManager mBTManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = mBTManager.getAdapter();
        // Without BLE support a non-cancelable dialog is the only way out, and confirming it
        // closes the activity.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.common_msg_title)
                    .setMessage(R.string.common_msg_no_bt)
                    .setCancelable(false)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            // Back control: clearing the bind flag and marking mIsToMain lets onDestroy leave the
            // service running.
            case R.id.back:
                MyApplication.isBind = false;
                mIsToMain = true;
                finish();
                break;
            case R.id.bind_first_step:
                // With Bluetooth off, the user is offered the Bluetooth settings and stays on step
                // one because the break skips goSecondStep. A null adapter goes straight on.
                if(mAdapter != null) {
                    if (!mAdapter.isEnabled()){
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.common_msg_title)
                                .setMessage(R.string.common_msg_not_open_bt)
                                .setCancelable(false)
                                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
                                    }
                                })
                                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                        break;
                    }
                }
                goSecondStep();
                break;
            case R.id.bind_second_step:
                // Clear any earlier timeout mark so this search's result is honoured.
                mIsMaxTime = false;
                // MyApplication.isBind is raised before every startService call. With no service
                // started, a new intent is created and stored. With one started, the stored intent
                // is stopped and started again, or a new one is created if none was stored.
                if(!MyApplication.isStartService){
                    MyApplication.isBind = true;
                    Intent serviceIntent = new Intent(this, BleManagerService.class);
                    startService(serviceIntent);
                    MyApplication.mServiceIntent = serviceIntent;
                }else{
                    if(MyApplication.mServiceIntent != null){
                        stopService(MyApplication.mServiceIntent);
                        MyApplication.isBind = true;
                        startService(MyApplication.mServiceIntent);
                    }else{
                        MyApplication.isBind = true;
                        Intent serviceIntent = new Intent(this, BleManagerService.class);
                        startService(serviceIntent);
                        MyApplication.mServiceIntent = serviceIntent;
                    }
                }
                // The search's outcome arrives later through RespondReceive or mTimeoutRunnable.
                goThirdStep();
                break;
        }
    }

    private void goFirstStep(){
        mUnlockLayout.setVisibility(View.VISIBLE);
        mProgressTips.setVisibility(View.GONE);
        mProgressLayout.setVisibility(View.GONE);
        mBindBtn.setVisibility(View.VISIBLE);
        mNextBindBtn.setVisibility(View.GONE);
        mBtnLayout.setVisibility(View.VISIBLE);

        mTips.setText(R.string.bind_content_first);
        // The typeface is loaded from assets on every call, including each return to step one.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/qinshu.ttf");
        mTips.setTypeface(face);
        mTips.getPaint().setFakeBoldText(true);
        mImageView.setImageResource(R.drawable.common_body_lock_binding_n);
    }

    /**
     * On API 23 and above it either sends the permission request, shows a rationale first, or runs
     * initGps when permission is already held. The step-two layout below is applied at once in
     * every case, and a denial or cancel later drops back through goFirstStep. Older releases get
     * no permission or GPS check.
     */
    private void goSecondStep(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android M Permission check
            if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED){
                // When no rationale is needed, as on the first ask or after "don't ask again", the
                // request goes straight out, and otherwise a dialog explains first.
                if(!ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.ACCESS_FINE_LOCATION)){
                    // Request code 100 is matched in onRequestPermissionsResult, which needs both
                    // permissions granted.
                    ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION},100);
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.common_msg_title);
                    builder.setMessage(R.string.request_permission);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(BindActivity.this,new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION},100);
                        }
                    });
                    builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            goFirstStep();
                        }
                    });
                    builder.create().show();
                }

            }else{
                initGps();
            }
        }

        // goSecondStep is also the retry target after a timeout or failed bind, so it cancels the
        // pending timeout and signals any progress thread to stop.
        isThirdStep = false;
        if(mAnimation != null) {
            mAnimation.stop();
        }
        mHandler.removeCallbacks(mTimeoutRunnable);
        if(mProThread != null){
            // mProThread itself is left set, and goThirdStep replaces it with a new thread.
            mIsStop = true;
        }
        mUnlockLayout.setVisibility(View.VISIBLE);
        mProgressTips.setVisibility(View.GONE);
        mProgressLayout.setVisibility(View.GONE);
        mBindBtn.setVisibility(View.GONE);
        mNextBindBtn.setVisibility(View.VISIBLE);
        mBtnLayout.setVisibility(View.VISIBLE);
        mTips.setText(R.string.bind_content_second);
        mImageView.setImageResource(R.drawable.common_body_lock_set_n);
        // The back control appears only once an earlier bind has succeeded.
        if(settings.getBoolean("FirstBind", true)) {
            mBindBack.setVisibility(View.GONE);
        }else{
            mBindBack.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The length check comes first, so an empty result from a cancelled request never reaches
        // the grantResults indexing. Any outcome other than both granted shows a toast and returns
        // to step one.
        if (requestCode == 100 && permissions.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            initGps();
        } else {
            Toast.makeText(this, R.string.request_permission, Toast.LENGTH_SHORT).show();
            goFirstStep();
        }
    }

    /**
     * Acts only when GPS is off, by opening the location settings for result code 200, which
     * onActivityResult handles. With GPS already on nothing happens and the step-two layout stays.
     */
    private void initGps(){
        if (!manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.common_msg_title);
            builder.setMessage(R.string.request_gps_info);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 200);
                }
            });
            builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    goFirstStep();
                }
            });
            builder.create().show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // GPS on after the settings screen re-runs goSecondStep, which checks the permission
        // again, while GPS still off goes back to step one.
        if(requestCode == 200){
            if (manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                isGpsEnable = true;
                goSecondStep();
            }else {
                isGpsEnable = false;
                goFirstStep();
            }
        }
    }

    private void goThirdStep(){
        isThirdStep = true;
        mBindBack.setVisibility(View.GONE);
        // Must be cleared before the new thread starts, or its loop would exit at once.
        mIsStop = false;
        mUnlockLayout.setVisibility(View.GONE);
        mProgressTips.setVisibility(View.VISIBLE);
        mProgressLayout.setVisibility(View.VISIBLE);
        mBindBtn.setVisibility(View.GONE);
        mNextBindBtn.setVisibility(View.GONE);
        mBtnLayout.setVisibility(View.GONE);
        mProThread = new Thread(proRunnable);
        mProThread.start();
        // 30 * 1000 = 30000 ms, after which mTimeoutRunnable treats the search as failed if the
        // progress bar is still visible.
        mHandler.postDelayed(mTimeoutRunnable, 30 * 1000);
    }

    /**
     * position is the slot chosen by addNewKey, from 0 to 5, where 5 means all slots were full and
     * nothing was stored. mIsToMain keeps onDestroy from stopping the service.
     */
    private void goMain(int position){
        Log.d(TAG, "Open go main position:"+position);
        mIsToMain = true;
        MyApplication.isBind = false;
        MyApplication.isStopScan = false;
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.putExtra("position", position);
        startActivity(intent);
        finish();
    }

    /**
     * Advances the bar by 2 every 100 ms, and at 100 it wraps so the next value is 2, making one
     * sweep 50 steps or about 5 s. An interrupt only prints the stack trace, and the loop ends
     * through mIsStop.
     */
    Runnable proRunnable = new Runnable() {

        @Override
        public void run() {
            int progress = 0;
            while(!mIsStop) {
                if (progress >= 100) {
                    progress = 0;
                }
                progress += 2;
                mProgressTips.setProgress(progress);

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Acts only while the progress bar is visible, and a 404 result hides it, so a timeout after
     * that does nothing. Otherwise it marks mIsMaxTime, stops the thread and the service, then
     * offers a retry through goSecondStep.
     */
    Runnable mTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if(mProgressTips.getVisibility() == View.VISIBLE) {
                Log.d(TAG, "bind failed");
                mIsMaxTime = true;
                mIsStop = true;
                if(mProThread != null && !mProThread.isInterrupted())
                {
                    mProThread.interrupt();
                    mProThread = null;
                }
                // isStartService is cleared so the next search button press takes the branch that
                // starts a new service.
                if(MyApplication.isStartService) {
                    if(MyApplication.mServiceIntent != null) {
                        stopService(MyApplication.mServiceIntent);
                    }
                    MyApplication.isStartService = false;
                }
                new AlertDialog.Builder(BindActivity.this)
                        .setTitle(R.string.common_msg_title)
                        .setMessage(R.string.no_found)
                        .setCancelable(false)
                        .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                goSecondStep();

                            }
                        })
                        .show();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered once, on the first onResume, and kept through pauses until onDestroy
        // unregisters it.
        if(mRespondReceive == null){
            mRespondReceive = new RespondReceive();
            IntentFilter reFilter = new IntentFilter("android.intent.action.respond");
            // On API 33 and above it is registered as not exported, so only this app's broadcasts
            // reach it. Below that, delivery is limited to senders holding the permission named
            // after the package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mRespondReceive, reFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mRespondReceive, reFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "bindActivity destroy");
        // The timeout is cancelled first so it cannot post a dialog after the activity is gone.
        mHandler.removeCallbacks(mTimeoutRunnable);
        if(mRespondReceive != null) {
            unregisterReceiver(mRespondReceive);
            mRespondReceive = null;
        }
        // The service is stopped only when leaving without going to MainActivity while one is
        // running.
        if(!mIsToMain && MyApplication.mServiceIntent != null && MyApplication.isStartService) {
            stopService(MyApplication.mServiceIntent);
            MyApplication.mServiceIntent = null;
            MyApplication.isStartService = false;
        }

        mIsStop = true;
        if(mProThread != null && !mProThread.isInterrupted())
        {
            mProThread.interrupt();
            mProThread = null;
        }
        super.onDestroy();
    }

    /**
     * Compacts the key slots by walking entries in sorted key order and copying every value other
     * than "-1" into slots "0", "1", and so on, then padding with "-1" up to slot 4. For example
     * {"0":"A","1":"-1","2":"B"} becomes A, B, -1, -1, -1 and returns 2.
     */
    private int getKeyIndex(SharedPreferences preference){
        HashMap<String, String> map = (HashMap<String, String>)preference.getAll();
        TreeMap<String, String> treeMap = new TreeMap<String, String>();
        treeMap.putAll(map);
        Iterator<String> iterator = (Iterator<String>) treeMap.keySet().iterator();

        String key;
        int i = 0;
        SharedPreferences.Editor editor = preference.edit();
        while (iterator.hasNext()) {
            key = iterator.next();
            Log.d(TAG, "Open door "+TAG+":" + key);
            String value = map.get(key);
            // "-1" marks an empty slot.
            if(!value.equals("-1")){
                editor.putString(""+i, value);
                i++;
            }
        }
        for(int index = i; index < 5; index++){
            editor.putString(""+index, "-1");
        }
        editor.apply();
        // The count of filled slots is also the index of the first free one, and 5 means none is
        // free.
        return i;
    }

    /**
     * Returns the first default name, numbered 1 to 5, that no stored key uses, and falls back to
     * name 1 when all five are taken.
     */
    private String getKeyName(SharedPreferences preference){
        int[] elements = new int[]{0, 0, 0, 0, 0};

        HashMap<String, String> map = (HashMap<String, String>)preference.getAll();

        TreeMap<String, String> treeMap = new TreeMap<String, String>();
        treeMap.putAll(map);
        Iterator<String> iterator = (Iterator<String>) treeMap.keySet().iterator();

        String key;
        while (iterator.hasNext()) {
            key = iterator.next();
            Log.d(TAG, "Open door "+TAG+":" + key);
            String value = map.get(key);
            if(!value.equals("-1")){
                // Stored values have the form address,name, so val[1] is the name.
                String[] val = value.split(",");
                if(val[1].equals(getString(R.string.default_key_name, 1))){
                    elements[0] = 1;
                }
                if(val[1].equals(getString(R.string.default_key_name, 2))){
                    elements[1] = 1;
                }
                if(val[1].equals(getString(R.string.default_key_name, 3))){
                    elements[2] = 1;
                }
                if(val[1].equals(getString(R.string.default_key_name, 4))){
                    elements[3] = 1;
                }
                if(val[1].equals(getString(R.string.default_key_name, 5))){
                    elements[4] = 1;
                }
            }
        }
        String resultName = null;
        // Example: names 1 and 3 used gives elements {1,0,1,0,0}, so the loop returns default name
        // 2.
        for(int i = 0; i < 5; i++){
            if(elements[i] == 0){
                resultName = getString(R.string.default_key_name, i+1);
                return resultName;
            }
        }
        return getString(R.string.default_key_name, 1);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // During the search, back is consumed and nothing happens. Otherwise the activity
                // closes, and with the back control visible it also keeps the service for the main
                // screen.
                if(!isThirdStep) {
                    if(mBindBack.getVisibility() == View.VISIBLE){
                        MyApplication.isBind = false;
                        mIsToMain = true;
                    }
                    finish();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class RespondReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.respond")) {
                Bundle bundle = intent.getExtras();
                int cmd = bundle.getInt("cmd", -1);
                int res = bundle.getInt("res", -1);
                // Results for cmd 7 are honoured only before the timeout has fired.
                if(cmd == 7){
                    if(!mIsMaxTime) {
                        // res 202 clears FirstBind with a synchronous commit, stores the key and
                        // opens the main screen at its slot.
                        if (res == 202) {
                            Log.d(TAG, "Open go main");
                            Log.d(TAG, "bind succ");

                            SharedPreferences settings = getSharedPreferences("settings", 0);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("FirstBind", false);
                            editor.commit();

                            Log.d(TAG, "Open door: "+bundle.getString("address"));
                            int position = addNewKey(bundle);
                            goMain(position);
                        }else if(res == 404){
                            Log.d(TAG, "bind failed");
                            // Hiding the bar turns a pending timeout into a no-op, and the retry
                            // in goSecondStep then cancels it.
                            mProgressTips.setVisibility(View.INVISIBLE);
                            new AlertDialog.Builder(BindActivity.this)
                                    .setTitle(R.string.common_msg_title)
                                    .setMessage(R.string.bind_error)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            goSecondStep();
                                        }
                                    })
                                    .show();
                        }
                    }
                }else if(cmd == 8){
                    Log.i(TAG, "onUnBindResult unbind error");
                    new AlertDialog.Builder(BindActivity.this)
                            .setTitle(R.string.common_error_msg_title)
                            .setMessage(R.string.bind_fail)
                            .setCancelable(true)
                            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
                else {
                    // For any other cmd, only the "key.exist.key" extra is acted on, returning to
                    // step two.
                    if(bundle.containsKey("key.exist.key")){
                        new AlertDialog.Builder(BindActivity.this)
                                .setTitle(R.string.common_error_msg_title)
                                .setMessage(R.string.ble_exist_key)
                                .setCancelable(true)
                                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        goSecondStep();
                                    }
                                })
                                .show();
                    }
                }
            }
        }

        /**
         * getKeyIndex applies its compaction first, and apply updates the in-memory preferences at
         * once, so getKeyName reads the compacted slots. When all five slots are full nothing new
         * is written, yet 5 is still returned.
         */
        private int addNewKey(Bundle bundle){
            SharedPreferences mKeyPreference = getSharedPreferences("key", Context.MODE_PRIVATE);
            SharedPreferences.Editor edKey = mKeyPreference.edit();
            int position = getKeyIndex(mKeyPreference);
            if(position != 5) {
                Log.d(TAG, "Open door "+TAG+" :" + bundle.getString("address") + "," + getString(R.string.default_key_name, position));
                edKey.putString("" + position, bundle.getString("address") + "," + getKeyName(mKeyPreference));
            }
            edKey.apply();
            return position;
        }
    }
}
