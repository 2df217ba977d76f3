/*
 * Runs the main lock screen: each stored key is one page of a ViewPager, and a trailing "add lock"
 * page appears while fewer than five keys exist. onResume starts the background service once and
 * reloads keys from the "key" preferences. Each page selection broadcasts a command carrying that
 * lock's address. Connection, bind, unbind, open and battery callbacks inherited from BaseActivity
 * update three five-slot flag arrays and each bean's status code, and the status helpers keep the
 * two in step. Result callbacks pass a Message to mHandler, which shows toasts and redraws the
 * state. Unbinding removes the current slot from several per-slot preference files and renumbers
 * the remaining slots from 0.
 */
package com.velvara.bluetoothunlock;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.UserManager.UserLoginActivity;
import com.velvara.bluetoothunlock.adapters.KeySwitchAdapter;
import com.velvara.bluetoothunlock.beans.KeyBean;
import com.velvara.bluetoothunlock.data.Utils;
import com.velvara.bluetoothunlock.service.BleManagerService;
import com.velvara.bluetoothunlock.widget.MyDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Each KeyBean.status is set to 2 by canClickState, 1 by disClickState and 3 by openedState. The
 * adapter draws the key from that value, so every status change is followed by
 * adapter.refreshData.
 */
@SuppressLint({"HandlerLeak","NewApi","ResourceAsColor"})
public class MainActivity extends BaseActivity implements View.OnClickListener,SensorEventListener {

    private static final double MIN_BATTERY = 0.7384615384615384;
    // Together with MAX_BATTERY this scales a raw battery reading into volts in
    // userManagerResponse, for example 2048 * 6.5 / 4096 = 3.25.
    private static final double MAX_BATTERY_V = 6.5; //voltage
    private static final int MAX_BATTERY = 4096;
    private static final String TAG = "MainActivity";

    // Rows of the top-right popup menu, looked up in initMenuWindow. onClick dispatches on their
    // view ids.
    private TextView mContent, mShareKey, mRecordList, mUnbind, mForceUnbind,
            mModifyName, mDefaultKey, mUserManager, mAbout;
    private ImageView mUnbindImage, mRecordListImage, mDefaultKeyImage,mUserManagerImage;

    // Share codes for the current key, parsed from the JSON list stored under the key's slot in
    // the "privatekey" preferences. shareKey sends the first entry, and onActivityResult removes
    // it once the chooser returns.
    private ArrayList<String> mStrList;

    private PopupWindow mPopupWindow;
    // settings holds the app-wide flags (shake, openshake, defaultIndex, APPVersion, FirstBind,
    // macKey). oldVersionPreferences maps a slot string to a boolean, and an absent entry counts
    // as true, which hides the user manager row.
    private SharedPreferences settings,oldVersionPreferences;
    // Maps slot strings "0" to "4" to "address,name", or to "-1" for an empty slot. Assigned in
    // initKey and read again by refreshBeans and the rename dialog.
    private SharedPreferences mKeys;
    private RelativeLayout mRlTitle, mUserManagerLayout;

    private ImageButton mMenu;
    private ImageView mOpenShakeImage, mShakeImage;

    private KeySwitchAdapter adapter;
    private ViewPager mKeySwitch;
    private LinearLayout mKeyLayout;
    private MyDialog mDialog;
    private Toast mLowBattery;


    private SensorManager mSensorManager;
    private Vibrator mVibrator;

    // Stored keys sorted by slot. A bean's index in this list is its ViewPager page, and its
    // position field is the preference slot it came from.
    private ArrayList<KeyBean> beans = new ArrayList<KeyBean>();
    private ListAdapter mPopAdapter;

    // mIsConnected is recomputed from the slot flags whenever the menu or its list rows are drawn.
    // mIsOpen marks the current page as showing the opened state.
    private boolean mIsCanClick = false, mIsConnected = false, mIsUnbind = false,mIsOpen=false;
    private boolean canOpen = false;
    private AlertDialog ad = null;
    // Index into beans of the key whose address equals settings "defaultIndex". It starts at 0 and
    // keeps its old value when no address matches.
    private int mDefaultPosition = 0;
    private boolean isStart = false;
    // canOpens, canIsCanClick and mIsOpens are parallel arrays indexed by page position. Any
    // position written to them must be 0 to 4, since five is the key limit.
    private boolean[] canOpens = new boolean[5];
    private boolean[] canIsCanClick = new boolean[5];
    private boolean[] mIsOpens = new boolean[5];

    // With no position given, state 2 marks the link as up and makes the current page clickable,
    // and state 4 marks it down and greys the page. Any other value is ignored.
    @Override
    public void onChangeBtState(int stateType) {
        super.onChangeBtState(stateType);

        switch (stateType) {
            case 2:
                Log.i(TAG, "Open Door connected");
                mIsConnected = true;

                // 连接时可开锁状态
                Log.d(TAG, "Open --------->open test BT_STATE_CONNECTED can click state");
                canClickState();
                break;

            case 4:
                Log.i(TAG, "Open Door disconnected");
                mIsConnected = false;

                // 断开连接不可开锁
                disClickState();
                break;

            default:
                break;
        }
    }

    // Applies a per-slot state change. The status helpers only act on mCurPosition, so another
    // slot is handled by writing its flags directly.
    @Override
    public void onChangeBtState(int stateType, int position) {
        super.onChangeBtState(stateType, position);

        switch (stateType) {
            case 2:
                Log.i(TAG, "Open Door connected : " + position);
                mIsConnected = true;

                // 连接时可开锁状态
                Log.d(TAG, "Open --------->open test BT_STATE_CONNECTED can click state position:"+ position + " and current position: " + mCurPosition);
                // When the current page is in its opened display, a connect event does not switch
                // it back to clickable; a timer or a page change restores it instead.
                if (position == mCurPosition && !mIsOpen) {
                    canClickState();
                }
                break;

            case 4:
                Log.i(TAG, "Open Door disConnect position: " + position);
                if (position == mCurPosition) {
                    mIsConnected = false;
                    disClickState();
                } else {
                    // Clearing the background slot's flags means that when the user pages to it,
                    // onPageSelected finds it neither openable nor open and greys it.
                    canOpens[position] = false;
                    canIsCanClick[position] = false;
                    mIsOpens[position] = false;
                }
                break;

            default:
                break;
        }
    }

    // Main-thread receiver for result codes: 101 unbind success, 100 unbind failure, 102 open
    // failure, 107 bind success on the current page. Other codes posted to it (103, 106, 108)
    // reach the default branch and change nothing. It also runs the delayed connect and restore
    // runnables, which onStop clears in one call.
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 101:
                    Log.d(TAG, "mHandler unbind success");

                    mIsUnbind = true;
                    Toast.makeText(MainActivity.this, R.string.unbind_succcess,
                            Toast.LENGTH_SHORT).show();
                    break;

                case 100:
                    Toast.makeText(MainActivity.this, getString(R.string.unbind_error), Toast.LENGTH_SHORT).show();
                    break;

