/*
 * Hosts the main key screen: devices loaded from DeviceDbHelper are sorted by keySort, copied into
 * keyBeans, and shown one per page in keyViewPager. A MagicIndicator title strip and a
 * ViewPagerIndicator dot row follow the pager. Lock events arrive through ConnectionListener
 * callbacks and go to the fragment on the current page, which is found by its pager tag. An
 * accelerometer listener registered in onResume and removed in onStop turns a hard shake into a
 * call on that fragment. Results from the add, settings and gesture screens rebuild the pager, and
 * isResponse suppresses the launch checks in initData.
 */
package com.velvara.bluetoothunlock.Main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Door.AddDoorActivity;
import com.velvara.bluetoothunlock.Main.Adpaters.KeyListAdapter;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.callback.ConnectionCallback;
import com.velvara.bluetoothunlock.Main.callback.StateListener;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.Setting.Security.Gesture.VerifyGestureActivity;
import com.velvara.bluetoothunlock.Setting.SettingActivity;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Widget.DepthPageTransformer;
import com.velvara.bluetoothunlock.Widget.KeyCountDialog;
import com.velvara.bluetoothunlock.Widget.MessageDialog;
import com.velvara.bluetoothunlock.Widget.ViewPagerIndicator;
import com.velvara.bluetoothunlock.Widget.WaitDialog;
import com.velvara.bluetoothunlock.ble.ConnectionListener;
import com.velvara.bluetoothunlock.base.BluetoothLockManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

