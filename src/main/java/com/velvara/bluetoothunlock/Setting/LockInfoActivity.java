/*
 * Shows a lock's lock-side and Bluetooth-side version strings taken from the launching intent, and
 * runs a firmware upgrade over Bluetooth for devices whose stored type is 3. The sure button
 * starts a cloud check (checkCloudUpgrade), which leads to a storage-permission check, then
 * startCloudDownload; its DownloadCallback posts to messageHandler, and readUpgradeFile then
 * compares versions and sets upgrage_enable. After the user confirms, onBleReturnData calls
 * sendFirmwareFile, which sends the size and checksum header. handleUserManagerIntent then answers
 * each lock reply (113, 115, 117) by sending the next firmware slice or showing the result.
 * upgrage_enable is shared by every send method to choose among data, data1 and data2, while
 * cancel and the Timeout runnable stop the transfer with command 116.
 */
package com.velvara.bluetoothunlock.Setting;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.company.NetSDK.CB_fCloudDownload_Process_callback;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_IN_CLOUD_UPGRADER_CHECK;
import com.company.NetSDK.NET_IN_CLOUD_UPGRADER_DOWN;
import com.company.NetSDK.NET_OUT_CLOUD_UPGRADER_CHECK;
import com.company.NetSDK.NET_OUT_CLOUD_UPGRADER_DOWN;
import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Main.command.DecryptCommand;
import com.velvara.bluetoothunlock.Main.command.EncryptedCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.LongPressHelper;
import com.velvara.bluetoothunlock.Widget.BaseDialog;
import com.velvara.bluetoothunlock.Widget.CheckingDialog;
import com.velvara.bluetoothunlock.Widget.ConfirmDialog6;
import com.velvara.bluetoothunlock.Widget.HintDialog;
import com.velvara.bluetoothunlock.Widget.KeyCountDialog;
import com.velvara.bluetoothunlock.Widget.LoadingDialog;
import com.velvara.bluetoothunlock.Widget.UpgradeProgressDialog;
import com.velvara.bluetoothunlock.ble.CommandFrame;
import com.velvara.bluetoothunlock.ble.DeviceConnection;
import com.velvara.bluetoothunlock.base.BluetoothLockManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 查看设备信息
 */