                case 102:
                    Toast.makeText(MainActivity.this, getString(R.string.open_door_error), Toast.LENGTH_SHORT).show();
                    break;

                case 107:
                    //bind success callback on main thread
                    Log.d(TAG, "Open --------->WHAT_LISTENER_SUCCESS can click state");
                    mIsConnected = true;

                    canClickState();
                    break;

                default:
                    break;
            }

        }
    };

    // Returns the current page to clickable. It reads mCurPosition at the moment it runs, so it
    // acts on whichever page is showing then.
    Runnable r = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "after 5 seconds to restore key status");

            canClickState();

            mIsOpen = false;
            mIsOpens[mCurPosition] = false;

            mHandler.removeCallbacks(this);
        }
    };

    // Every page change rebuilds the whole screen for the new page: text and menu visibility, the
    // default-lock menu row, key status from the slot flags, a delayed connect broadcast and the
    // row of page dots.
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(final int position) {

            // Leaving a page drops the opened display. The new page's open state comes only from
            // mIsOpens.
            mIsOpen = false;

            // A position equal to beans.size() is the trailing add page, which has no bean, no
            // menu and no shake toggle.
            if (position >= beans.size()) {
                mCurPosition = position;

                mContent.setText(R.string.add_lock);
                mMenu.setVisibility(View.INVISIBLE);
                mShakeImage.setVisibility(View.INVISIBLE);

                canOpen = false;
            } else {
                canOpen = true;
                mCurPosition = position;

                mContent.setText(R.string.touch_to_unlock);
                mMenu.setVisibility(View.VISIBLE);
                mShakeImage.setVisibility(View.VISIBLE);
            }

            if (position == mDefaultPosition) {
                mDefaultKey.setText(getString(R.string.default_lock_text));
                mDefaultKeyImage
                        .setImageResource(R.drawable.common_body_drop_down_default_n);

            } else {
                mDefaultKey.setText(getString(R.string.set_default_lock_text));
                mDefaultKeyImage
                        .setImageResource(R.drawable.common_body_drop_down_set_n);
            }

            Log.d(TAG, "Open Door Position:" + position);

            //连接时可开锁状态
            if (canOpens[position]) {
                canClickState();
            } else {
                if (mIsOpens[position]) {
                    openedState();
                } else {
                    disClickState();
                }
            }


            if (position < beans.size()) {
                // MyApplication.isStart is true only on the first selection after onResume has
                // started the service. If that selection is not page 0, the connect broadcast
                // waits 1000 ms; on page 0 nothing is sent and the flag is simply cleared.
                if (MyApplication.isStart) {
                    MyApplication.isStart = false;
                    if (mCurPosition != 0) {

                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                //发开锁及添加锁的广播
                                final String address = beans.get(position).key;
                                Log.d(TAG, "Open Door delay PageSelected and address is  " + address + "and position is " + position);
                                sendCmd(13, address);
                            }
                        }, 1000);
                    }
                } else {
                    //发开锁及添加锁的广播
                    final String address = beans.get(position).key;
                    Log.d(TAG, "Open Door PageSelected and address is " + address
                            + "and position is " + position + " isStopScan: " + MyApplication.isStopScan);

                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Log.d(TAG, "delay 100 to connect");
                            sendCmd(13, address);
                        }
                    }, 100);

                }
            }
            // One dot per key plus one for the add page, which disappears at five keys. Three keys
            // give four dots and five keys give five.
            final int count = beans.size() == 5 ? beans.size() : beans
                    .size() + 1;
            mKeyLayout.removeAllViews();
            for (int i = 0; i < count; i++) {
                ImageView image = new ImageView(MainActivity.this);
                image.setPadding(5, 5, 5, 5);
                if (i == mCurPosition) {
                    image.setImageResource(R.drawable.common_body_slider_bg_h);
                } else {
                    image.setImageResource(R.drawable.common_body_slider_bg_n);
                }
                mKeyLayout.addView(image, i);
            }

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    // Result 202 marks the slot ready to open. Only the current page needs a redraw through code
    // 107; other pages just keep their flags until selected. Any other result clears the slot and
    // posts 106.
    @Override
    public void getListenerResult(int result, int position) {
        super.getListenerResult(result, position);
        // A fresh Message is built per call because a Message that has been sent belongs to the
        // queue until it is handled.
        Message msg = new Message();
        if (result == 202) {
            //bind success callback on main thread
            canIsCanClick[position] = true;
            canOpens[position] = true;

            mIsOpens[position] = false;

            if (position == mCurPosition) {
                msg.what = 107;
            } else {
                msg.what = 108;
            }
        } else {
            canIsCanClick[position] = false;
            canOpens[position] = false;

            mIsOpens[position] = false;

            msg.what = 106;
        }
        mHandler.sendMessage(msg);
    }

    /**
     * 利用app启动的Main_Activity来获取设备的状态，并做简单的设置
     */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        if (getIntent() != null) {
            // Position 6 is outside the five key slots and acts as "not given". initKey replaces
            // it with the default key's index.
            mCurPosition = getIntent().getIntExtra("position", 6);
        }
        Intent action = new Intent(Intent.ACTION_SEND);
        action.setType("text/plain");

        // settings must be loaded before the menu and view listeners run, since those read it on
        // every click.
        settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        initMenuWindow();
        initView();

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // BleState 20 is treated as connected. beans is still empty here because initKey runs in
        // onResume, so the state helper calls only change mIsConnected.
        if (MyApplication.BleState == 20) {
            mIsConnected = true;
            Log.d(TAG, "Open --------->OnCreate can click state");
            canClickState();
        } else {

            mIsConnected = false;
            disClickState();
        }
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Starts every slot closed and not clickable. The flags are then set only by connection
        // callbacks, resets and onNewIntent.
        for (int i = 0; i < 5; i++) {
            canOpens[i] = false;
            canIsCanClick[i] = false;
            mIsOpens[i] = false;
        }
        oldVersionPreferences = getSharedPreferences("old_version", Context.MODE_PRIVATE);
    }

    // Returns slot position to clickable unless its bean is currently greyed (status 1). This
    // keeps a disconnected key from being shown as ready.
    public void resetState(int position) {
        Log.d(TAG, "Open --------->runnable can click state resetState position: " + position);

        if (beans.get(position).status != 1) {
            canClickState(position);
            mIsOpen = false;
            mIsOpens[position] = false;

            canOpens[position] = true;
            canIsCanClick[position] = true;
        }
    }

    // position indexes the five-slot array and must be 0 to 4.
    public boolean isOpen(int position) {
        return mIsOpens[position];
    }

    public boolean isCanOpen(int position) {
        return canOpens[position];
    }

    private void initView() {

        mContent = (TextView) findViewById(R.id.content_tips);
        mMenu = (ImageButton) findViewById(R.id.menu);

        mRlTitle = (RelativeLayout) findViewById(R.id.rl_title);

        mOpenShakeImage = (ImageView) findViewById(R.id.first_shake);
        mShakeImage = (ImageView) findViewById(R.id.open_shake);
        mKeyLayout = (LinearLayout) findViewById(R.id.keys);
        // Dismissing the first-time hint swaps it for the real shake toggle and stores "shake"
        // false, so onResume stops showing the hint. commit writes synchronously.
        mOpenShakeImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                mShakeImage.setVisibility(View.VISIBLE);
                SharedPreferences.Editor it = settings.edit();
                it.putBoolean("shake", false);
                it.commit();
            }
        });
        mShakeImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Flips "openshake" and mirrors the new value in the view's activated state.
                // onSensorChanged reads the same key on every event, so the change takes effect at
                // once.
                boolean isOpen = settings.getBoolean("openshake", false);

                SharedPreferences.Editor it = settings.edit();
                it.putBoolean("openshake", !isOpen);
                it.apply();

                v.setActivated(!isOpen);

                if (!isOpen) {
                    Toast.makeText(MainActivity.this, R.string.open_shake_lock,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, R.string.close_shake_lock,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        Typeface mt = Typeface.createFromAsset(getAssets(), "fonts/qinshu.ttf");

        mContent.setTypeface(mt);
        mContent.getPaint().setFakeBoldText(true);
        mKeySwitch = (ViewPager) findViewById(R.id.key_switch);

        mKeySwitch.addOnPageChangeListener(pageChangeListener);

        // Before the popup is shown, the three rows that need a live lock (records, unbind, user
        // manager) are darkened or greyed according to the current slot's flags.
        mMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Slots without an entry count as old locks, and the user manager row stays hidden
                // for them.
                boolean isOld = oldVersionPreferences.getBoolean(mCurPosition + "", true);
                if (isOld) {
                    mUserManagerLayout.setVisibility(View.GONE);
                } else {
                    mUserManagerLayout.setVisibility(View.VISIBLE);
                }

                // A slot counts as connected when it is either ready to open or showing the opened
                // state.
                if (canOpens[mCurPosition] || mIsOpens[mCurPosition]) {
                    mIsConnected = true;
                } else {
                    mIsConnected = false;
                }

                if (mIsConnected) {
                    mRecordList.setTextColor(Color.parseColor("#000000"));
                    mRecordListImage.setImageResource(R.drawable.common_body_drop_down_search_n);

                    mUnbind.setTextColor(Color.parseColor("#000000"));
                    mUnbindImage.setImageResource(R.drawable.common_body_drop_down_remove_n);

                    mUserManager.setTextColor(Color.parseColor("#000000"));
                    mUserManagerImage.setImageResource(R.drawable.common_body_drop_down_lock_n);
                } else {
                    mRecordList.setTextColor(Color.parseColor("#cccccc"));
                    mRecordListImage.setImageResource(R.drawable.common_body_drop_down_search_d);

                    mUnbind.setTextColor(Color.parseColor("#cccccc"));
                    mUnbindImage.setImageResource(R.drawable.common_body_drop_down_remove_d);

                    mUserManager.setTextColor(Color.parseColor("#cccccc"));
                    mUserManagerImage.setImageResource(R.drawable.common_body_drop_down_lock_h);

                }
                DisplayMetrics outMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                Rect outRect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
                // The gap between the full display height and the visible window frame is taken as
                // the status bar height; for example 1920 - 1848 = 72 pixels. It is added because
                // showAtLocation measures y from the top of the screen, while getBottom is
                // relative to the window content.
                int statusBarHeight = outMetrics.heightPixels - outRect.height();
                mPopupWindow.showAtLocation(mRlTitle, Gravity.TOP | Gravity.END,
                        0, mRlTitle.getBottom() + statusBarHeight);
            }
        });

        mDialog = new MyDialog(this);

        initLowBatteryToast();
    }

    // Builds the custom low-battery toast once; userManagerResponse shows it whenever a reported
    // level is 5 percent or lower.
    private void initLowBatteryToast() {
        View layout = LayoutInflater.from(this).inflate(R.layout.layout_low_battery, null, false);
        mLowBattery = new Toast(this);

        mLowBattery.setView(layout);
        mLowBattery.setGravity(Gravity.CENTER, 0, 0);
        mLowBattery.setDuration(Toast.LENGTH_SHORT);
    }

    // Rebuilds beans from the "key" preferences, migrates a legacy single key, sorts by slot and
    // resolves the default key. It then draws the dots, attaches a new adapter with the tap
    // handler and moves the pager to mCurPosition. It runs on every onResume.
    private void initKey() {
        Log.d(TAG, "Init Key");
        if (beans.size() != 0) {
            beans.clear();
        }
        mKeys = getSharedPreferences("key", Context.MODE_PRIVATE);
        // getAll returns every stored slot. Slots holding "-1" are empty and produce no bean.
        HashMap<String, String> map = (HashMap<String, String>) mKeys.getAll();
        boolean isMacVersion = true;
        if (map.size() > 0) {
            for (String key : map.keySet()) {
                String value = map.get(key);
                if (!value.equals("-1")) {
                    Log.d(TAG, "Open door value:" + value + " position:" + key);
                    // A limit of 2 splits only at the first comma, so a name may contain commas.
                    // For example "X,Home, back" gives address "X" and name "Home, back".
                    String[] val = value.split(",", 2);
                    int position = Integer.parseInt(key);
                    KeyBean bean = new KeyBean(val[1], val[0], position);
                    // Stays true only when no slot holds a key, which is the one case where the
                    // legacy "macKey" setting is migrated.
                    isMacVersion = false;
                    beans.add(bean);
                }
            }
        }

        // Migrate the single key saved by an older app version
        PackageManager pm = getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
            // versionName and the stored "APPVersion" (default "1.0") are compared as floats. For
            // example, stored 1.0 and installed 1.5 with a non-empty macKey moves that address
            // into slot "0" under the default name and removes macKey.
            float v = Float.parseFloat(pi.versionName);
            String ver = settings.getString("APPVersion", "1.0");
            float vs = Float.parseFloat(ver);
            if (isMacVersion && v > vs && !settings.getString("macKey", "").equals("")) {
                String macKey = settings.getString("macKey", "");
                Log.d(TAG, "Open door address version:" + macKey);
                SharedPreferences.Editor pe = mKeys.edit();
                pe.putString("0", macKey + "," + getString(R.string.default_key_name, 1));
                pe.apply();
                KeyBean bean = new KeyBean(getString(R.string.default_key_name, 1), macKey, 0);
                beans.add(bean);

                SharedPreferences.Editor e = settings.edit();
                e.remove("macKey");
                e.apply();
            }
            // The installed version is recorded on every load, so the migration runs at most once
            // per upgrade.
            SharedPreferences.Editor e = settings.edit();
            e.putString("APPVersion", pi.versionName);
            e.apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Collections.sort(beans, new Comparator<KeyBean>() {

            @Override
            public int compare(KeyBean lhs, KeyBean rhs) {
                // Slots are compared as strings. That matches numeric order only because slots are
                // the single digits 0 to 4, for example "3" before "4".
                String li = lhs.position + "";
                String ri = rhs.position + "";
                return li.compareTo(ri);
            }
        });

        String defaultKey = settings.getString("defaultIndex", "");
        for (int i = 0; i < beans.size(); i++) {
            String address = beans.get(i).key;
            // The default is stored as an address rather than an index, so it still resolves after
            // slots are renumbered.
            if (defaultKey.equals(address)) {
                mDefaultPosition = i;
                break;
            }
        }

        if (beans.size() > 0) {
            SharedPreferences.Editor e = settings.edit();
            e.putString("defaultIndex", beans.get(mDefaultPosition).key);
            e.apply();
        }

        // Replaces the "not given" value 6 with the default key's page.
        if (mCurPosition == 6) {
            mCurPosition = mDefaultPosition;
        }

        if (beans.size() == 0) {
            mContent.setText(R.string.add_lock);
            mMenu.setVisibility(View.INVISIBLE);
            mShakeImage.setVisibility(View.INVISIBLE);
        }

        final int count = beans.size() == 5 ? beans.size() : beans
                .size() + 1;

        mKeyLayout.removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView image = new ImageView(MainActivity.this);
            image.setPadding(5, 5, 5, 5);
            if (i == mCurPosition) {
                image.setImageResource(R.drawable.common_body_slider_bg_h);
            } else {
                image.setImageResource(R.drawable.common_body_slider_bg_n);
            }
            mKeyLayout.addView(image);
        }
        adapter = new KeySwitchAdapter(MainActivity.this, beans);
        // A tap on the add page (index equal to beans.size(), with fewer than five keys) sends
        // command 14, greys every key and opens BindActivity. A tap on a key sends command 9 only
        // when its slot is clickable, first cancelling any pending restore so it cannot overwrite
        // the new opened state.
        adapter.setOnKeyOpenListener(new KeySwitchAdapter.OnKeyOpenListener() {

            @Override
            public void keyOpenListener(int position) {
                Log.d(TAG, "Open Door CMd");
                if (beans.size() != 5
                        && position == beans.size()) {

                    sendCmd(14);
                    MyApplication.isStopScan = true;
                    MyApplication.isBind = true;

                    mIsUnbind = true;

                    Intent bindIntent = new Intent();
                    bindIntent.setClass(MainActivity.this, BindActivity.class);
                    startActivity(bindIntent);

                    for (int i = 0; i < beans.size(); i++) {
                        // Every existing key is greyed while binding, so none of them can be
                        // tapped until connection callbacks mark them ready again.
                        beans.get(i).status = 1;
                    }
                    adapter.refreshData(beans);
                } else {
                    if (canIsCanClick[position]) {
                        Log.d(TAG, "Open Door CMd2");
                        mHandler.removeCallbacks(r);
                        sendCmd(9);
                        // 设置此时的状态为已开锁状态
                        openedState();
                        mIsOpen = true;

                        mIsOpens[position] = true;
                    }
                }

            }
        });

        mKeySwitch.setAdapter(adapter);
        mKeySwitch.setCurrentItem(mCurPosition);
        // Setting the current item on a freshly attached adapter fires no page-selected event when
        // the item is already page 0. The listener is called directly so the connect broadcast and
        // dots still happen.
        if (mCurPosition == 0) {
            pageChangeListener.onPageSelected(mCurPosition);
        }
    }
    @Override
    protected void onResume() {

        super.onResume();
        Log.d(TAG, "main activity on resume position:" + mCurPosition);

		/* 判断是否已经启动服务，若已经启动，不再启动服务 */
        if (!MyApplication.isStartService) {
            Intent intent = new Intent(this, BleManagerService.class);
            startService(intent);

            MyApplication.mServiceIntent = intent;
            MyApplication.isStartService = true;

            MyApplication.isStart = true;
        }

        // Keys are reloaded on every resume because a bind or unbind elsewhere may have changed
        // the "key" preferences.
        initKey();

        if (mCurPosition >= beans.size()) {
            mContent.setText(R.string.add_lock);
            mMenu.setVisibility(View.INVISIBLE);
            mShakeImage.setVisibility(View.INVISIBLE);
        } else {
            mContent.setText(R.string.touch_to_unlock);
            mMenu.setVisibility(View.VISIBLE);
            mShakeImage.setVisibility(View.VISIBLE);
        }

        // The current key starts greyed after a reload, and becomes clickable only when a connect
        // or bind callback arrives.
        disClickState();

        boolean isFirst = settings.getBoolean("shake", true);
        boolean isOpen = settings.getBoolean("openshake", false);

        // The "shake" flag stays true until the hint is dismissed. While it is true, only the hint
        // shows and the toggle stays hidden.
        if (isFirst) {
            mOpenShakeImage.setVisibility(View.VISIBLE);
            mShakeImage.setVisibility(View.INVISIBLE);
        } else {
            mShakeImage.setActivated(isOpen);
            mOpenShakeImage.setVisibility(View.GONE);
            if (beans.size() != 0 && beans.size() != 5
                    && mCurPosition == 5) {
                mShakeImage.setVisibility(View.VISIBLE);
            }
        }

        // The accelerometer listener lives from onResume to onPause, so shake unlocking only works
        // while the screen is in front.
        mSensorManager.registerListener(this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);

		/* 若服务被关闭，则需要重新启动 */
        if (!MyApplication.isStartService && MyApplication.mServiceIntent != null) {
            Log.v(TAG, "startService");
            startService(MyApplication.mServiceIntent);
        }
    }

    // Removes every queued connect broadcast, restore and shake timer, and resets all slot flags.
    // After returning, state is rebuilt from fresh callbacks.
    @Override
    protected void onStop() {
        super.onStop();

        if (adapter != null) {
            adapter.removeCallback();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        for (int i = 0; i < 5; i++) {
            canOpens[i] = false;
            canIsCanClick[i] = false;
            mIsOpens[i] = false;
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, "open on new Intent:" + mCurPosition);

        // An intent without a position extra selects page 0 here, unlike onCreate, which uses 6.
        mCurPosition = intent.getIntExtra("position", 0);

        MyApplication.isStopScan = true;
        MyApplication.isBind = false;

        // The returned-to slot is marked ready to open without waiting for a connect callback.
        canOpens[mCurPosition] = true;
        mIsOpens[mCurPosition] = false;
        canIsCanClick[mCurPosition] = true;
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registration in onResume. Only the tap-open restore runnable is cancelled
        // here; shake timers are left to onStop.
        mSensorManager.unregisterListener(this);

        mHandler.removeCallbacks(r);
    };

    /*
     * Callback with the result of an unbind command.
     */

    @Override
    public void getUnbindResult(int result) {
        super.getUnbindResult(result);

        Message msg = new Message();

        if (result == 202) {
            Log.d(TAG, "TAG getUnbindResult unbind success position: " + mCurPosition);
            // The four preference compactions each check the index against the old beans list, so
            // refreshBindKey, which replaces beans, has to run last.
            refreshKey(mCurPosition);
            refreshPrivateKey(mCurPosition);
            refreshVersion(mCurPosition);
            refreshBLEVersion(mCurPosition);
            refreshBindKey(mCurPosition);

            SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = settings.edit();
            // beans now holds the reloaded list, so FirstBind is true exactly when the last key
            // was removed.
            if (beans.size() == 0) {
                e.putBoolean("FirstBind", true);
            } else {
                e.putBoolean("FirstBind", false);
            }
            e.commit();
            adapter.removeCallback();

            MyApplication.isBind = false;
            msg.what = 101;

        } else {
            Log.d(TAG, "unbind failed");
            msg.what = 100;

        }
        mHandler.sendMessage(msg);
    }

    // Reloads beans after a slot removal, updates the adapter and redraws the dots, then jumps to
    // page 0. If no key is left, the add page texts are shown and FirstBind is set.
    private void refreshBindKey(int position) {

        if (position < beans.size()) {
            beans = refreshBeans();
            adapter.refreshData(beans);

            if (beans.size() == 0) {
                mContent.setText(R.string.add_lock);
                mMenu.setVisibility(View.INVISIBLE);
                mShakeImage.setVisibility(View.INVISIBLE);

                SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = settings.edit();
                if (beans.size() == 0) {
                    e.putBoolean("FirstBind", true);
                } else {
                    e.putBoolean("FirstBind", false);
                }
                e.commit();
            }

            final int count = beans.size() == 5 ? beans.size() : beans
                    .size() + 1;
            mKeyLayout.removeAllViews();
            for (int i = 0; i < count; i++) {
                ImageView image = new ImageView(MainActivity.this);
                image.setPadding(5, 5, 5, 5);
                // Highlights the dot at the removed index, while the pager then moves to page 0;
                // the next page selection redraws the dots.
                if (i == position) {
                    image.setImageResource(R.drawable.common_body_slider_bg_h);
                } else {
                    image.setImageResource(R.drawable.common_body_slider_bg_n);
                }
                mKeyLayout.addView(image, i);
            }

            mKeySwitch.setCurrentItem(0);
        }
    }

    // Reads "key" through a TreeMap so slots come out in string order "0" to "4", skipping "-1"
    // entries. It also recomputes the default: if the current page was the default, the first
    // remaining key becomes the default; otherwise the stored default address is looked up again.
    private ArrayList<KeyBean> refreshBeans() {
        HashMap<String, String> map = (HashMap<String, String>) mKeys.getAll();
        TreeMap<String, String> maps = new TreeMap<String, String>();
        maps.putAll(map);

        ArrayList<KeyBean> beans = new ArrayList<KeyBean>();

        if (map.size() > 0) {
            for (String key : maps.keySet()) {
                String value = map.get(key);
                if (!value.equals("-1")) {
                    Log.d(TAG, "Open door value:" + value + " position:" + key);
                    String[] val = value.split(",", 2);
                    int position = Integer.parseInt(key);
                    KeyBean bean = new KeyBean(val[1], val[0], position);
                    beans.add(bean);
                }
            }
        }

        if (beans.size() > 0) {
            if (mCurPosition == mDefaultPosition) {
                SharedPreferences.Editor ed = settings.edit();
                ed.putString("defaultIndex", beans.get(0).key);
                ed.apply();

                mDefaultPosition = 0;

                mDefaultKey.setText(getString(R.string.default_lock_text));
                mDefaultKeyImage.setImageResource(R.drawable.common_body_drop_down_default_n);

            } else {
                String defaultKey = settings.getString("defaultIndex", "");
                if (!defaultKey.equals("")) {
                    for (int i = 0; i < beans.size(); i++) {
                        String address = beans.get(i).key;
                        if (defaultKey.equals(address)) {
                            mDefaultPosition = i;
                            break;
                        }
                    }
                }

            }
        }

        return beans;
    }

    // Removes one slot from "privatekey" and shifts later slots down, then blanks the rest up to
    // five. For example, removing 1 from slots 0 to 4 writes 0 to 0, 2 to 1, 3 to 2, 4 to 3, and
    // clears 4.
    private void refreshPrivateKey(int curPosition) {
        if (curPosition < beans.size()) {
            int position = beans.get(curPosition).position;
            SharedPreferences sp = getSharedPreferences("privatekey", Context.MODE_PRIVATE);
            HashMap<String, String> map = (HashMap<String, String>) sp.getAll();

            TreeMap<String, String> maps = new TreeMap<String, String>();
            maps.putAll(map);

            int i = 0;
            SharedPreferences.Editor editor = sp.edit();
            for (String key : maps.keySet()) {
                Log.d(TAG, "Open door BindActivity:" + key);
                // Values come from the snapshot taken before editing, so shifting a value down
                // never reads one already overwritten in the same editor.
                String value = map.get(key);
                if (Integer.parseInt(key) != curPosition) {
                    editor.putString(i + "", value);
                    i++;
                }
            }
            for (; i < 5; i++) {
                editor.putString(i + "", "");
            }
            editor.apply();
        }
    }

    // Applies the same remove-and-shift to both "version" and "ble_version", blanking the freed
    // slots with empty strings.
    private void refreshVersion(int curPosition) {
        if (curPosition < beans.size()) {

            SharedPreferences sp = getSharedPreferences("version",
                    Context.MODE_PRIVATE);
            HashMap<String, String> map = (HashMap<String, String>) sp.getAll();

            TreeMap<String, String> maps = new TreeMap<String, String>();
            maps.putAll(map);

            int i = 0;
            SharedPreferences.Editor editor = sp.edit();
            for (String key : maps.keySet()) {
                Log.d(TAG, "Open door BindActivity:" + key);
                String value = map.get(key);
                if (Integer.parseInt(key) != curPosition) {
                    editor.putString(i + "", value);
                    i++;
                }
            }
            for (; i < 5; i++) {
                editor.putString(i + "", "");
            }
            editor.apply();

            // support old door locks
            SharedPreferences bleSp = getSharedPreferences("ble_version",
                    Context.MODE_PRIVATE);
            map = (HashMap<String, String>) bleSp.getAll();

            maps = new TreeMap<String, String>();
            maps.putAll(map);

            i = 0;
            editor = bleSp.edit();
            for (String key : maps.keySet()) {
                Log.d(TAG, "Open door BindActivity:" + key);
                String value = map.get(key);
                if (Integer.parseInt(key) != curPosition) {
                    editor.putString(i + "", value);
                    i++;
                }
            }
            for (; i < 5; i++) {
                editor.putString(i + "", "");
            }
            editor.apply();
        }
    }

    // Same remove-and-shift for "key", but freed slots get "-1", the marker that initKey and
    // refreshBeans skip.
    private void refreshKey(int curPosition) {
        if (curPosition < beans.size()) {
            if (curPosition < beans.size()) {
                SharedPreferences sp = getSharedPreferences("key", Context.MODE_PRIVATE);
                HashMap<String, String> map = (HashMap<String, String>) sp.getAll();

                TreeMap<String, String> maps = new TreeMap<String, String>();
                maps.putAll(map);

                int i = 0;
                SharedPreferences.Editor editor = sp.edit();
                for (String key : maps.keySet()) {
                    Log.d(TAG, "Open door BindActivity:" + key);
                    String value = map.get(key);
                    if (Integer.parseInt(key) != curPosition) {
                        editor.putString(i + "", value);
                        i++;
                    }
                }
                for (; i < 5; i++) {
                    editor.putString(i + "", "-1");
                }
                editor.apply();
            }
        }
    }

    // Same remove-and-shift for the boolean "old_version" file. Freed slots become true, the same
    // value an absent entry reads as.
    private void refreshBLEVersion(int curPosition) {
        if (curPosition < beans.size()) {
            SharedPreferences sp = getSharedPreferences("old_version", Context.MODE_PRIVATE);
            HashMap<String, Boolean> map = (HashMap<String, Boolean>) sp.getAll();

            TreeMap<String, Boolean> maps = new TreeMap<String, Boolean>();
            maps.putAll(map);

            int i = 0;
            SharedPreferences.Editor editor = sp.edit();
            for (String key : maps.keySet()) {
                Log.d(TAG, "Open door BindActivity:" + key);
                boolean value = map.get(key);
                if (Integer.parseInt(key) != curPosition) {
                    editor.putBoolean(i + "", value);
                    i++;
                }
            }
            for (; i < 5; i++) {
                editor.putBoolean(i + "", true);
            }
            editor.apply();
        }
    }

    /*
     * Callback when user clicks Open Door.
     */
    @Override
    public void getOpenDoorResult(int result) {
        super.getOpenDoorResult(result);

        Message msg = new Message();

        if (result == 202) {
            msg.what = 103;
        } else {
            Log.d(TAG, "open door failed");
            msg.what = 102;
        }

        mHandler.sendMessage(msg);
    }

    // 可开锁状态文字显示
    private void canClickState() {
        Log.d(TAG, "canClickState");
        if (mCurPosition < beans.size()) {
            beans.get(mCurPosition).status = 2;
            adapter.refreshData(beans);

            mIsCanClick = true;

            canOpen = true;
            canIsCanClick[mCurPosition] = true;
            canOpens[mCurPosition] = true;
        }
    }

    // Same as canClickState but for a given slot, which timers use because the current page may
    // have changed since they were posted.
    private void canClickState(int position) {
        if (position < beans.size()) {
            Log.d(TAG, "can click state");
            beans.get(position).status = 2;
            adapter.refreshData(beans);

            mIsCanClick = true;

            canOpen = true;
            canIsCanClick[position] = true;
            canOpens[position] = true;
        }
    }

    // Greys the current key (status 1), clears all three of its flags and cancels the pending
    // restore, so a disconnected key cannot flip back to clickable.
    private void disClickState() {
        if (mCurPosition < beans.size()) {
            beans.get(mCurPosition).status = 1;
            adapter.refreshData(beans);
            mIsCanClick = false;

            canIsCanClick[mCurPosition] = false;
            canOpen = false;
            canOpens[mCurPosition] = false;
            mIsOpens[mCurPosition] = false;

            mHandler.removeCallbacks(r);
        }
    }

    // 开门成功状态
    private void openedState() {
        if (mCurPosition < beans.size()) {
            beans.get(mCurPosition).status = 3;
            adapter.refreshData(beans);
            mIsCanClick = false;
            mIsOpen = true;

            canIsCanClick[mCurPosition] = false;
            canOpens[mCurPosition] = false;

            mIsOpens[mCurPosition] = true;
        }
    }

    // Broadcasts a numbered command with the current page as "position" under the action
    // "android.intent.action.cmd". The result comes back through the callbacks inherited from
    // BaseActivity.
    private void sendCmd(int cmd) {
        Intent intent = new Intent();

        intent.putExtra("cmd", cmd);
        intent.putExtra("position", mCurPosition);

        intent.setAction("android.intent.action.cmd");
        sendBroadcast(intent);
    }

    // Adds the lock address so the receiver knows which lock to contact.
    private void sendCmd(int cmd, String address) {
        Intent intent = new Intent();

        intent.putExtra("cmd", cmd);
        intent.putExtra("address", address);
        intent.putExtra("position", mCurPosition);

        intent.setAction("android.intent.action.cmd");
        sendBroadcast(intent);
    }

    @Override
    protected void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending share list as JSON so onActivityResult can still remove the sent code
        // if the activity is recreated while the chooser is open.
        Gson gson = new Gson();
        String jsonStr = gson.toJson(mStrList);
        outState.putString("keylist", jsonStr);
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String jsonStr = savedInstanceState.getString("keylist");
        Gson gson = new Gson();
        mStrList = gson.fromJson(jsonStr,
                new TypeToken<ArrayList<String>>() {
                }.getType());
    }

    @Override
    protected void onDestroy() {
        // Stops the service and clears isStartService, so the next onResume starts it again.
        super.onDestroy();
        mHandler.removeCallbacks(r);
        Log.d(TAG, "Main Activity destroy");

        if (MyApplication.mServiceIntent != null) {
            stopService(MyApplication.mServiceIntent);
			/* 标志控制 */
            MyApplication.isStartService = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1002 comes from shareKey. The shared first code is dropped and the rest is
        // written back under the bean's slot. The dialog then shows how many remain, with its tag
        // shown when none are left.
        if (requestCode == 1002 && mStrList != null) {
            mStrList.remove(0);
            Gson gson = new Gson();
            String jsonStr = gson.toJson(mStrList);
            SharedPreferences sp = getSharedPreferences("privatekey", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            int position = beans.get(mCurPosition).position;
            editor.putString(position + "", jsonStr);
            editor.apply();

            mDialog.setMessage(String.valueOf(mStrList.size()));
            if (mStrList.size() == 0) {
                mDialog.showTag();
            } else {
                mDialog.dismissTag();
            }
            mDialog.show();
        }
    }


    // Builds the popup menu once. Setting a background drawable together with focusable lets the
    // popup close on an outside touch or the back key.
    private void initMenuWindow() {
        View contentView = View.inflate(this, R.layout.layout_top_right_menu, null);
        mPopupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mShareKey = (TextView) contentView.findViewById(R.id.share_key_text);
        mRecordList = (TextView) contentView.findViewById(R.id.search_record_text);
        mRecordListImage = (ImageView) contentView.findViewById(R.id.search_record_image);
        mUnbind = (TextView) contentView.findViewById(R.id.online_unbind_text);
        mUnbindImage = (ImageView) contentView.findViewById(R.id.online_unbind_image);
        mForceUnbind = (TextView) contentView.findViewById(R.id.fork_unbind_text);
        mModifyName = (TextView) contentView.findViewById(R.id.modify_name_text);
        mDefaultKeyImage = (ImageView) contentView.findViewById(R.id.default_key_image);
        mDefaultKey = (TextView) contentView.findViewById(R.id.default_key_text);
        mUserManagerLayout = (RelativeLayout) contentView.findViewById(R.id.user_manager);
        mUserManager = (TextView) contentView.findViewById(R.id.user_manager_text);
        mUserManagerImage = (ImageView) contentView.findViewById(R.id.user_manager_image);
        mAbout = (TextView) contentView.findViewById(R.id.about_text);

        mShareKey.setOnClickListener(this);
        mRecordList.setOnClickListener(this);
        mUnbind.setOnClickListener(this);
        mForceUnbind.setOnClickListener(this);
        mModifyName.setOnClickListener(this);
        mDefaultKey.setOnClickListener(this);
        mUserManager.setOnClickListener(this);
        mAbout.setOnClickListener(this);

        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        mPopupWindow.setFocusable(true);
    }

    @Override
    public void onClick(View v) {
        // The popup is closed before any action. Records, online unbind and user manager only act
        // when mIsConnected, which the menu button recomputed just before showing.
        mPopupWindow.dismiss();
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.share_key_text:
                shareKey();
                break;

            case R.id.search_record_text:
                if (mIsConnected) {
                    mPopupWindow.dismiss();
                    intent.setClass(this, RecordActivity.class);
                    intent.putExtra("position", mCurPosition);
                    startActivity(intent);
                    overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                }
                break;

            case R.id.online_unbind_text:
                if (mIsConnected) {
                    onLineUnbind();
                }
                break;

            case R.id.fork_unbind_text:
                forceUnbind();
                break;

            case R.id.modify_name_text:
                modifyCurLockName();
                break;

            case R.id.default_key_text:
                // Choosing the row on the key that is already default does nothing.
                if (mCurPosition != mDefaultPosition) {
                    setDefaultLock();
                }
                break;

            case R.id.user_manager_text:
                if (mIsConnected) {
                    mPopupWindow.dismiss();
                    intent = new Intent(this, UserLoginActivity.class);
                    intent.putExtra("position", mCurPosition);
                    startActivity(intent);
                    overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                }
                break;

            case R.id.about_text:
                mPopupWindow.dismiss();
                intent.setClass(this, AboutActivity.class);
                intent.putExtra("position", mCurPosition);
                startActivity(intent);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                break;

            default:
                break;
        }
    }

    /*
     * Share the key
     */
    private void shareKey() {
        int pos = beans.get(mCurPosition).position;
        SharedPreferences sp = getSharedPreferences("privatekey", Context.MODE_PRIVATE);
        String jsonStr = sp.getString(pos + "", "");
        Gson gson = new Gson();
        mStrList = gson.fromJson(jsonStr,
                new TypeToken<ArrayList<String>>() {
                }.getType());

        if (mStrList != null && mStrList.size() != 0) {
            Intent shareIntent = new Intent();
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, mStrList.get(0)));
            startActivityForResult(Intent.createChooser(shareIntent, ""), 1002);
        } else {
            mDialog.setMessage("0");
            mDialog.showTag();
            mDialog.show();
        }
    }

    /*
     * Offline unbind
     */
    private void forceUnbind() {

        if (mIsConnected) {
            onLineUnbind(); // 你能连的上，我就直接调用在线解绑
        } else {
            mPopupWindow.dismiss();

            new AlertDialog.Builder(this)
                    .setTitle(R.string.common_msg_title)
                    .setMessage(R.string.sure_force_unbind)
                    .setCancelable(true)
                    .setPositiveButton(R.string.common_confirm,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.cancel();

                                    SharedPreferences settings = getSharedPreferences(
                                            "settings", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor e = settings.edit();
                                    e.putBoolean("FirstBind", false);
                                    e.putString("shareKey", "");
                                    // Clearing macKey stops initKey's legacy migration from adding
                                    // the removed key back on the next load.
                                    e.putString("macKey", "");
                                    e.putString("version", "");
                                    e.commit();

                                    refreshKey(mCurPosition);
                                    refreshPrivateKey(mCurPosition);
                                    refreshVersion(mCurPosition);
                                    refreshBLEVersion(mCurPosition);
                                    refreshBindKey(mCurPosition);

                                    MyApplication.isBind = false;
                                    MyApplication.isStopScan = false;
                                    if (mIsConnected) {
                                        sendCmd(8);
                                    }
                                    mIsUnbind = true;
                                }
                            })
                    .setNegativeButton(R.string.common_cancel,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();

        }
    }

    /*
     * Modify the name
     */
    private void modifyCurLockName() {
        mPopupWindow.dismiss();
        View view = View.inflate(this, R.layout.modify_lock_name, null);
        final EditText lockName = (EditText) view.findViewById(R.id.lock_name);
        lockName.setHint(beans.get(mCurPosition).name);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                MainActivity.this);
        builder.setView(view)
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                                String edName = lockName.getText().toString();
                                if (!edName.equals("")) {
                                    beans.get(mCurPosition).name = edName;
                                    adapter.refreshData(beans);
                                    int position = beans.get(mCurPosition).position;
                                    String values = mKeys.getString(position + "", "-1");
                                    // The stored value is rebuilt as "address,name". Loading takes
                                    // everything after the first comma as the name.
                                    if (!values.equals("-1")) {
                                        // Without a limit, a stored name that contains commas
                                        // splits into extra parts; only the address and the new
                                        // name are written back.
                                        String[] val = values.split(",");
                                        val[1] = edName;
                                        StringBuilder sb = new StringBuilder();
                                        sb.append(val[0]).append(",")
                                                .append(val[1]);
                                        SharedPreferences.Editor editor = mKeys.edit();
                                        Log.d(TAG, "MainActivity modify cur lock name:"
                                                + sb.toString().trim());
                                        editor.putString(position + "", sb.toString());

                                        editor.apply();
                                    }
                                }
                            }
                        })
                .setNegativeButton(R.string.common_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                            }
                        }).show();

    }

    /*
     * 设置默认锁
     */
    private void setDefaultLock() {
        mPopupWindow.dismiss();
        KeyBean bean = beans.get(mCurPosition);

        new AlertDialog.Builder(this)
                .setTitle(R.string.common_msg_title)
                .setMessage(getString(R.string.default_lock, bean.name))
                .setCancelable(true)
                .setPositiveButton(R.string.common_confirm,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                                SharedPreferences.Editor ed = settings.edit();
                                ed.putString("defaultIndex",
                                        beans.get(mCurPosition).key);
                                ed.apply();

                                mDefaultPosition = mCurPosition;
                                mDefaultKey.setText(getString(R.string.default_lock_text));
                                mDefaultKeyImage
                                        .setImageResource(R.drawable.common_body_drop_down_default_n);
                            }
                        }).setNegativeButton(R.string.common_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                            }
                        }).show();

    }

    /*
     * 在线解绑
     */
    private void onLineUnbind() {
        mPopupWindow.dismiss();

        new AlertDialog.Builder(this).setTitle(R.string.common_msg_title)
                .setMessage(R.string.sure_unbind).setCancelable(true)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                        // send command,unbind

                        sendCmd(8);

                        if (MyApplication.BleState == 20) {

                            SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
                            SharedPreferences.Editor e = settings.edit();
                            e.putBoolean("FirstBind", false);
                            e.putString("shareKey", "");
                            e.commit();
                            // 解绑时不再主动删除绑定消息，在收到解绑成功后再删除
                            MyApplication.isStopScan = false;
                            mIsUnbind = false;
                        }
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {

    }

    // Shake detection runs only when the toggle is on, the current key is ready and not already
    // open. It sums the square roots of the absolute axis values and triggers above 8.5. Lying
    // flat gives about 0 + 0 + 3.13 = 3.13, while 9 on every axis gives 3 + 3 + 3 = 9 and opens.
    @Override
    public void onSensorChanged(SensorEvent event) {

        boolean isOpen = settings.getBoolean("openshake", false);
        if (isOpen && canOpen && !mIsOpens[mCurPosition]) {
            float X = event.values[0];
            float Y = event.values[1];
            float Z = event.values[2];

            double sqrt = Math.sqrt(Math.abs(X)) +
                    Math.sqrt(Math.abs(Y)) +
                    Math.sqrt(Math.abs(Z));

            Log.d(TAG, String.valueOf(sqrt));
            if (Math.abs(sqrt) > 8.5) {
                // Any running vibration is cancelled before the new one-second pulse.
                if (mVibrator.hasVibrator()) {
                    mVibrator.cancel();
                }
                mVibrator.vibrate(1000);
                sendCmd(9);
                openedState();
                // openedState leaves canOpen unchanged, so it is cleared here to ignore further
                // sensor events until the slot is reset.
                canOpen = false;

                // The timer captures the slot now, so a page change within the five seconds still
                // resets the key that was opened.
                mHandler.postDelayed(new ShakeOpenTimer(mCurPosition), 5000);
            }
        }
    }

    // Five seconds after a shake open, returns its slot to clickable, but only if the slot is
    // still marked open. A disconnect or stop in between has already cleared that flag.
    private class ShakeOpenTimer implements Runnable {

        private int position;

        public ShakeOpenTimer(int p) {
            this.position = p;
        }

        @Override
        public void run() {
            Log.d(TAG, "Open --------->shakeopentimer can click state resetState positin:" + this.position);
            if (mIsOpens[this.position]) {
                canClickState(this.position);
                mIsOpen = false;
                mIsOpens[this.position] = false;

                canOpens[this.position] = true;
                canIsCanClick[this.position] = true;
            }

            mHandler.removeCallbacks(this);
        }
    }

    ;

    @Override
    protected void userManagerResponse(Intent intent) {
        super.userManagerResponse(intent);

        // Reacts only to intents carrying "battery_percentage". A missing position defaults to
        // slot 0.
        if (intent.hasExtra("battery_percentage")) {
            int position = intent.getIntExtra("position", 0);
            int battery = intent.getIntExtra("battery_percentage", 0);
            double p = Utils.computeBatteryPercent(battery);

            Log.d(TAG, "position: " + position + " battery: " + battery + " percentage: " + p);

            // 显示电量过低提示
            if (p <= 5.0) {
                mLowBattery.show();
            }

            if (position < beans.size()) {
                // The cast drops the fraction, for example 57.9 becomes 57. Reports for a position
                // without a bean only trigger the warning toast.
                beans.get(position).batteryPercentage = (int) p;
                // Raw reading to volts, for example 3000 * 6.5 / 4096 ≈ 4.76.
                beans.get(position).battery = battery * MAX_BATTERY_V / MAX_BATTERY;
                beans.get(position).isOpen = true;
            }

            adapter.setData(beans);
        }
    }

    class ViewHolder {
        TextView date;
        ImageView image;
    }

    // List adapter for the eight popup rows named in R.array.pop_text. Each colour and image array
    // is indexed by row, so that array must not hold more than eight strings. The H arrays are
    // used while the current slot is connected, and the N arrays grey rows 1, 2 and 6 when it is
    // not.
    class ListAdapter extends BaseAdapter {
        private int[] colorListH = {Color.parseColor("#000000"),
                Color.parseColor("#000000"), Color.parseColor("#000000"),
                Color.parseColor("#000000"), Color.parseColor("#000000"),
                Color.parseColor("#000000"), Color.parseColor("#000000"),
                Color.parseColor("#000000")};

        private int[] colorListN = {Color.parseColor("#000000"),
                Color.parseColor("#cccccc"), Color.parseColor("#cccccc"),
                Color.parseColor("#000000"), Color.parseColor("#000000"),
                Color.parseColor("#000000"), Color.parseColor("#cccccc"),
                Color.parseColor("#000000")};
        private int[] imageListH = {R.drawable.common_body_drop_down_share_n,
                R.drawable.common_body_drop_down_search_n,
                R.drawable.common_body_drop_down_remove_n,
                R.drawable.common_body_drop_down_close_n,
                R.drawable.common_body_drop_down_edit_n,
                R.drawable.common_body_drop_down_default_n,
                R.drawable.common_body_drop_down_lock_n,
                R.drawable.common_body_drop_down_about_n};
        private int[] imageListN = {R.drawable.common_body_drop_down_share_n,
                R.drawable.common_body_drop_down_search_d,
                R.drawable.common_body_drop_down_remove_d,
                R.drawable.common_body_drop_down_close_n,
                R.drawable.common_body_drop_down_edit_n,
                R.drawable.common_body_drop_down_set_n,
                R.drawable.common_body_drop_down_lock_h,
                R.drawable.common_body_drop_down_about_n};

        private LayoutInflater inflater;
        private String[] list;

        private Context context;

        public ListAdapter(Context con) {
            context = con;
            list = con.getResources().getStringArray(
                    R.array.pop_text);
            initLayoutInflater();
        }

        void initLayoutInflater() {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list.length;
        }

        @Override
        public Object getItem(int position) {
            return list[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.pop_list_item, null);

                holder = new ViewHolder();

                holder.image = (ImageView) convertView
                        .findViewById(R.id.list_image);
                holder.date = (TextView) convertView.findViewById(R.id.list_text);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.date.setText(list[position]);

            // Drawing a row also rewrites mIsConnected from the current slot's flags, the same
            // rule the menu button applies.
            if (canOpens[mCurPosition] || mIsOpens[mCurPosition]) {
                mIsConnected = true;
            } else {
                mIsConnected = false;
            }

            if (mIsConnected) {
                holder.date.setTextColor(colorListH[position]);
                holder.image.setImageResource(imageListH[position]);
            } else {
                holder.date.setTextColor(colorListN[position]);
                holder.image.setImageResource(imageListN[position]);
            }

            oldVersionPreferences.getBoolean(mCurPosition + "", true);
            // Row 5 is the default-lock row; its icon shows "default" only on the default key,
            // whatever the connection state.
            if (position == 5) {
                if (mCurPosition == mDefaultPosition) {
                    holder.image
                            .setImageResource(imageListH[position]);
                } else {
                    holder.image
                            .setImageResource(imageListN[position]);
                }
            }

            return convertView;
        }

        /**
         * 设置默认锁/设为默认
         */
        public void setDefaultLockText(boolean b) {
            // Replaces row 5's label in the adapter's own copy of the string array and redraws the
            // list.
            Log.d(TAG, "set default lock text:" + b);
            if (b) {
                list[5] = getString(R.string.default_lock_text);
            } else {
                list[5] = getString(R.string.set_default_lock_text);
            }
            this.notifyDataSetChanged();
        }
    }
}