/**
 * initViews must run before initData, and every page rebuild reads the device table again instead
 * of editing keyBeans entry by entry.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
        ConnectionListener, KeyFragment.LockActionListener {
    //for gesture set
    MessageDialog messageDialog;

    /**
     * Shared by the pager adapter and the title navigator; both initpagerview overloads clear and
     * refill this same list instead of replacing it.
     */
    private ArrayList<KeyBean> keyBeans = new ArrayList<>();
    private LinearLayout listLayout, indicatorLayout, emptyLayout;
    private ImageView addImageLeft, addImageRight, settingsImageLeft, settingsImageRight;
    private ViewPager keyViewPager;
    private TextView addKeyText;
    private TextView mStatusTextView;
    private ViewPagerIndicator pageIndicator;
    private KeyListAdapter keyListAdapter;

    //Shake
    private Vibrator mVibrator;
    private SensorManager mSensorManager;
    private SensorEventListener mSensorEvent;
    /**
     * Shake gate: true while a shake may fire. A handled shake sets it false and mResetShakeTask
     * restores it 4 seconds later, so the burst of sensor events from one physical shake triggers
     * only once.
     */
    private boolean isShake = true;
    private Runnable mResetShakeTask = new Runnable() {
        public void run() {
            isShake = true;
        }
    };
    /**
     * Created while the activity is constructed on the main thread, so its posted runnables run on
     * that thread and may touch views.
     */
    private Handler mHandler = new Handler();

    /**
     * Set by onActivityResult before it reloads, so the doResume call inside initData skips the
     * first-open and gesture checks; doResume clears it again. Branches that set it without
     * calling initData leave it set until the next doResume.
     */
    private boolean isResponse = false;
    private MagicIndicator magicIndicator;
    private WaitDialog waitDialog;

    /**
     * Builds the tag FragmentPagerAdapter gives each page fragment, "android:switcher:" + pager id
     * + ":" + position. Every fragment lookup here relies on KeyListAdapter tagging pages this
     * way; when no fragment carries the tag, the lookup returns null and the call is skipped.
     */
    private String getFragmentTag(int viewId, int index) {
        String viewName = "android:switcher:" + viewId + ":" + index;
        return viewName;
    }

    /**
     * Returns false only when the database reports at least one device yet the fetched list is
     * null or empty. For example, a count of 3 with an empty list gives false, and initData then
     * wipes the table.
     */
    private boolean judgeType(List<DeviceBean> deviceBeanList) {
        if ((DeviceDbHelper.getInstance().getDeviceCount() > 0) && (deviceBeanList == null || deviceBeanList.size() == 0)) {
            return false;
        }
        return true;
    }

    /**
     * Runs the launch checks. On first open FIRST_OPEN is absent, so the default true sends it to
     * the Bluetooth dialog, which also records the open. On later opens it starts
     * VerifyGestureActivity with request 203, but only if gestures are enabled and a non-empty
     * GP_PWD is stored.
     */
    private void doResume() {
        if (!isResponse) {
            SharedPreferences sp = this.getSharedPreferences("DECRYPT_APP",
                    Context.MODE_PRIVATE);
            //判断第一次打开应用
            if (sp != null && !sp.getBoolean("FIRST_OPEN", true)) {
                //判断是否需要验证手势密码
                if (CommandBuilder.isGestureEnabled(this)) {
                    String pwd = sp.getString("GP_PWD", "");
                    if (!pwd.equals("")) {
                        Intent intent = new Intent(this, VerifyGestureActivity.class);
                        // SINGLE_TOP reuses the verification screen if it is already on top,
                        // instead of stacking a second copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        this.startActivityForResult(intent, 203);
                    }
                }
            } else {
                //弹出设置蓝牙对话框
                Ble4thApplication.getInstance().showBluetoothDialog(this);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("FIRST_OPEN", false);
                // commit writes synchronously, so the flag is stored before any later doResume
                // reads it.
                editor.commit();
            }
        }
        // Cleared on every path, so one activity result suppresses the checks only once.
        isResponse = false;
    }

    /**
     * Request 204 comes back through onActivityResult, which reloads via initData.
     */
    private void settingImageClick() {
        Intent intent = new Intent(this, SettingActivity.class);
        this.startActivityForResult(intent, 204);
    }

    /**
     * Called after a lock was added. The argument is read before initpagerview refills keyBeans,
     * so it is the old count. With 2 keys before and 3 after, the pager moves to 2, and
     * selectPage(3 - 1) then selects that same last page.
     */
    private void createLockOrEdit() {
        initpagerview(keyBeans.size());
        selectPage(keyBeans.size() - 1);
        Ble4thApplication.getInstance().isGestureActive = false;
    }

    /**
     * Acts only on commands 17 and 32. A missing extra yields (byte) 0xFF, which is -1 and matches
     * neither. The current page's KeyFragment receives the MAC from return_data, and the success
     * toast is shown even when no fragment is found.
     */
    private void processResponse(Intent intent) {
        byte command = intent.getByteExtra("command", (byte) 0xFF);
        if (command == 17 || command == 32) {
            String mac = intent.getStringExtra("return_data");
            String tag = getFragmentTag(keyViewPager.getId(), keyViewPager.getCurrentItem());
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null && fragment instanceof KeyFragment) {
                KeyFragment keyFragment = (KeyFragment) fragment;
                keyFragment.disableLock(mac);
            }
            Toast.makeText(this, R.string.ble_request_unlock_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the device table and chooses between the empty layout and the pager. If judgeType
     * rejects the data, the table and the app UID are cleared and a dialog informs the user. In
     * the empty-list case the empty layout follows. doResume runs unless the launching intent's
     * action is no_need_to_decrypt_app.
     */
    private void initData() {
        ArrayList<DeviceBean> deviceBeans = DeviceDbHelper.getInstance().getAllDevices();
        if (!judgeType(deviceBeans)) {
            DeviceDbHelper.getInstance().clearDevices();
            BleUtils.clearAppUid(this);
            showMessageDialog();
        }
        if (deviceBeans.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
        } else {
            initpagerview();
            //防止空指针的出现
            boolean isKeB = (keyBeans != null);
            boolean isKeGreatZero = keyBeans.size() > 0;
            boolean isVaildIndicator = isKeB & isKeGreatZero;
            if (isVaildIndicator) {
                // Builds the dot indicator for the current key count, marks page 0 on it and
                // subscribes it to page changes.
                pageIndicator = new ViewPagerIndicator(this, keyViewPager, indicatorLayout, keyBeans.size());
                pageIndicator.onPageSelected(0);
                keyViewPager.addOnPageChangeListener(pageIndicator);
                keyViewPager.setCurrentItem(0);
            }
            AppLog.debug("MainActivity", "mKeyViewPager.getCurrentItem() = " + keyViewPager.getCurrentItem());
            selectPage(keyViewPager.getCurrentItem());

            // Both calls are made only for their side effects; the returned instances are not
            // kept.
            BluetoothLockManager.getInstance();
            Ble4thApplication.getInstance().getKeyManager();
        }
        if (!"no_need_to_decrypt_app".equals(getIntent().getAction())) {
            doResume();
        }
    }

    /**
     * Registers the shake detector. Any listener left from an earlier resume is unregistered
     * first, so repeated onResume calls never leave two listeners running.
     */
    private void addViews() {
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (mSensorManager != null && mSensorEvent != null) {
            mSensorManager.unregisterListener(mSensorEvent);
        }
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);//加速度传感器
        //监听
        mSensorEvent = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float[] values = event.values;
                //values[0]:X轴，values[1]：Y轴，values[2]：Z轴
                float valueX = Math.abs(values[0]);
                float valueY = Math.abs(values[1]);
                float valuesZ = Math.abs(values[2]);
                // Accelerometer values are in m/s² and include gravity, about 9.8 on one axis at
                // rest, so reaching 17 on a single axis needs a sharp jolt. For example, a reading
                // of (2, 18, 5) passes on Y.
                if ((valueX > 17 || valueY > 17 || valuesZ > 17)) {
                    if (isShake) {
                        String tag = getFragmentTag(keyViewPager.getId(), keyViewPager.getCurrentItem());
                        //获取Fragment
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                        boolean isBackgroud = Ble4thApplication.isAppInBackground(Ble4thApplication.getInstance());
                        if (fragment == null)
                            return;
                        boolean isReady = ((ConnectionCallback) fragment).isReady();
                        // A shake is handled only when the current page fragment reports isReady
                        // and the app is in the foreground. Otherwise isShake stays true and the
                        // next strong reading is checked again.
                        if (fragment != null && fragment instanceof ConnectionCallback && isReady && !isBackgroud) {
                            mVibrator.vibrate(1000);
                            // The pending reset is removed before a new one is posted, so only one
                            // 4-second timer is ever queued.
                            mHandler.removeCallbacks(mResetShakeTask);
                            mHandler.postDelayed(mResetShakeTask, 4000); // allow the next shake after 4 seconds
                            isShake = false;
                            notifyFragmentShake();
                        }
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // SENSOR_DELAY_GAME requests a faster sampling rate than the default UI rate.
        mSensorManager.registerListener(mSensorEvent, sensor,
                SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Guards selectPage's posted runnable. Each call clears it, and the first posted runnable to
     * run sets it. If selectPage is called twice before the queue drains, only the first call's
     * position is applied.
     */
    private boolean layoutAdjusted = false;

    /**
     * The work is posted to indicatorLayout so it runs after layout, when
     * mStatusTextView.getHeight() has been measured. The dot row is then lifted above the status
     * text by that height plus 5 dp, for example 48 px + 15 px = 63 px at density 3.
     */
    private void selectPage(final int position) {
        layoutAdjusted = false;
        indicatorLayout.post(new Runnable() {
            @Override
            public void run() {
                if (!layoutAdjusted) {
                    layoutAdjusted = true;
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) indicatorLayout.getLayoutParams();
                    layoutParams.bottomMargin = mStatusTextView.getHeight() + BleUtils.dpToPx(MainActivity.this, 5);
                    indicatorLayout.setLayoutParams(layoutParams);
                    // Dots are rebuilt only when the layout is empty, which both initpagerview
                    // overloads ensure through removeAllViews. The old indicator's listener is
                    // removed first so that it stops receiving page changes.
                    if (indicatorLayout.getChildCount() == 0) {
                        //先移除之前的监听
                        if (pageIndicator != null) {
                            keyViewPager.removeOnPageChangeListener(pageIndicator);
                        }
                        updateStatusText(position);
                        pageIndicator = new ViewPagerIndicator(MainActivity.this, keyViewPager, indicatorLayout, keyBeans.size());
                        keyViewPager.addOnPageChangeListener(pageIndicator);
                    }
                    // Posted, so the indicator update runs after the rest of this runnable,
                    // including setCurrentItem below.
                    keyViewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            pageIndicator.onPageSelected(position);
                        }
                    });
                    // The adapter is refreshed before the move, so the position is checked against
                    // the current key count.
                    keyViewPager.getAdapter().notifyDataSetChanged();
                    keyViewPager.setCurrentItem(position);
                }
            }
        });
    }


    /**
     * Wires the five tappable views to onClick. Must run before initData, which reads these
     * fields.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        magicIndicator = (MagicIndicator) findViewById(R.id.magic_indicator);
        keyViewPager = (ViewPager) findViewById(R.id.keyViewPager);
        indicatorLayout = (LinearLayout) findViewById(R.id.indicatorLayout);
        addKeyText = (TextView) findViewById(R.id.addKeyText);
        listLayout = (LinearLayout) findViewById(R.id.listLayout);
        settingsImageLeft = (ImageView) findViewById(R.id.settingsImageLeft);
        addImageLeft = (ImageView) findViewById(R.id.addImageLeft);
        settingsImageRight = (ImageView) findViewById(R.id.settingsImageRight);
        addImageRight = (ImageView) findViewById(R.id.addImageRight);
        emptyLayout = (LinearLayout) findViewById(R.id.emptyLayout);
        mStatusTextView = (TextView) findViewById(R.id.tv_status);
        addKeyText.setOnClickListener(this);
        settingsImageLeft.setOnClickListener(this);
        addImageLeft.setOnClickListener(this);
        settingsImageRight.setOnClickListener(this);
        addImageRight.setOnClickListener(this);
        addImageLeft.setOnClickListener(this);
    }

    /**
     * Rebuilds keyBeans and the whole pager from the device table, then moves to position. Unlike
     * the no-argument overload, it also resizes an existing pageIndicator and sets the current
     * item. Both overloads end by clearing indicatorLayout so that the next selectPage rebuilds
     * the dots.
     */
    private void initpagerview(final int position) {
        keyBeans.clear();
        emptyLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.VISIBLE);
        ArrayList<DeviceBean> deviceBeans = DeviceDbHelper.getInstance().getAllDevices();
        // Orders pages by keySort ascending. Collections.sort is stable, so keys with equal
        // keySort keep the order the database returned.
        Collections.sort(deviceBeans, new Comparator<DeviceBean>() {
            @Override
            public int compare(DeviceBean deviceBean, DeviceBean deviceBean2) {
                if (deviceBean.getKeySort() < deviceBean2.getKeySort()) {
                    return -1;
                } else if (deviceBean.getKeySort() == deviceBean2.getKeySort()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        KeyBean keyBean = new KeyBean();
        for (DeviceBean deviceBean : deviceBeans) {
            // Each device becomes one page: keyId comes from type, level from keySort and enabled
            // from the encrypted flag, while distance starts at 0 and pattern at "1".
            KeyBean keyBean2 = new KeyBean();
            //get data
            keyBean2.setKeyId(deviceBean.getType());
            keyBean2.setName(deviceBean.getLockName());
            keyBean2.setAddress(deviceBean.getMacAddress());
            keyBean2.setDistance(0);
            keyBean2.setPattern("1");
            keyBean2.setEnabled(deviceBean.getEncrypted());
            keyBean2.setLevel(deviceBean.getKeySort());
            keyBeans.add(keyBean2);
        }
        // Receives the same pager id that getFragmentTag uses for lookups.
        keyListAdapter = new KeyListAdapter(getSupportFragmentManager(), keyBeans, keyViewPager.getId());
        keyViewPager.setAdapter(keyListAdapter);
        if (pageIndicator != null) {
            pageIndicator.setPageCount(keyBeans.size());
        }
        CommonNavigator commonNavigator = new CommonNavigator(this);
        // The count callback reads keyBeans each time it is called, so the strip follows the
        // refilled list. Tapping a title jumps the pager to that index.
        commonNavigator.setAdapter(new net.lucode.hackware.magicindicator.buildins.commonnavigator.a.a_2() {
            @Override
            public int a() {
                return keyBeans == null ? 0 : keyBeans.size();
            }

            @Override
            public net.lucode.hackware.magicindicator.buildins.commonnavigator.a.c a(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                indicator.setYOffset(net.lucode.hackware.magicindicator.d.b.a(context, 3.0));
                indicator.setColors(Color.WHITE);
                return indicator;
            }

            @Override
            public net.lucode.hackware.magicindicator.buildins.commonnavigator.a.d a(Context context, final int index) {
                SimplePagerTitleView titleView = new SimplePagerTitleView(context);
                titleView.setText(keyBeans.get(index).getName());
                titleView.setNormalColor(Color.WHITE);
                titleView.setSelectedColor(Color.WHITE);
                titleView.setTextSize(16);
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        keyViewPager.setCurrentItem(index);
                    }
                });
                return titleView;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        // Bound after setNavigator. IndicatorBinder drops the listener from the previous rebuild
        // so that page callbacks are not forwarded twice.
        IndicatorBinder.bindIndicator(magicIndicator, keyViewPager);
        keyViewPager.setPageTransformer(true, new DepthPageTransformer());
        //设置当前的item也就是Fragment
        keyViewPager.setCurrentItem(position);
        keyListAdapter.notifyDataSetChanged();
        indicatorLayout.removeAllViews();
    }

    /**
     * Same rebuild as initpagerview(int), but it leaves pageIndicator's page count and the current
     * item untouched; callers follow it with selectPage.
     */
    private void initpagerview() {
        keyBeans.clear();
        emptyLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.VISIBLE);
        ArrayList<DeviceBean> deviceBeans = DeviceDbHelper.getInstance().getAllDevices();
        Collections.sort(deviceBeans, new Comparator<DeviceBean>() {
            @Override
            public int compare(DeviceBean deviceBean, DeviceBean deviceBean2) {
                if (deviceBean.getKeySort() < deviceBean2.getKeySort()) {
                    return -1;
                } else if (deviceBean.getKeySort() == deviceBean2.getKeySort()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        KeyBean keyBean = new KeyBean();
        for (DeviceBean deviceBean : deviceBeans) {
            KeyBean keyBean2 = new KeyBean();
            //get data
            keyBean2.setKeyId(deviceBean.getType());
            keyBean2.setName(deviceBean.getLockName());
            keyBean2.setAddress(deviceBean.getMacAddress());
            keyBean2.setDistance(0);
            keyBean2.setPattern("1");
            keyBean2.setEnabled(deviceBean.getEncrypted());
            keyBean2.setLevel(deviceBean.getKeySort());
            keyBeans.add(keyBean2);
        }
        keyListAdapter = new KeyListAdapter(getSupportFragmentManager(), keyBeans, keyViewPager.getId());
        keyViewPager.setAdapter(keyListAdapter);
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdapter(new net.lucode.hackware.magicindicator.buildins.commonnavigator.a.a_2() {
            @Override
            public int a() {
                return keyBeans == null ? 0 : keyBeans.size();
            }

            @Override
            public net.lucode.hackware.magicindicator.buildins.commonnavigator.a.c a(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                indicator.setYOffset(net.lucode.hackware.magicindicator.d.b.a(context, 3.0));
                indicator.setColors(Color.WHITE);
                return indicator;
            }

            @Override
            public net.lucode.hackware.magicindicator.buildins.commonnavigator.a.d a(Context context, final int index) {
                SimplePagerTitleView titleView = new SimplePagerTitleView(context);
                titleView.setText(keyBeans.get(index).getName());
                titleView.setNormalColor(Color.WHITE);
                titleView.setSelectedColor(Color.WHITE);
                titleView.setTextSize(16);
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        keyViewPager.setCurrentItem(index);
                    }
                });
                return titleView;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        IndicatorBinder.bindIndicator(magicIndicator, keyViewPager);
        keyViewPager.setPageTransformer(true, new DepthPageTransformer());
        keyListAdapter.notifyDataSetChanged();
        indicatorLayout.removeAllViews();
    }

    /**
     * Connects a MagicIndicator to a ViewPager by passing all three page callbacks through with
     * their arguments unchanged.
     */
    public static class IndicatorBinder {

        public static void bindIndicator(final MagicIndicator magicIndicator, final ViewPager viewPager) {
            // The previous listener is kept in the ViewPager's tag, so a repeat bind removes it
            // before adding the new one. Anything else stored in that tag is overwritten.
            Object previous = viewPager.getTag();
            if (previous instanceof ViewPager.OnPageChangeListener) {
                viewPager.removeOnPageChangeListener((ViewPager.OnPageChangeListener) previous);
            }
            ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                    magicIndicator.a(i, v, i1);
                }

                @Override
                public void onPageSelected(int i) {
                    magicIndicator.b(i);
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                    magicIndicator.a(i);
                }
            };
            viewPager.addOnPageChangeListener(listener);
            viewPager.setTag(listener);
        }

    }

    /**
     * Renumbers keySort in the database. Devices are ordered by their current keySort, those with
     * getDefaultKey() true come first, and each gets a consecutive value starting at 0. For
     * example, A(0, not default), B(1, default) and C(2, not default) become B=0, A=1, C=2. Each
     * device is written with its own updateDevice call.
     */
    private void sortDeviceSort() {
        ArrayList<DeviceBean> deviceBeans;
        deviceBeans = DeviceDbHelper.getInstance().getAllDevices();
        Collections.sort(deviceBeans, new Comparator<DeviceBean>() {
            @Override
            public int compare(DeviceBean deviceBean, DeviceBean deviceBean2) {
                if (deviceBean.getKeySort() < deviceBean2.getKeySort()) {
                    return -1;
                } else if (deviceBean.getKeySort() == deviceBean2.getKeySort()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        ArrayList<DeviceBean> defaultTrue = new ArrayList<>();
        ArrayList<DeviceBean> defalutFalse = new ArrayList<>();
        int size;
        int i;
        for (i = 0, size = deviceBeans.size(); i < size; i++) {
            DeviceBean deviceBean = deviceBeans.get(i);
            if (deviceBean.getDefaultKey())
                defaultTrue.add(deviceBean);
            else defalutFalse.add(deviceBean);
        }
        int newSort = 0;
        for (i = 0, size = defaultTrue.size(); i < size; i++) {
            DeviceBean deviceBean = defaultTrue.get(i);
            deviceBean.setKeySort(newSort);
            DeviceDbHelper.getInstance().updateDevice(deviceBean);
            newSort++;
        }
        for (i = 0, size = defalutFalse.size(); i < size; i++) {
            DeviceBean deviceBean = defalutFalse.get(i);
            deviceBean.setKeySort(newSort);
            DeviceDbHelper.getInstance().updateDevice(deviceBean);
            newSort++;
        }
    }

    /**
     * Runs after a qualifying shake and calls onConnected on the current page's
     * ConnectionCallback. Nothing happens if no fragment carries that page's tag.
     */
    private void notifyFragmentShake() {
        String tag = getFragmentTag(keyViewPager.getId(), keyViewPager.getCurrentItem());
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment instanceof ConnectionCallback) {
            ConnectionCallback keyFragment = (ConnectionCallback) fragment;
            keyFragment.onConnected();
        }
    }

    /**
     * Shown by initData after it clears an inconsistent device table; confirming only dismisses
     * it.
     */
    private void showMessageDialog() {
        messageDialog = new MessageDialog(this, getString(R.string.gestrue_message));
        messageDialog.setCallback(new KeyCountDialog.PermissionCallback() {
            @Override
            public void onConfirm() {
                messageDialog.dismiss();
            }
        });
        messageDialog.show();
    }

    /**
     * Shown by onClick in place of the add screen.
     */
    private void showWaitDialog() {
        waitDialog = new WaitDialog(this);
        waitDialog.show();
    }

    /**
     * Renumbers keySort, then rebuilds at page 0, using the key count from before the change. If
     * exactly one key was shown and the table is now empty, it switches to the empty layout and
     * returns without a rebuild. If one key was shown and devices remain, it falls through to the
     * rebuild. Any other count first moves the pager to page 0.
     */
    public void onDeviceListChanged() {
        int keyCurrent = keyViewPager.getCurrentItem();
        int before = keyBeans.size();
        sortDeviceSort();
        if (before != 1) {
            if (keyCurrent != 0) {
                keyViewPager.setCurrentItem(0);
            }
        } else { // only one key was shown
            if (DeviceDbHelper.getInstance().getAllDevices().size() == 0) {
                // Posted with no delay, so the visibility change runs on a later pass of the main
                // queue rather than inside the current callback.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        emptyLayout.setVisibility(View.VISIBLE);
                        listLayout.setVisibility(View.GONE);
                    }
                }, 0);
                return;
            }
        }
        initpagerview();
        selectPage(0);
    }

    /**
     * Maps status codes to the UI. Code 1 shows the Bluetooth dialog; 4 and 6 pass -2 to the dot
     * indicator; 5, 7 and 8 reselect the current page on it. Code 9 does both the dialog and -2,
     * but only when both the indicator and the pager exist. Other codes are ignored. The null
     * checks cover the case where no indicator exists, as with the empty layout.
     */
    @Override
    public void onStatusChanged(int errorCode) {
        switch (errorCode) {
            case 1:
                Ble4thApplication.getInstance().showBluetoothDialog((Context) this);
                break;
            case 4:
                if (pageIndicator != null)
                    pageIndicator.onPageSelected(-2);
                break;
            case 5:
                if (pageIndicator != null && keyViewPager != null)
                    pageIndicator.onPageSelected(keyViewPager.getCurrentItem());
                break;
            case 6:
                if (pageIndicator != null)
                    pageIndicator.onPageSelected(-2);
                break;
            case 7:
                if (pageIndicator != null && keyViewPager != null)
                    pageIndicator.onPageSelected(keyViewPager.getCurrentItem());
                break;
            case 8:
                if (pageIndicator != null && keyViewPager != null)
                    pageIndicator.onPageSelected(keyViewPager.getCurrentItem());
                break;
            case 9:
                if (pageIndicator != null && keyViewPager != null) {
                    Ble4thApplication.getInstance().showBluetoothDialog((Context) this);
                    pageIndicator.onPageSelected(-2);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onIntentReceived(Intent intent) {
        // key_error defaults to 1 when the extra is absent, which reaches onStatusChanged and
        // shows the Bluetooth dialog. Code 2 goes to processResponse, code 3 is handled for the
        // lock in return_data, and every other code goes to onStatusChanged.
        int errorCode = intent.getIntExtra("key_error", 1);
        switch (errorCode) {
            case 2:
                processResponse(intent);
                break;
            case 3:
                //验证失败
                String tag = getFragmentTag(keyViewPager.getId(), keyViewPager.getCurrentItem());
                //获取Fragment
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                String mac = intent.getStringExtra("return_data");
                if (fragment != null && fragment instanceof StateListener) {
                    StateListener keyFragment = (StateListener) fragment;
                    // The centered toast appears only when the fragment's onValidate returns true
                    // for the MAC. A KeyFragment has the lock disabled either way.
                    if (keyFragment.onValidate(mac)) {
                        Toast toast = Toast.makeText(this, R.string.verify_error_lock, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    if (fragment != null && fragment instanceof KeyFragment) {
                        KeyFragment keyFragment1 = (KeyFragment) fragment;
                        keyFragment1.disableLock(mac);
                    }
                }
                break;
            default:
                onStatusChanged(errorCode);
                break;
        }
    }

    @Override
    public void onLockLost(String mac) {
        Toast.makeText(this, R.string.ble_disconnect_success, Toast.LENGTH_SHORT).show();
        // A lost lock refreshes the whole page set, including the empty-layout case.
        onDeviceListChanged();
    }

    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);
    }

    /**
     * Clamps index into the key range: -2 becomes 0, and 5 with 3 keys becomes 2. After 100 ms it
     * shows the shake or the plain status text, according to that device's shake setting in the
     * database. An empty list returns without posting anything.
     */
    public void updateStatusText(int index) {
        if (keyBeans == null || keyBeans.size() <= 0)
            return;
        if (0 > index) {
            index = 0;
        } else if (index >= keyBeans.size()) {
            index = keyBeans.size() - 1;
        }
        // Copied to a final local so the delayed runnable can capture the clamped value.
        final int position = index;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyBean keyBean = keyBeans.get(position);
                DeviceBean bean = DeviceDbHelper.getInstance()
                        .findByMacAddress(keyBean.getAddress());
                if (bean != null && bean.getShakeToOpen()) {
                    mStatusTextView.setText(R.string.status_text_shake_gestrue);
                } else {
                    mStatusTextView.setText(R.string.status_text_gestrue);
                }
            }
        }, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every handled request sets isResponse first. Requests 203, 12 and 204 reload through
        // initData, which then skips doResume's checks.
        switch (requestCode) {
            case 203:
                isResponse = true;
                initData();//刷新设备列表
                break;
            case 12:
                isResponse = true;
                initData();
                break;
            case 204:
                isResponse = true;
                initData();
                break;
            // Request 201 is the add-lock screen. RESULT_OK rebuilds with the new key selected;
            // any other result restores the dot indicator that onClick set to -2.
            case 201:
                isResponse = true;
                if (resultCode == RESULT_OK) {
                    createLockOrEdit();
                } else {
                    Ble4thApplication.getInstance().isGestureActive = false;
                    if (pageIndicator != null) {
                        pageIndicator.onPageSelected(keyViewPager.getCurrentItem());
                    }
                }
                break;
            case 202:
                isResponse = true;//不执行doResume();
                // Result code 112 goes through onDeviceListChanged. Otherwise the pager is rebuilt
                // at the position_change page when that extra is present, and at page 0 when it is
                // absent.
                if (resultCode == 112) {
                    onDeviceListChanged();
                } else if (data != null && data.hasExtra("position_change")) {
                    int position = data.getIntExtra("position_change", 0);
                    initpagerview(position);
                    selectPage(position);
                } else {
                    initpagerview();
                    selectPage(0);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        //快速双击按钮
        if (BleUtils.isRapidClick()) {
            return;
        }
        int id = view.getId();
        Intent intent = new Intent();
        switch (id) {
            case R.id.settingsImageLeft:
            case R.id.settingsImageRight:
                settingImageClick();
                break;
            case R.id.addKeyText:
            case R.id.addImageLeft:
            case R.id.addImageRight:
                // With 5 or more stored devices, a WaitDialog is shown and the add screen is not
                // opened. Otherwise AddDoorActivity starts with request 201, and the dot indicator
                // holds -2 until the result arrives.
                if (DeviceDbHelper.getInstance().getAllDevices().size() >= 5) {
                    showWaitDialog();
                } else {
                    intent.setClassName(this, AddDoorActivity.class.getName());
                    startActivityForResult(intent, 201);
                    if (pageIndicator != null)
                        pageIndicator.onPageSelected(-2);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on and lets the content draw behind a translucent status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        // initViews must come first because initData reads and toggles the views it finds.
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the shake listener on every resume; together with onStop, this means shakes
        // are detected only while the activity is started.
        addViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // mSensorManager is always set here, because onResume, which calls addViews, runs before
        // every onStop.
        mSensorManager.unregisterListener(mSensorEvent);
    }
}