public class LockInfoActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LockInfoActivity.class.getSimpleName();
    /**
     * Request code 1 (cloud download) and request code 2 (sending the firmware) both ask for this
     * pair; only entry 0, write access, is checked before asking.
     */
    private static String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Payload length per firmware chunk, read as an unsigned byte from the lock's 113 reply, so it
     * ranges from 0 to 255; it stays 0 until that reply arrives.
     */
    private int packetSize = 0;

    /**
     * Byte count of the slice currently being sent, not of the whole file: for a 204800-byte file
     * it is 204800 in mode 1, 131072 in mode 3 and 73728 in mode 2.
     */
    private long firmwareLength = 0;
    /**
     * Fetched from the application in initData; every send method enqueues its frame here, so
     * nothing may be sent before initData has run.
     */
    private DeviceConnection bleManager;

    private String bleversion;// 蓝牙设备版本
    private String targetBleVersion;
    private String lockver;// 锁版本
    private String targetLockVersion;

    private DeviceBean deviceBean;
    private KeyBean keyBean;
    private String deviceType;// 设备类型

    /**
     * Shown while a cancel waits for the lock's 117 reply; it is dismissed by that reply or by the
     * 10-second fallback posted in the cancel listener.
     */
    private LoadingDialog waitDialog;// 请稍后对话框
    public ConfirmDialog6 actionDialog;
    private ImageView backFinishImg;

    private ImageView img_long_press_version;
    private TextView upgradeHint;
    private TextView sureTv;
    private RelativeLayout upgradeRel;
    private TextView lockversionTv;
    private TextView bleversionTv;
    private UpgradeProgressDialog upgradeProgressDialog;
    private String packageUrl;
    private CheckingDialog checkingDialog;
    private HintDialog permissionDialog;

    /**
     * Starts as the intent's UPGRADE_FILE_PATH; startCloudDownload swaps it for the download
     * target, which readUpgradeFile and sendFirmwareFile then read.
     */
    private String upgradeFilePath = "";
    /**
     * Whole firmware image, with data1 holding its first 128 KiB and data2 the rest; the block and
     * chunk builders take the one picked by upgrage_enable.
     */
    private byte[] data;
    private byte[] data1;
    private byte[] data2;

    // -1-未检测 0-无需升级 1/2/3-可升级
    private int upgrage_enable = -1;
    /**
     * 1 when the BLE step reported the success code, 2 when it timed out with no earlier success;
     * mode 2, or any SDK below Lollipop, sends chunks as EncryptedCommand, and other cases use
     * DecryptCommand.
     */
    private int upgradeMode = 0;
    /**
     * Set by the cancel button and cleared on each confirm; while true, the 113 and 115 replies
     * send no more data and the 117 reply only ends the wait dialog.
     */
    private boolean cancel = false;
    /**
     * Bound to the main looper, so Timeout and the cancel fallback run on the UI thread; onDestroy
     * clears it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean upgradeFinish = false;

    /**
     * Default name of the downloaded file; checkCloudUpgrade overwrites it with the last path
     * segment of the package URL.
     */
    private String fileName = "UpgradeASL72.bin";

    //8S未收到升级反馈，就停止升级
    private Runnable Timeout = new Runnable() {

        @Override
        public void run() {
            // Runs only when no 115 reply has arrived for 8 seconds, because each 115 reply
            // removes and re-posts it; it closes the progress dialog and sends 116 to stop the
            // transfer.
            if (upgradeProgressDialog != null) {
                upgradeProgressDialog.dismiss();
            }
            sendCommand(116);
        }
    };

    /**
     * Views must exist before initData writes the version labels into them, so initView runs
     * first; the keep-screen-on flag keeps the display awake during a long transfer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_lock_info);
        BleUtils.setStatusBarColor(this, R.color.lock_info_top_bg);

        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
        initData();
    }

    /**
     * Reads the key, the version strings, the target versions and the upgrade state from the
     * intent extras, and finds the stored device by the key's MAC address. In the non-formal
     * environment the lock version is shown without its first character, so "abcd" is shown as
     * "bcd". A version that is null, the text "null" or empty hides its label, and getExtras()
     * must not be null, because every extra is read through it.
     */
    private void initData() {
        if (getIntent() != null) {
            keyBean = getIntent().getExtras().getParcelable("key");
            deviceBean = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
            upgradeFilePath = getIntent().getExtras().getString("UPGRADE_FILE_PATH");
            upgrage_enable = getIntent().getExtras().getInt("UPGRAGE_ENABLE", -1);


            lockver = getIntent().getExtras().getString("lock_version");
            bleversion = getIntent().getExtras().getString("ble_version");

            deviceType = getIntent().getExtras().getString("DEVICE_TYPE");
            targetLockVersion = getIntent().getExtras().getString("target_lock_version");
            targetBleVersion = getIntent().getExtras().getString("target_ble_version");

            String str_ble_version = getResources().getString(R.string.ble_version);
            if (bleversion != null && !bleversion.equals("null") && !bleversion.equals("")) {
                bleversionTv.setVisibility(View.VISIBLE);
                bleversionTv.setText(str_ble_version + bleversion);
            } else {
                bleversionTv.setVisibility(View.GONE);
            }

            String str_lock_version = getResources().getString(R.string.lock_version);
            if (lockver != null && !lockver.equals("null") && !lockver.equals("")) {
                lockversionTv.setVisibility(View.VISIBLE);
                if (BleUtils.isFormalEnvironment(this)) {
                    lockversionTv.setText(str_lock_version + lockver);
                } else {
                    String tmpLockver = lockver;
                    String lock_output_version = tmpLockver.substring(1, tmpLockver.length());
                    lockversionTv.setText(str_lock_version + lock_output_version);
                }
            } else {
                lockversionTv.setVisibility(View.GONE);
            }
            updateUpgradeVisibility();
        }
        // Assigned last, so the version views are filled even before the Bluetooth manager is
        // available.
        bleManager = Ble4thApplication.getInstance().getKeyManager();
    }

    /**
     * Holding the version icon for 3000 ms flips the stored formal/test environment flag and
     * redraws the lock version label to match the new state.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        backFinishImg = (ImageView) findViewById(R.id.back_finish_img);
        backFinishImg.setOnClickListener(this);

        img_long_press_version = (ImageView) findViewById(R.id.img_long_press_version);
        Handler handler = new Handler();
        LongPressHelper.setLongPressListener(handler, img_long_press_version, 3000, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean isFormal = BleUtils.isFormalEnvironment(LockInfoActivity.this);
                BleUtils.setFormalEnvironment(LockInfoActivity.this, !isFormal);

                String str_lock_version = getResources().getString(R.string.lock_version);
                if (lockver != null && !lockver.equals("null") && !lockver.equals("")) {
                    // isFormal is the value before the flip, so false here means the app is now
                    // formal and shows the full version; when it was formal, the first character
                    // is dropped.
                    if (!isFormal) {
                        lockversionTv.setText(str_lock_version + lockver);
                    } else {
                        String tmpLockver = lockver;
                        String lock_output_version = tmpLockver.substring(1, tmpLockver.length());
                        lockversionTv.setText(str_lock_version + lock_output_version);
                    }
                }


                return true;
            }
        });

        upgradeHint = (TextView) findViewById(R.id.upgrade_hint);
        sureTv = (TextView) findViewById(R.id.sure_tv);
        sureTv.setOnClickListener(this);
        upgradeRel = (RelativeLayout) findViewById(R.id.update_rel);
        upgradeRel.setOnClickListener(this);
        lockversionTv = (TextView) findViewById(R.id.lock_version);
        bleversionTv = (TextView) findViewById(R.id.ble_version);

        upgradeProgressDialog = new UpgradeProgressDialog(this);
        //取消更新锁端版本
        upgradeProgressDialog.setCancelOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stop command goes out before cancel is set; any 115 reply that still arrives
                // finds cancel true and sends no more data.
                sendCommand(116);
                cancel = true;
                waitDialog.show();
                if (upgradeProgressDialog != null) {
                    upgradeProgressDialog.dismiss();
                }
                //处理--给等待对话框增加超时
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //如果超过10S还没收到锁端的回复，就直接提示停止更新成功
                        waitDialog.dismiss();
                        Toast.makeText(LockInfoActivity.this, R.string.lock_update_finish_success, Toast.LENGTH_SHORT).show();
                    }
                }, 10 * 1000);

            }
        });


        waitDialog = new LoadingDialog(this);
        waitDialog.setCancelable(true);

    }

    /**
     * Answers the BLE result that follows the user's confirmation: only the success code or the
     * timeout code goes on to sendFirmwareFile; any other code returns quietly. When storage
     * permission is missing, it asks with request code 2, and onRequestPermissionsResult then
     * resumes by sending the file.
     */
    @Override
    protected void onBleReturnData(Intent intent) {
        super.onBleReturnData(intent);
        int userKey = intent.getIntExtra("succeeded_info", 0);
        if (actionDialog != null) {
            actionDialog.dismiss();
        }
        if (userKey == BluetoothLockManager.successCode) {
            upgradeMode = 1;
            if (ContextCompat.checkSelfPermission(LockInfoActivity.this, PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(LockInfoActivity.this, PERMISSIONS, 2);
                return;
            }
        } else if (userKey == BluetoothLockManager.timeoutCode && upgradeMode != 1) {
            //超时时，只有在之前未成功时，才能改变upgradeMode
            upgradeMode = 2;
            if (ContextCompat.checkSelfPermission(LockInfoActivity.this, PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(LockInfoActivity.this, PERMISSIONS, 2);
                return;
            }
        } else {
            return;
        }

        sendFirmwareFile(upgradeFilePath);
    }

    /**
     * Drives the transfer one step per lock reply. 113 gives the chunk size and starts sending at
     * offset 0. 115 reports how many units have arrived and sends the next chunk, the last short
     * block, or 116 when past the end. 117 carries the final status in byte 5.
     */
    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);
        AppLog.debug(TAG, "lockinfo userManagerResponse");
        int command = intent.getIntExtra("command", 0x00);

        if (command == 113) {
            // 锁端返回每包数据大小
            byte[] recByte = intent.getByteArrayExtra("return_data");
            // Byte 7 of the 113 reply, masked to 0–255; a value of 0 still lets the first chunk be
            // built.
            packetSize = Integer.valueOf(recByte[7] & 0xff);
            boolean toUpdateFirmware = !cancel;
            if (toUpdateFirmware) {
                // The same SDK-and-mode test appears in the 115 branch, so one transfer always
                // uses one frame class.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || upgradeMode == 2) {
                    sendFirmwareChunk(114, 0);
                } else {
                    sendFirmwareChunkV2(114, 0);
                }
            }
        } else if (command == 115) {
            // 锁端返回已接收的包数
            byte[] recByte = intent.getByteArrayExtra("return_data");
            byte[] sendCount = new byte[2];
            // Bytes 5 and 6 of the reply are read as an unsigned 16-bit little-endian count, for
            // example 0x3C 0x00 giving 60.
            System.arraycopy(recByte, 5, sendCount, 0, 2);
            long nums = BleUtils.bytesToUint16LE(sendCount);
            // Progress is counted in 32-byte units from offset, so 60 reported gives an offset of
            // 64. With a 4096-byte slice, 64 × 32 = 2048 bytes are counted, progress is 2048, and
            // the bar shows 2048 × 100 / 4096 = 50.
            long offset = nums + 4;
            AppLog.debug(TAG, "offset = " + offset);
            long progress = firmwareLength - offset * 32;
            mHandler.removeCallbacks(Timeout);
            // Moves the 8-second deadline forward on every 115 reply, so Timeout fires only after
            // a quiet gap.
            mHandler.postDelayed(Timeout, 8 * 1000);
            boolean toUpdateFirmware = !cancel;
            if (toUpdateFirmware) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || upgradeMode == 2) {
                    // At least packetSize bytes left means a full chunk; 0 up to packetSize − 1
                    // means the final short block; a negative value means offset × 32 is past the
                    // slice, so 116 ends the transfer.
                    if (progress >= 0) {
                        if (progress >= packetSize) {
                            sendFirmwareChunk(114, offset);
                        } else {
                            sendFirmwareBlock(114, offset);
                        }
                    } else {
                        sendCommand(116);
                    }
                } else {
                    if (progress >= 0) {
                        if (progress >= packetSize) {
                            sendFirmwareChunkV2(114, offset);
                        } else {
                            sendFirmwareBlockV2(114, offset);
                        }
                    } else {
                        sendCommand(116);
                    }
                }
            }

            //更新进度条
            if (upgradeProgressDialog == null) {
                upgradeProgressDialog = new UpgradeProgressDialog(this);
            }
            // firmwareLength 0 means sendFirmwareFile has set no slice, and the check also keeps
            // the percentage from dividing by zero.
            if (firmwareLength != 0 && toUpdateFirmware) {
                upgradeProgressDialog.show();
                // Integer division truncates, so a 131072-byte slice at offset 14 gives 44800 /
                // 131072 = 0 percent.
                long percent = (offset * 32 * 100) / firmwareLength;
                upgradeProgressDialog.updateProgress(percent);
            }
        } else if (command == 117) {
            if (cancel) {
                // Clears both Timeout and the cancel fallback, so neither fires after this reply.
                mHandler.removeCallbacksAndMessages(null);
                waitDialog.dismiss();
                Toast.makeText(LockInfoActivity.this, R.string.lock_update_finish_success, Toast.LENGTH_SHORT).show();
                return;
            }
            if (upgradeProgressDialog != null) {
                upgradeProgressDialog.dismiss();
            }

            mHandler.removeCallbacks(Timeout);
            AppLog.debug(TAG, "REV_LOCK_VERSION_UPDATE_FINISH");
            byte[] recByte = intent.getByteArrayExtra("return_data");
            // Status 0 is success: the buttons are locked at the no-upgrade text, the row's click
            // listener is removed, and the labels are set to the target versions of the parts that
            // were sent.
            if (recByte[5] == 0) {
                AppLog.debug(TAG, "recByte[5] == 0)");
                upgradeFinish = true;
                Toast.makeText(LockInfoActivity.this, R.string.lock_update_finish, Toast.LENGTH_SHORT).show();
                sureTv.setText(getResources().getString(R.string.lock_upgrade_enable));
                sureTv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                upgradeRel.setOnClickListener(null);

                String str_lock_version = getResources().getString(R.string.lock_version);
                String str_ble_version = getResources().getString(R.string.ble_version);
                // The label updates follow the slice map used when sending: 1 updates both labels,
                // 3 only the Bluetooth version and 2 only the lock version.
                if (upgrage_enable == 1) {
                    lockversionTv.setText(str_lock_version + targetLockVersion);
                    bleversionTv.setText(str_ble_version + targetBleVersion);
                } else if (upgrage_enable == 3) {
                    bleversionTv.setText(str_ble_version + targetBleVersion);
                } else if (upgrage_enable == 2) {
                    lockversionTv.setText(str_lock_version + targetLockVersion);
                }
            } else if (recByte[5] == 1) {
                AppLog.debug(TAG, "recByte[5] == 1)");
                // Status 1 is reported as a stop when the user cancelled and no success came
                // first; otherwise it is reported as an upgrade error.
                if (cancel && !upgradeFinish) {
                    Toast.makeText(LockInfoActivity.this, R.string.lock_update_finish_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LockInfoActivity.this, R.string.lock_update_finish_error, Toast.LENGTH_SHORT).show();
                }

            } else if (recByte[5] == 2) {
                Toast.makeText(LockInfoActivity.this, R.string.lock_status, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 锁端和蓝牙端版本号是否都存在
     */
    public boolean isVersionValid() {
        // Only null and empty are rejected here; unlike the display checks, the text "null"
        // passes.
        return lockver != null && !lockver.equals("") && bleversion != null && !bleversion.equals("");
    }

    /**
     * 检测是否有新版本
     */
    public void checkCloudUpgrade(String deviceType) {
        // Builds the cloud upgrade query from fixed vendor, standard, serial-number, language and
        // tag values plus the device type and lock version, then asks INetSDK with a 3000 ms wait.
        // On success it stores the package URL and file name, then continues to the
        // storage-permission check. On failure it resets upgrage_enable to -1 and redraws the
        // button.
        NET_IN_CLOUD_UPGRADER_CHECK pstInParam = new NET_IN_CLOUD_UPGRADER_CHECK();
        pstInParam.emVendor = 2;//设备厂商(参见枚举EM_VENDOR_TYPE)
        pstInParam.emStandard = 1;//设备标准(参见枚举 NET_EM_STANDARD)

        // The last eight characters of lockver are parsed as yyyyMMdd, so a shorter version ends
        // the check without any query or message.
        if (lockver == null || lockver.length() < 8) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String buildstr = lockver.substring(lockver.length() - 8, lockver.length());
        try {
            Date d1 = sdf.parse(buildstr);
            Calendar c1 = Calendar.getInstance();
            c1.setTime(d1);
            c1.set(Calendar.DAY_OF_MONTH, c1.get(Calendar.DATE) - 1);
            String str = sdf.format(c1.getTime());

            // 编译时间固定为 2018-10-16 11:00:00
            pstInParam.stuBuild.dwYear = 2018;
            // The build time fields are filled only when the last eight characters parse as a
            // date; on ParseException they keep their defaults and the query still goes out.
            pstInParam.stuBuild.dwMonth = 10;
            pstInParam.stuBuild.dwDay = 16;
            Long.parseLong(str.substring(6, 8));
            pstInParam.stuBuild.dwHour = 11;
            pstInParam.stuBuild.dwMinute = 0;
            pstInParam.stuBuild.dwSecond = 0;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String url = "";
        // The formal/test flag, toggled by the long press in initView, picks which upgrade server
        // address is sent.
        if (BleUtils.isFormalEnvironment(this)) {
            url = "https://update.cloud.example:443";
        } else {
            url = "https://upgrade-test.cloud.example:443";
        }
        // Each string is copied into a fixed byte field of the request with no terminator added,
        // so the request is expected to start zero-filled.
        System.arraycopy(url.getBytes(), 0, pstInParam.szUrl, 0, url.getBytes().length);
        AppLog.debug(TAG, "url = " + url);

        BleUtils.bytesToHexString(pstInParam.szUrl);
        AppLog.debug(TAG, "devicetype = " + deviceType);
        System.arraycopy(deviceType.getBytes(), 0, pstInParam.szSerial, 0, deviceType.getBytes().length);//终端的系列号

        BleUtils.bytesToHexString(pstInParam.szSerial);

        AppLog.debug(TAG, "lockverstr = " + lockver);
        String lockverStr = lockver;
        System.arraycopy(lockverStr.getBytes(), 0, pstInParam.szSWVersion, 0, lockverStr.getBytes().length);//软件版本号

        BleUtils.bytesToHexString(pstInParam.szSWVersion);

        System.arraycopy("JJDHHUW122".getBytes(), 0, pstInParam.szSN, 0, "JJDHHUW122".getBytes().length);//设备SN
        System.arraycopy("Chn".getBytes(), 0, pstInParam.szLanguage, 0, "Chn".getBytes().length);//语言种类
        System.arraycopy("custom:00010".getBytes(), 0, pstInParam.szTag1, 0, "custom:00010".getBytes().length);//TAG1子类

        NET_OUT_CLOUD_UPGRADER_CHECK lpstOutParam = new NET_OUT_CLOUD_UPGRADER_CHECK();
        if (INetSDK.CloudUpgraderCheck(pstInParam, lpstOutParam, 3000)) {
            packageUrl = new String(lpstOutParam.szPackageUrl).trim();    // 升级包的下载地址
            String version = new String(lpstOutParam.szVersion).trim();//版本信息

            //解析下载地址，拿到保存到sdcard上的文件名字
            if (packageUrl != null && !packageUrl.equals("") && packageUrl.length() > 0) {
                // Keeps the part after the last slash, so "a/b/fw.bin" becomes "fw.bin"; a URL
                // with no slash is used whole.
                fileName = packageUrl.substring(packageUrl.lastIndexOf("/") + 1, packageUrl.length());
            }
            AppLog.debug(TAG, "是否有可升级软件：" + lpstOutParam.bHasNewVersion);
            AppLog.debug(TAG, "版本信息：" + version);
            AppLog.debug(TAG, "提醒设备升级的提示信息：" + new String(lpstOutParam.szAttention).trim());
            AppLog.debug(TAG, "升级包ID：" + new String(lpstOutParam.szPackageId).trim());
            AppLog.debug(TAG, "设备升级包的URL：" + packageUrl);

            checkStoragePermission(this);
        } else {
            AppLog.debug(TAG, "检查云端是否有可升级软件， 失败");
            AppLog.debug(TAG, "errorcode = " + INetSDK.GetLastError());
            upgrage_enable = -1;
            updateUpgradeVisibility();
        }
    }

    // 判断权限集合
    public void checkStoragePermission(Activity mActivity) {
        // With write access already granted, the download starts at once; otherwise an explanation
        // dialog comes first, and its confirm asks with request code 1.
        try {
            int hasStoragePermission = ContextCompat.checkSelfPermission(mActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
                // 没有某权限， 申请该权限
                requestStoragePermission();
            } else {
                // 用户已经授权，开始下载
                startCloudDownload();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestStoragePermission() {
        try {
            // The app's label resource is put into the hint text; if the package lookup fails, no
            // dialog appears and the download does not start.
            int labelResId = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.labelRes;
            String appName = getResources().getString(labelResId);
            permissionDialog = new HintDialog(LockInfoActivity.this, getString(R.string.permission_storage_hint, appName));
            permissionDialog.setPermissionCallback(new KeyCountDialog.PermissionCallback() {
                @Override
                public void onConfirm() {
                    ActivityCompat.requestPermissions(LockInfoActivity.this, PERMISSIONS, 1);
                }
            });
            permissionDialog.show();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始从云端下载
     */
    public void startCloudDownload() {
        // Needs the packageUrl stored by checkCloudUpgrade, and shows the failure toast without
        // it. The file is saved next to the current upgradeFilePath under fileName, and that new
        // path becomes upgradeFilePath for readUpgradeFile and sendFirmwareFile. Completion is
        // reported later through DownloadCallback, not by this call's return value.
        NET_IN_CLOUD_UPGRADER_DOWN pstInParam = new NET_IN_CLOUD_UPGRADER_DOWN();
        if (packageUrl == null || packageUrl.length() == 0) {
            Toast.makeText(LockInfoActivity.this, R.string.cloud_upgrade_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        System.arraycopy(packageUrl.getBytes(), 0, pstInParam.szPackageUrl, 0, packageUrl.getBytes().length);//升级包URL地址
        // getParent() of a bare name is null, which turns path into "null/".
        String path = new File(upgradeFilePath).getParent() + "/";

        File picPath = new File(path);
        if (!picPath.exists()) {
            try {
                Boolean ret = picPath.mkdirs();
                if (!ret) {
                    AppLog.debug(TAG, "App can't create path /mnt/sdcard/NetSDK/");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //如果存在则删除文件
        String pathSaveStr = path + fileName;
        upgradeFilePath = pathSaveStr;
        File file = new File(pathSaveStr);
        // An older file of the same name is deleted first, so readUpgradeFile reads only the new
        // download.
        if (file.exists()) {
            file.delete();
        }
        System.arraycopy(pathSaveStr.getBytes(), 0, pstInParam.szSaveFile, 0, pathSaveStr.getBytes().length);//保存的路径名称
        // The listener does no file work itself; it posts message 121212 so readUpgradeFile runs
        // on the thread that owns messageHandler.
        pstInParam.pfProcessCallback = DownloadCallback.create(new ProgressListener() {
            @Override
            public void onDownloadFinished() {
                Message message = messageHandler.obtainMessage();
                message.what = 121212;
                messageHandler.sendMessage(message);
            }
        });
        NET_OUT_CLOUD_UPGRADER_DOWN lpstOutParam = new NET_OUT_CLOUD_UPGRADER_DOWN();
        long flag = INetSDK.CloudUpgraderDownLoad(pstInParam, lpstOutParam);
        // A non-zero return only means the download started; the file is complete only when the
        // callback reports it.
        if (flag != 0) {
            AppLog.debug(TAG, "云下载升级软件, 成功");
        } else {
            AppLog.debug(TAG, "云下载升级软件， 失败");
            Toast.makeText(LockInfoActivity.this, R.string.cloud_upgrade_fail, Toast.LENGTH_SHORT).show();
        }

    }


    //回调函数
    public static class DownloadCallback implements CB_fCloudDownload_Process_callback {
        /**
         * Both fields are static, so every create call replaces the listener and instance used by
         * later invoke calls.
         */
        private static ProgressListener listener;
        private static DownloadCallback INSTANCE;

        private DownloadCallback() {
        }

        public static DownloadCallback create(ProgressListener progressListener) {
            INSTANCE = new DownloadCallback();
            listener = progressListener;

            return INSTANCE;
        }

        /**
         * Treats status 1 with nRet 100 as a finished download: it stops the upgrader on a new
         * thread and calls the listener on the callback's own thread. Every other status is only
         * logged.
         */
        @Override
        public void invoke(final long lUserID, final int emDownloadStatus, final double dbPercent, final int nRet) {
            AppLog.debug(TAG, emDownloadStatus + " / " + dbPercent + " /  " + nRet);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (emDownloadStatus == 1 && nRet == 100) {
                        INetSDK.CloudUpgraderStop(lUserID);
                    }
                }
            }).start();
            if (emDownloadStatus == 1 && nRet == 100) {
                listener.onDownloadFinished();
            }
        }
    }

    /**
     * The single hook DownloadCallback uses to report a finished download to the activity.
     */
    public interface ProgressListener {
        void onDownloadFinished();
    }


    /**
     * 发送固件文件
     */
    public void sendFirmwareFile(String filePath) {
        // Reads the whole file into data and splits it at 128 KiB. It then computes the 4-byte
        // little-endian size and checksum of the slice chosen by upgrage_enable and sends them as
        // the 112 header. With upgrage_enable at 0 or -1, no branch runs, so the header carries
        // two zeroed 2-byte arrays. An empty path returns at once, and read or open errors are
        // only printed.
        if (filePath == null || filePath.length() == 0) {
            return;
        }
        File file = new File(filePath);
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // 把文件读入数组
            data = new byte[in.available()];
            // A single read call with available() as the size expects the whole file to arrive at
            // once.
            in.read(data);


            //region 把bin拆分成两个：bin1(前128K)、bin2(剩余部分)
            data1 = new byte[128 * 1024];
            // Both copies use the fixed 128 × 1024 length, so the file must be at least that long.
            System.arraycopy(data, 0, data1, 0, 128 * 1024);
            data2 = new byte[data.length - 128 * 1024];
            System.arraycopy(data, 128 * 1024, data2, 0, data.length - 128 * 1024);
            //endregion

            //region 固件大小和校验
            byte[] firmwaresize = new byte[2];
            byte[] firmwarechecksum = new byte[2];

            // The chosen slice decides firmwareLength, which later bounds the progress checks in
            // the 115 branch.
            if (upgrage_enable == 1) {
                //固件大小检验
                ArrayList<Byte> lists = new ArrayList<Byte>();
                for (int i = 0; i < data.length; i++) {
                    lists.add(data[i]);
                }
                firmwareLength = lists.size();
                firmwaresize = BleUtils.longToBytesLE(4, firmwareLength);
                //固件校验
                firmwarechecksum = CommandBuilder.calculateChecksum(lists);
            } else if (upgrage_enable == 3) {
                //固件大小检验
                ArrayList<Byte> lists = new ArrayList<Byte>();
                // Mode 3 takes bytes 0 to 131071, the part that holds the Bluetooth version read
                // by readUpgradeFile.
                for (int i = 0; i < 128 * 1024; i++) {
                    lists.add(data[i]);
                }
                firmwareLength = lists.size();
                firmwaresize = BleUtils.longToBytesLE(4, firmwareLength);
                //固件校验
                firmwarechecksum = CommandBuilder.calculateChecksum(lists);
            } else if (upgrage_enable == 2) {
                //固件大小检验
                ArrayList<Byte> lists = new ArrayList<Byte>();
                // Mode 2 takes bytes from 131072 to the end, the part that holds the lock version
                // read at 131468.
                for (int i = 128 * 1024; i < data.length; i++) {
                    lists.add(data[i]);
                }
                firmwareLength = lists.size();
                firmwaresize = BleUtils.longToBytesLE(4, firmwareLength);
                //固件校验
                firmwarechecksum = CommandBuilder.calculateChecksum(lists);
            }
            //endregion

            sendFirmwareInfo(firmwaresize, firmwarechecksum, (byte) upgrage_enable);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 发送固件数据头
     */
    public void sendFirmwareInfo(byte[] firmwaresize, byte[] firmwarechecksum, byte upgageEnable) {
        // Sent once per transfer as command 112, frame type 14; the lock's 113 reply with the
        // chunk size is what starts the data chunks.
        CommandFrame commandFrame = new EncryptedCommand(this,
                112, keyBean.getAddress());
        commandFrame.setReady(true);
        commandFrame.setType((byte) 14);
        commandFrame.setSubType((byte) 112);
        commandFrame.setAddress(keyBean.getAddress());
        byte[] data = CommandBuilder.buildFirmwareInfo(firmwaresize, firmwarechecksum, upgageEnable);
        commandFrame.setData(data);
        bleManager.enqueue(commandFrame);
    }

    /**
     * 发送单条命令
     */
    public void sendCommand(int command) {
        // Builds a single frame with type 14, subtype equal to the command and a body from
        // CommandBuilder.buildCommand; it is used for 116 by Timeout, the cancel button and the
        // past-the-end case.
        CommandFrame commandFrame = new EncryptedCommand(this,
                command, keyBean.getAddress());
        commandFrame.setReady(true);
        commandFrame.setType((byte) 14);
        commandFrame.setSubType((byte) command);
        commandFrame.setAddress(keyBean.getAddress());
        commandFrame.setData(CommandBuilder.buildCommand(command));
        bleManager.enqueue(commandFrame);
    }

    /**
     * 发送固件数据块
     */
    public void sendFirmwareBlock(int command, long offset) {
        // Sends the final short block at offset from the slice chosen by upgrage_enable, as an
        // EncryptedCommand. Any mode other than 1, 2 or 3 returns without sending.
        CommandFrame commandFrame = new EncryptedCommand(this,
                command, keyBean.getAddress());
        commandFrame.setReady(true);
        commandFrame.setType((byte) 14);
        commandFrame.setSubType((byte) command);
        commandFrame.setAddress(keyBean.getAddress());
        byte[] data = null;

        if (upgrage_enable == 1) {
            data = CommandBuilder.buildFirmwareBlock(command, this.data, offset);
        } else if (upgrage_enable == 3) {
            data = CommandBuilder.buildFirmwareBlock(command, this.data1, offset);
        } else if (upgrage_enable == 2) {
            data = CommandBuilder.buildFirmwareBlock(command, this.data2, offset);
        } else {
            return;
        }
        commandFrame.setData(data);
        bleManager.enqueue(commandFrame);
    }

    /**
     * 发送固件数据块
     */
    public void sendFirmwareBlockV2(int command, long offset) {
        // Same as sendFirmwareBlock except that the frame is a DecryptCommand; it is used when
        // upgradeMode is 1 and the SDK is Lollipop or newer.
        CommandFrame commandFrame = new DecryptCommand(this,
                command, keyBean.getAddress());
        commandFrame.setReady(true);
        commandFrame.setType((byte) 14);
        commandFrame.setSubType((byte) command);
        commandFrame.setAddress(keyBean.getAddress());
        byte[] data = null;

        if (upgrage_enable == 1) {
            data = CommandBuilder.buildFirmwareBlock(command, this.data, offset);
        } else if (upgrage_enable == 3) {
            data = CommandBuilder.buildFirmwareBlock(command, this.data1, offset);
        } else if (upgrage_enable == 2) {
            data = CommandBuilder.buildFirmwareBlock(command, this.data2, offset);
        } else {
            return;
        }
        commandFrame.setData(data);
        bleManager.enqueue(commandFrame);
    }

    /**
     * 发送固件数据包
     */
    public void sendFirmwareChunk(int command, long offset) {
        // Sends a full chunk of packetSize bytes at offset from the selected slice as an
        // EncryptedCommand; it is used below Lollipop or in upgradeMode 2.
        CommandFrame commandFrame = new EncryptedCommand(this,
                command, keyBean.getAddress());
        commandFrame.setReady(true);
        commandFrame.setType((byte) 14);
        commandFrame.setSubType((byte) command);
        commandFrame.setAddress(keyBean.getAddress());
        byte[] data = null;

        if (upgrage_enable == 1) {
            data = CommandBuilder.buildFirmwareChunk(command, this.data, offset, packetSize);
        } else if (upgrage_enable == 3) {
            data = CommandBuilder.buildFirmwareChunk(command, this.data1, offset, packetSize);
        } else if (upgrage_enable == 2) {
            data = CommandBuilder.buildFirmwareChunk(command, this.data2, offset, packetSize);
        } else {
            return;
        }

        commandFrame.setData(data);
        bleManager.enqueue(commandFrame);
    }

    /**
     * 发送固件数据包
     */
    public void sendFirmwareChunkV2(int command, long offset) {
        // DecryptCommand form of sendFirmwareChunk; each caller picks this or the EncryptedCommand
        // form with the same SDK and mode test.
        CommandFrame commandFrame = new DecryptCommand(this,
                command, keyBean.getAddress());
        commandFrame.setReady(true);
        commandFrame.setType((byte) 14);
        commandFrame.setSubType((byte) command);
        commandFrame.setAddress(keyBean.getAddress());
        byte[] data = null;

        if (upgrage_enable == 1) {
            data = CommandBuilder.buildFirmwareChunk(command, this.data, offset, packetSize);
        } else if (upgrage_enable == 3) {
            data = CommandBuilder.buildFirmwareChunk(command, this.data1, offset, packetSize);
        } else if (upgrage_enable == 2) {
            data = CommandBuilder.buildFirmwareChunk(command, this.data2, offset, packetSize);
        } else {
            return;
        }

        commandFrame.setData(data);
        bleManager.enqueue(commandFrame);
    }

    /**
     * Runs after the download finishes. It loads the file into data, reads two 30-byte version
     * fields and compares them with the device's versions to set upgrage_enable, then redraws the
     * button or shows the invalid-file toast. Files too short for both fields, or with an empty
     * lock target, fall through to upgrage_enable 0.
     */
    private void readUpgradeFile() {
        byte[] readLockBuffer = new byte[30];
        byte[] readBleBuffer = new byte[30];
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        String str = upgradeFilePath;
        File file = new File(str);

        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // 把文件读入数组
            data = new byte[in.available()];
            in.read(data);
            ArrayList<Byte> lists = new ArrayList<Byte>();
            for (int i = 0; i < data.length; i++) {
                lists.add(data[i]);
            }
            firmwareLength = lists.size();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // 131498 is 131468 + 30, the end of the lock version field, so both reads stay inside
        // data.
        if (data != null && data.length > 131498) {
            // 从固件中读取蓝牙端和锁端的版本号
            System.arraycopy(data, 396, readBleBuffer, 0, 30);
            System.arraycopy(data, 131468, readLockBuffer, 0, 30);

            String firmversionLock = new String(readLockBuffer);
            String firmversionBle = new String(readBleBuffer);

            targetLockVersion = BleUtils.convertDateString(firmversionLock);
            targetBleVersion = BleUtils.convertDateString(firmversionBle);

            AppLog.debug(TAG, "lockverFromFileStr = " + targetLockVersion + "   lockver = " + lockver);
            AppLog.debug(TAG, "bleverFromFileStr = " + targetBleVersion + "   bleversion = " + bleversion);

            if (!targetLockVersion.equals("") && lockver != null && !lockver.equals("")
                    && bleversion != null && !bleversion.equals("")) {
                // A match on the lock side only needs the first 128 KiB (mode 3), because the
                // Bluetooth version sits there; a match on the Bluetooth side only needs the rest
                // (mode 2); no match means the whole image (mode 1).
                boolean lockSame = targetLockVersion.equals(lockver);
                boolean bleSame = targetBleVersion.equals(bleversion);
                // 0-无需升级 1-全部升级 3-只升级前128K 2-只升级剩余部分
                if (lockSame && bleSame) {
                    upgrage_enable = 0;
                } else if (lockSame) {
                    upgrage_enable = 3;
                } else if (bleSame) {
                    upgrage_enable = 2;
                } else {
                    upgrage_enable = 1;
                }

                AppLog.debug(TAG, "upgrage_enable = " + upgrage_enable);

                if (isVersionValid()) {
                    updateUpgradeVisibility();
                } else {
                    Toast.makeText(LockInfoActivity.this, R.string.upgrade_file_invalid, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }

        // Reached when the file was too short, when no lock target was found, or when a device
        // version was missing; the button then shows no upgrade.
        upgrage_enable = 0;
        if (isVersionValid()) {
            updateUpgradeVisibility();
        } else {
            Toast.makeText(LockInfoActivity.this, R.string.upgrade_file_invalid, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only mHandler is cleared here, which stops Timeout and the cancel fallback from firing after
     * the screen closes.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * isRapidClick filters repeated taps. In the -1 state, sure_tv checks the cloud, or shows the
     * checking dialog when offline; in the 0 state it does nothing; in other states, and from the
     * upgrade row, it asks for confirmation.
     */
    @Override
    public void onClick(View v) {
        if (BleUtils.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.back_finish_img:
                finish();
                break;
            case R.id.sure_tv:
                if (upgrage_enable == -1) {
                    // A null or empty deviceType makes the tap do nothing, because the cloud query
                    // needs it as the serial.
                    if (deviceType != null && !deviceType.equals("")) {
                        if (BleUtils.isNetworkConnected(LockInfoActivity.this)) {
                            checkCloudUpgrade(deviceType);
                        } else {
                            upgrage_enable = -1;
                            showCheckingDialog();
                            updateUpgradeVisibility();
                        }
                    }
                } else if (upgrage_enable == 0) {
                    return;
                } else {
                    upgradeHint.setVisibility(View.GONE);
                    actionDialog = new ConfirmDialog6(LockInfoActivity.this, new BaseDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // Confirming does nothing but show a toast below API 22. Otherwise it
                            // clears cancel and upgradeFinish, then stops scanning, requests the
                            // MTU and disconnects; the transfer itself begins when onBleReturnData
                            // receives a success or timeout code.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                                Toast.makeText(LockInfoActivity.this, R.string.lock_version_api22, Toast.LENGTH_SHORT).show();
                            } else {
                                cancel = false;
                                upgradeFinish = false;
                                bleManager.stopScan();
                                bleManager.requestMtu();
                                bleManager.disconnect();
                            }
                        }

                        @Override
                        public void onCancel() {
                            actionDialog.dismiss();
                        }
                    });
                    actionDialog.show();
                }

                break;
            case R.id.update_rel:
                upgradeHint.setVisibility(View.GONE);
                actionDialog = new ConfirmDialog6(LockInfoActivity.this, new BaseDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                            Toast.makeText(LockInfoActivity.this, R.string.lock_version_api22, Toast.LENGTH_SHORT).show();
                        } else {
                            cancel = false;
                            upgradeFinish = false;
                            bleManager.stopScan();
                            bleManager.requestMtu();
                            bleManager.disconnect();
                        }
                    }

                    @Override
                    public void onCancel() {
                        actionDialog.dismiss();
                    }
                });
                actionDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * The dialog cannot be dismissed with back, and a new instance is made on every call.
     */
    public void showCheckingDialog() {
        checkingDialog = new CheckingDialog(LockInfoActivity.this);
        checkingDialog.setCancelable(false);
        checkingDialog.show();
    }

    /**
     * deviceBean comes from the database lookup in initData and must not be null here; only
     * devices whose type equals 3 show the upgrade row.
     */
    private void updateUpgradeVisibility() {
        if (deviceBean.getDeviceType() == 3) {
            upgradeRel.setVisibility(View.VISIBLE);
            updateUpgradeButton();
        } else {
            upgradeRel.setVisibility(View.GONE);
        }
    }

    /**
     * For -1 and 0, the row's click listener is removed, so only sure_tv reacts; for states 1 to
     * 3, both views get the activity as listener and the hint is shown.
     */
    private void updateUpgradeButton() {
        if (upgrage_enable == -1) {
            upgradeHint.setVisibility(View.GONE);
            sureTv.setText(getResources().getString(R.string.check_upgrade));
            Drawable drawable = getResources().getDrawable(R.drawable.ic_next_normal);
            sureTv.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        } else if (upgrage_enable == 0) {
            upgradeHint.setVisibility(View.GONE);
            sureTv.setText(getResources().getString(R.string.lock_upgrade_enable));
            sureTv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            upgradeHint.setVisibility(View.VISIBLE);
            sureTv.setText(R.string.lock_upgrade_enable_true);
            Drawable drawable = getResources().getDrawable(R.drawable.btn_arrow_normal);
            sureTv.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            upgradeRel.setOnClickListener(LockInfoActivity.this);
            sureTv.setOnClickListener(LockInfoActivity.this);
            return;
        }
        upgradeRel.setOnClickListener(null);
    }

    /**
     * Request code 1 resumes the cloud download and request code 2 resumes sending the firmware; a
     * denial leaves the flow stopped with no message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCloudDownload();
        }
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendFirmwareFile(upgradeFilePath);
        }
    }

    /**
     * Created with no looper argument during construction, so it is bound to the activity's UI
     * thread; message 121212 comes only from the download listener.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 121212) {
                //下载完成，读取升级文件
                readUpgradeFile();
            }
        }
    };
}
