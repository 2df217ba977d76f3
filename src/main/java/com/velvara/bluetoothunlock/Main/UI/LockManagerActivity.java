/*
 * Runs the settings screen for one paired lock, received as a parcelable "key", letting the user
 * rename it, pin it, flip its shake-to-open flag, unbind it, open protected sub-screens after a
 * login screen, and check for firmware upgrades. Unbinding enqueues an encrypted command and ends
 * in finishDelete, reached either through handleUserManagerIntent or through a 6-second fallback
 * broadcast caught by BleErrorReceiver. The upgrade check is a chain of replies: BLE version, then
 * for type 3 devices the lock version and device type, then a cloud check, a download and a file
 * read, ending in LockInfoActivity. Once-only flags guard each reply and are reset in onResume.
 */
package com.velvara.bluetoothunlock.Main.UI;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.company.NetSDK.CB_fCloudDownload_Process_callback;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_IN_CLOUD_UPGRADER_CHECK;
import com.company.NetSDK.NET_IN_CLOUD_UPGRADER_DOWN;
import com.company.NetSDK.NET_OUT_CLOUD_UPGRADER_CHECK;
import com.company.NetSDK.NET_OUT_CLOUD_UPGRADER_DOWN;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.KeyManage.KeyManageActivity;
import com.velvara.bluetoothunlock.KeyManage.ResetAdminPwdActivity;
import com.velvara.bluetoothunlock.KeyManage.UserLoginActivity;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Main.command.EncryptedCommand;
import com.velvara.bluetoothunlock.Main.command.SilentCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.Setting.LockInfoActivity;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.PreferenceUtils;
import com.velvara.bluetoothunlock.Widget.BaseDialog;
import com.velvara.bluetoothunlock.Widget.ConfirmDialog;
import com.velvara.bluetoothunlock.Widget.HintDialog;
import com.velvara.bluetoothunlock.Widget.KeyCountDialog;
import com.velvara.bluetoothunlock.Widget.LoadingDialog;
import com.velvara.bluetoothunlock.base.BluetoothLockManager;
import com.velvara.bluetoothunlock.ble.CommandFrame;
import com.velvara.bluetoothunlock.ble.ConnectionListener;
import com.velvara.bluetoothunlock.ble.DeviceConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class LockManagerActivity extends BaseActivity implements View.OnClickListener, ConnectionListener {

    private TextView lockNameView;
    /**
     * These five rows, with the matching text views below, are the ones enableRows and disableRows
     * grey out and lock. The name row, both toggles and the unbind view stay usable whatever the
     * connection state.
     */
    private RelativeLayout nameRow, recordRow, patternRow, keyManageRow, resetPwdRow, upgradeRow;
    private TextView recordText, patternText, keyManageText, resetPwdText, upgradeText;
    /**
     * Set from the stored defaultKey and shakeToOpen flags in loadDeviceInfo. A ToggleButton flips
     * its own checked state on click, so togglePin and toggleEnabled only update the database.
     */
    private ToggleButton topToggle, enabledToggle;
    private TextView unbindView;

    /**
     * Index of this lock in the stored key order. It starts from the key's level, is rewritten by
     * togglePin, and is handed back to the caller as "position_change" on every back exit.
     */
    private int position = 0;
    /**
     * A toast with a custom layout whose text is set through toastText. finishDelete reuses it for
     * both the success and the failure message.
     */
    private Toast toast;
    private TextView toastText;

    private BleErrorReceiver errorReceiver;
    private ConfirmDialog confirmDialog;

    /**
     * Bound to the main looper. It carries the unbind fallback (bleErrorRunnable), the upgrade
     * timeout (timeoutRunnable) and the delayed download after a permission grant.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The application-wide connection, assigned in loadDeviceInfo and only when keyBean is
     * non-null. Every send, enqueue and write in this class goes through it.
     */
    private DeviceConnection bleManager;

    private KeyBean keyBean;
    private LoadingDialog loadingDialog;
    private DeviceBean deviceBean = null;
    /**
     * The "version" preferences, keyed by lock MAC address. They serve as the lock version
     * whenever the version is not read from the device.
     */
    private SharedPreferences versionPrefs;
    /**
     * Package URL from the cloud check. When it is null or empty, downloadUpgrade skips the
     * download and opens the info screen with no upgrade.
     */
    private String upgradeUrl;
    /**
     * Name of the package file under /sdcard/NetSDK/. checkCloudUpgrade replaces it with the last
     * path segment of the package URL, so a URL ending in "/pkg/a.bin" gives "a.bin".
     */
    private String upgradeFileName = "UpgradeASL72.bin";
    /**
     * Flag passed to LockInfoActivity as "UPGRAGE_ENABLE". It is set to 0 when there is nothing to
     * do, 1 when both file versions differ, 2 when only the BLE version matches, 3 when only the
     * lock version matches, and -1 when the check or the download fails.
     */
    private int upgradeEnable = 0;
    /**
     * These four flags make each version or type reply run its step once per visit, so repeated
     * replies do not restart the chain. onResume clears them.
     */
    private boolean bleVersionReceived = false;
    private boolean lockVersionReceived = false;
    private boolean deviceTypeReceived = false;
    private boolean thirdLockVersionReceived = false;
    /**
     * Whole contents of the downloaded package, filled by checkUpgradeFile. It is left null when
     * the file cannot be read.
     */
    private byte[] fileBytes;
    private String deviceType;
    /**
     * lockVersion and bleVersion come from the device or from preferences; the two target versions
     * are parsed out of the downloaded package. All four start null, and openLockInfo passes them
     * on as they are.
     */
    private String lockVersion, bleVersion, targetLockVersion, targetBleVersion;

    /**
     * Created with no looper argument during field initialisation, so it posts to the thread that
     * built the activity. The download callback sends message 121212 here, which moves
     * checkUpgradeFile off the SDK's callback thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler downloadHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 121212){
                checkUpgradeFile();
            }
        }
    };
    private HintDialog permissionDialog;

    /**
     * Same target screen as openKeyManage, but it passes the key returned by the login screen
     * instead of this lock's key.
     */
    private void openKeyDetail(KeyBean keyBean) {
        Intent intent = new Intent(this, KeyManageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key", keyBean);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Clears the preference file named after the MAC address followed by "origin_key_new".
     * finishDelete calls it during unbind.
     */
    private void clearOriginKey(String mac) {
        PreferenceUtils.clearPreferences(this, mac + "origin_key_new");
    }

    /**
     * Broadcasts the error action with key_error 12, which BleErrorReceiver turns into
     * finishDelete. showDeleteDialog posts it 6 seconds after unbinding, so the delete completes
     * even if the device never replies. The receiver is registered only between onResume and
     * onPause.
     */
    private Runnable bleErrorRunnable = new Runnable() {
        @Override
        public void run() {
            Intent bleReturnIntent = new Intent("com.velvara.bluetoothunlock.action.BLEERROR");
            bleReturnIntent.putExtra("key_error", 12);
            sendBroadcast(bleReturnIntent);
        }
    };


    /**
     * Posted 20 seconds after the upgrade row is clicked and removed by openLockInfo. If the
     * version chain stalls, it shows a hint toast and drops the loading dialog.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(LockManagerActivity.this, R.string.check_update_user_manual_toast, Toast.LENGTH_SHORT).show();
            loadingDialog.dismiss();

        }
    };

    /**
     * Codes 4 and 6 send a SilentCommand with code 3 to this lock; code 4 skips it while the app
     * is in the background. Codes 5 and 8 enable the rows and 9 disables them. Any other code,
     * including the default 1 from onIntentReceived, does nothing.
     */
    @Override
    public void onStatusChanged(int state) {
        CommandFrame command;
        switch (state){
            case 4:
                if (Ble4thApplication.isAppInBackground(LockManagerActivity.this)){

                } else {
                    // getLockAddress returns keyBean's address, so the setAddress call repeats the
                    // address the command was built with.
                    command = new SilentCommand(this, 3, getLockAddress());
                    command.setAddress(keyBean.getAddress());
                    bleManager.send(command);
                }
                break;
            case 5:
                enableRows();
                break;
            case 6:
                command = new SilentCommand(this, 3, getLockAddress());
                command.setAddress(keyBean.getAddress());
                bleManager.send(command);
                break;
            case 8:
                enableRows();
                break;
            case 9:
                disableRows();
                break;
        }
    }

    // Downloads the upgrade package, asking for storage access first if needed.
    public void checkStoragePermission(Activity activity) {
        try {
            // Only the write permission is checked. When it is missing, the dialog's confirm
            // button asks for both storage permissions with request code 1, and
            // onRequestPermissionsResult resumes the download.
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog();
            }else {
                downloadUpgrade();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Ends an unbind. It drops the loading dialog, cancels the fallback, sends a silent command,
     * clears the stored origin key and deletes the database row. On success it returns result 112
     * and finishes; on failure it stays on screen. Either way a toast reports the outcome.
     */
    private void finishDelete() {
        loadingDialog.dismiss();
        mainHandler.removeCallbacks(bleErrorRunnable);

        // Same SilentCommand form that onStatusChanged sends for codes 4 and 6, built from the
        // key's address.
        CommandFrame command = new SilentCommand(this, 3, keyBean.getAddress());
        command.setAddress(keyBean.getAddress());
        bleManager.send(command);

        DeviceBean device = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
        clearOriginKey(keyBean.getAddress());
        if (DeviceDbHelper.getInstance().deleteDevice(device)) {
            toastText.setText(R.string.key_delete_success);
            bleManager.setName(keyBean.getAddress());
            // Posted rather than called directly, so the toast at the end of this method is shown
            // before the activity finishes.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setResult(112);
                    finish();
                }
            });
        } else {
            toastText.setText(R.string.key_delete_fail);
        }
        toast.show();
    }

    /**
     * Reacts only to key_error 12, the value bleErrorRunnable broadcasts. A missing extra reads as
     * -1 and is ignored.
     */
    private class BleErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("key_error", -1) == 12) {
                finishDelete();
            }
        }
    }

    /**
     * Greys out the text and makes the five protected rows unclickable. onStatusChanged code 9 and
     * onResume call it when the lock is not usable.
     */
    private void disableRows() {
        recordText.setTextColor(getResources().getColor(R.color.tex_gray));
        patternText.setTextColor(getResources().getColor(R.color.tex_gray));
        keyManageText.setTextColor(getResources().getColor(R.color.tex_gray));
        resetPwdText.setTextColor(getResources().getColor(R.color.tex_gray));
        upgradeText.setTextColor(getResources().getColor(R.color.tex_gray));

        recordRow.setClickable(false);
        patternRow.setClickable(false);
        keyManageRow.setClickable(false);
        resetPwdRow.setClickable(false);
        upgradeRow.setClickable(false);
    }

    /**
     * The null check covers the case where no dialog has been built yet; the isShowing check skips
     * a dialog that is already gone.
     */
    private void dismissConfirmDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
    }

    /**
     * Mirror of disableRows: restores black text and clickability on the same five rows.
     */
    private void enableRows() {
        recordText.setTextColor(getResources().getColor(R.color.tex_black));
        patternText.setTextColor(getResources().getColor(R.color.tex_black));
        keyManageText.setTextColor(getResources().getColor(R.color.tex_black));
        resetPwdText.setTextColor(getResources().getColor(R.color.tex_black));
        upgradeText.setTextColor(getResources().getColor(R.color.tex_black));

        recordRow.setClickable(true);
        patternRow.setClickable(true);
        keyManageRow.setClickable(true);
        resetPwdRow.setClickable(true);
        upgradeRow.setClickable(true);
    }

    private String getLockAddress() {
        return keyBean.getAddress();
    }

    /**
     * Opened from onActivityResult once the login for request 132 succeeds.
     */
    private void openResetAdminPwd() {
        Intent intent = new Intent(this, ResetAdminPwdActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key", keyBean);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void openKeyManage() {
        Intent intent = new Intent(this, KeyManageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key", keyBean);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Ends every branch of the upgrade chain. It first cancels the 20-second timeout, then passes
     * both version pairs, the upgrade flag, the device type and the package path. The path is
     * built from the current upgradeFileName even when nothing was downloaded, and any value not
     * yet read arrives as null.
     */
    private void openLockInfo() {
        mainHandler.removeCallbacks(timeoutRunnable);
        Intent intent = new Intent(this, LockInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("lock_version", lockVersion);
        bundle.putString("ble_version", bleVersion);
        bundle.putString("target_lock_version", targetLockVersion);
        bundle.putString("target_ble_version", targetBleVersion);
        bundle.putInt("UPGRAGE_ENABLE", upgradeEnable);
        bundle.putString("DEVICE_TYPE", deviceType);
        bundle.putString("UPGRADE_FILE_PATH", "/sdcard/NetSDK/" + upgradeFileName);
        bundle.putParcelable("key", keyBean);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Opened after a successful login for request 133.
     */
    private void openRecord() {
        Intent intent = new Intent(this, RecordActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key", keyBean);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Opened after a successful login for request 134.
     */
    private void openPatternManage() {
        Intent intent = new Intent(this, PatternManageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key", keyBean);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The request code picks both the login title and, in onActivityResult, the screen opened
     * afterwards: 133 for records, 134 for patterns, 132 for the admin password reset and 1112 for
     * key management.
     */
    private void startUserLogin(int requestCode) {
        Intent intent = new Intent(this, UserLoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key", keyBean);
        bundle.putString("title", getRequestTitle(requestCode));
        intent.putExtras(bundle);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Maps the four request codes used by startUserLogin to their title strings. Any other code
     * falls to the default branch with resource id 0.
     */
    private String getRequestTitle(int requestCode) {
        int titleRes;
        switch (requestCode) {
            case 133:
                titleRes = R.string.rec_title;
                break;
            case 1112:
                titleRes = R.string.kmg_title;
                break;
            case 132:
                titleRes = R.string.rap_title;
                break;
            case 134:
                titleRes = R.string.pm_title;
                break;
            default:
                titleRes = 0;
                break;
        }
        return getResources().getString(titleRes);
    }

    /**
     * Loads nothing when no key was passed. With a database row, type 3 devices show the pattern
     * and password-reset rows and encrypted devices show the key-management row. Without a row,
     * the layout's own visibility stays in place.
     */
    private void loadDeviceInfo() {
        if (keyBean != null) {
            lockNameView.setText(keyBean.getName());
            position = keyBean.getLevel();
            bleManager = Ble4thApplication.getInstance().getKeyManager();

            deviceBean = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
            if (deviceBean != null) {
                topToggle.setChecked(deviceBean.getDefaultKey());
                enabledToggle.setChecked(deviceBean.getShakeToOpen());

                if (deviceBean.getDeviceType() == 3){
                    patternRow.setVisibility(View.VISIBLE);
                    resetPwdRow.setVisibility(View.VISIBLE);
                }else {
                    patternRow.setVisibility(View.GONE);
                    resetPwdRow.setVisibility(View.GONE);
                }

                if (deviceBean.getEncrypted()){
                    keyManageRow.setVisibility(View.VISIBLE);
                }else {
                    keyManageRow.setVisibility(View.GONE);
                }
            }

            // Loaded here so the upgrade paths can fall back to the lock version stored under this
            // MAC address.
            versionPrefs = getSharedPreferences("version", MODE_PRIVATE);
        }
    }

    /**
     * The loading dialog is created first because the BLE and upgrade callbacks dismiss it without
     * a null check. It cannot be cancelled by the user, so only the code paths dismiss it.
     */
    private void initViews() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);

        lockNameView = (TextView) findViewById(R.id.lock_name);

        nameRow = (RelativeLayout) findViewById(R.id.data_name);
        recordRow = (RelativeLayout) findViewById(R.id.record);

        recordText = (TextView)findViewById(R.id.record_text);
        patternText = (TextView)findViewById(R.id.pattern_text);
        keyManageText = (TextView)findViewById(R.id.key_manage_text);
        resetPwdText = (TextView)findViewById(R.id.reset_pwd_text);
        upgradeText = (TextView)findViewById(R.id.upgrade_text);
        enabledToggle = (ToggleButton) findViewById(R.id.key_handle);
        topToggle = (ToggleButton) findViewById(R.id.key_top);
        patternRow = (RelativeLayout) findViewById(R.id.pattern_manage);
        keyManageRow = (RelativeLayout) findViewById(R.id.key_manage);
        resetPwdRow = (RelativeLayout) findViewById(R.id.reset_pwd);
        upgradeRow = (RelativeLayout) findViewById(R.id.upgrade);

        unbindView = (TextView) findViewById(R.id.unbind);

        nameRow.setOnClickListener(this);
        recordRow.setOnClickListener(this);
        patternRow.setOnClickListener(this);
        keyManageRow.setOnClickListener(this);
        resetPwdRow.setOnClickListener(this);
        upgradeRow.setOnClickListener(this);

        // Returns RESULT_CANCELED together with the current position, the same as onBackPressed,
        // so the caller still learns the new order after a pin change.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("position_change", position);
                setResult(Activity.RESULT_CANCELED,i);
                finish();
            }
        });

        // The custom view replaces the default toast layout, so later text changes go through
        // toastText instead of Toast.setText.
        toast = Toast.makeText(this, R.string.operation_fail, Toast.LENGTH_SHORT);
        View layout = LayoutInflater.from(this).inflate(R.layout.bluetooth_custom_toast, null, false);
        toastText = (TextView) layout.findViewById(R.id.toast_text);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);

        enabledToggle.setOnClickListener(this);
        unbindView.setOnClickListener(this);
        nameRow.setOnClickListener(this);
        topToggle.setOnClickListener(this);
    }


    /**
     * Reads the downloaded package, takes a 30-byte version string at offset 396 for BLE and at
     * offset 131468 for the lock, and compares both with the device. The length check keeps both
     * copies inside the array, since 131468 + 30 = 131498. A missing, short or unreadable file, or
     * empty versions, give upgradeEnable 0. Either way the info screen opens only when hasVersions
     * holds; otherwise a version-error toast is shown.
     */
    private void checkUpgradeFile() {
        byte[] lockverbuffer = new byte[30];
        byte[] bleverbuffer = new byte[30];
        if(upgradeFileName != null && upgradeFileName.length() != 0) {
            File bfile = new File("/sdcard/NetSDK/" + upgradeFileName);
            FileInputStream in = null;
            fileBytes = null;
            try {
                in = new FileInputStream(bfile);

                // The buffer is sized by available() and filled with a single read call.
                fileBytes = new byte[in.available()];

                in.read(fileBytes);

                // Now convert the codes array to Arraylist
                ArrayList<Byte> byteArray = new ArrayList();
                for (int i = 0; i < fileBytes.length; i++) {
                    byteArray.add(fileBytes[i]);
                }
                int size = byteArray.size();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                fileBytes = null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A file of 131498 bytes or fewer skips the comparison and falls through to
            // upgradeEnable 0.
            if (fileBytes != null && fileBytes.length > (131498)) {
                System.arraycopy(fileBytes, 396, bleverbuffer, 0, 30);
                System.arraycopy(fileBytes, 131468, lockverbuffer, 0, 30);

                String lockverFromFileStr = new String(lockverbuffer);
                String bleverFromFileStr = new String(bleverbuffer);

                targetLockVersion = BleUtils.convertDateString(lockverFromFileStr);
                targetBleVersion = BleUtils.convertDateString(bleverFromFileStr);

                AppLog.debug("LockManagerActivity", "lockverFromFileStr = " + targetLockVersion + "   lockver = " + lockVersion);

                AppLog.debug("LockManagerActivity", "bleverFromFileStr = " + targetBleVersion + "   bleversion = " + bleVersion);

                loadingDialog.dismiss();

                // Compares only when all three strings are non-empty. The BLE target is compared
                // without an empty check; an empty target simply counts as a mismatch.
                if (!targetLockVersion.equals("") && lockVersion != null && !lockVersion.equals("") &&
                        bleVersion != null && !bleVersion.equals("")) {
                    boolean isLockEqual = targetLockVersion.equals(lockVersion);
                    boolean isBleEqual = targetBleVersion.equals(bleVersion);

                    // Example: the target lock version equals lockVersion but the target BLE
                    // version differs, so isLockEqual is true and isBleEqual false, giving
                    // upgradeEnable 3.
                    if (isLockEqual && isBleEqual) {
                        upgradeEnable = 0;
                    } else if (isLockEqual) {
                        upgradeEnable = 3;
                    } else if (isBleEqual) {
                        upgradeEnable = 2;
                    } else {
                        upgradeEnable = 1;
                    }

                    AppLog.debug("LockManagerActivity", "upgrage_enable = " + upgradeEnable);
                    if(hasVersions()) {
                        openLockInfo();
                    } else {
                        Toast.makeText(this,R.string.error_getversion,Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            }
            upgradeEnable = 0;
            if(hasVersions()) {
                openLockInfo();
            } else {
                Toast.makeText(this,R.string.error_getversion,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds an encrypted frame with code 99, always marked ready with type 14 and sub-type 99,
     * and queues it. The chain continues in onBleReturnData case 98, which parses a lock version
     * and asks for the device type.
     */
    private void requestThirdLockVersion() {
        CommandFrame frame = new EncryptedCommand(this, 99, keyBean.getAddress());
        frame.setAddress(keyBean.getAddress());
        frame.setData(CommandBuilder.buildThirdLockVersionRequest());

        frame.setReady(true);
        frame.setType((byte) 14);
        frame.setSubType((byte) 99);
        bleManager.enqueue(frame);
    }

    /**
     * On confirm, an enabled key sends a ready frame of type 14, sub-type 18 carrying open-command
     * data; otherwise it sends an unready frame carrying close-command data. The 6-second fallback
     * is re-armed on each confirm, and a reply with command 2 or 18 in handleUserManagerIntent
     * finishes sooner.
     */
    private void showDeleteDialog() {
        confirmDialog = new ConfirmDialog(this, new BaseDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                loadingDialog.show();

                EncryptedCommand command = new EncryptedCommand(LockManagerActivity.this,
                        18,
                        keyBean.getAddress());
                if(keyBean.isEnabled()) {
                    command.setReady(true);
                    command.setType((byte) 14);
                    command.setSubType((byte) 18);
                    command.setData(CommandBuilder.buildOpenCommand(LockManagerActivity.this));
                }
                else {
                    command.setReady(false);
                    command.setData(CommandBuilder.buildCloseCommand(LockManagerActivity.this));
                }
                command.setAddress(keyBean.getAddress());
                bleManager.enqueue(command);

                dismissConfirmDialog();
                mainHandler.removeCallbacks(bleErrorRunnable);
                mainHandler.postDelayed(bleErrorRunnable, 6000L);
            }
            @Override
            public void onCancel() {
                dismissConfirmDialog();
            }
        });
        confirmDialog.show();
    }


    /**
     * Puts the app's label from its package info into the explanation text. Only the dialog's
     * confirm button triggers the system permission request, with code 1.
     */
    private void showPermissionDialog(){
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            String appName = getResources().getString(labelRes);
            permissionDialog = new HintDialog(this, getString(R.string.assist_up, appName));
            permissionDialog.setPermissionCallback(new KeyCountDialog.PermissionCallback() {
                @Override
                public void onConfirm() {
                    ActivityCompat.requestPermissions(LockManagerActivity.this, storagePermissions, 1);
                }
            });
            permissionDialog.show();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both storage permissions are requested together, but onRequestPermissionsResult checks only
     * the first result.
     */
    private static String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * True only when both device versions are non-null and non-empty. checkUpgradeFile uses it to
     * decide between the info screen and an error toast.
     */
    public boolean hasVersions() {
        return lockVersion != null && !lockVersion.equals("") && bleVersion != null && !bleVersion.equals("");
    }

    /**
     * Pins or unpins this lock, then renumbers every stored key. Devices are sorted by keySort and
     * split into pinned and unpinned lists in that order; this lock moves to the head of the other
     * list. keySort is rewritten 0..n-1, pinned first, and position records this lock's new index.
     * Example: pinned [A,B], unpinned [C,D], this lock D: D is pinned to give [D,A,B] and [C], so
     * D=0, A=1, B=2, C=3 and position becomes 0.
     */
    private void togglePin() {
        ArrayList<DeviceBean> deviceList = DeviceDbHelper.getInstance().getAllDevices();
        // Collections.sort is stable, so devices with equal keySort keep their database order.
        Collections.sort(deviceList, new Comparator<DeviceBean>() {
            @Override
            public int compare(DeviceBean device1, DeviceBean device2) {
                if (device1.getKeySort() < device2.getKeySort()) {
                    return -1;
                } else if (device1.getKeySort() == device2.getKeySort()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        ArrayList<DeviceBean> topList = new ArrayList<DeviceBean>();
        ArrayList<DeviceBean> notTopList = new ArrayList<DeviceBean>();
        for (int i = 0, len = deviceList.size(); i < len; i++) {
            DeviceBean device = deviceList.get(i);
            if (device.getDefaultKey()) {
                topList.add(device);
            } else {
                notTopList.add(device);
            }
        }
        int ii = 0;
        DeviceBean currentDevice = null;
        // The loop does not break, so the last match wins; ii is its index in topList.
        for (int j = 0, len = topList.size(); j < len; j++) {
            if (keyBean.getAddress().equals(topList.get(j).getMacAddress())) {
                currentDevice = topList.get(j);
                ii = j;
            }
        }

        if (currentDevice == null) {
            for (int j = 0, len = notTopList.size(); j < len; j++) {
                if (keyBean.getAddress().equals(notTopList.get(j).getMacAddress())) {
                    currentDevice = notTopList.get(j);
                    ii = j;
                }
            }

            if (currentDevice != null) {
                currentDevice.setDefaultKey(true);
                topList.add(0, currentDevice);
                // ii was taken from notTopList before any change to it, so removing by index drops
                // exactly the device that was just pinned.
                notTopList.remove(ii);
            }

        } else {
            topList.remove(currentDevice);
            currentDevice.setDefaultKey(false);
            notTopList.add(0, currentDevice);
        }

        // When this lock has no database row, the lists are still renumbered and saved, and
        // position stays as it was.
        int count = 0;
        for (int i = 0, len = topList.size(); i < len; i++) {
            DeviceBean device = topList.get(i);
            device.setKeySort(count++);
            DeviceDbHelper.getInstance().updateDevice(device);
            if (keyBean.getAddress().equals(topList.get(i).getMacAddress())) {
                // count has already been incremented for this device, so count - 1 is its new
                // keySort.
                position = count - 1;
            }
        }

        for (int i = 0, len = notTopList.size(); i < len; i++) {
            DeviceBean device = notTopList.get(i);
            device.setKeySort(count++);
            DeviceDbHelper.getInstance().updateDevice(device);
            if (keyBean.getAddress().equals(notTopList.get(i).getMacAddress())) {
                position = count - 1;
            }
        }
    }

    /**
     * Finds the stored row with this lock's MAC, inverts its shake-to-open flag and saves it.
     * Nothing is written when no row matches.
     */
    private void toggleEnabled() {
        ArrayList<DeviceBean> deviceList = DeviceDbHelper.getInstance().getAllDevices();
        Collections.sort(deviceList, new Comparator<DeviceBean>() {
            @Override
            public int compare(DeviceBean device1, DeviceBean device2) {
                if (device1.getKeySort() < device2.getKeySort()) {
                    return -1;
                } else if (device1.getKeySort() == device2.getKeySort()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        DeviceBean currentDevice = null;
        for (int j = 0, len = deviceList.size(); j < len; j++) {
            if (keyBean.getAddress().equals(deviceList.get(j).getMacAddress())) {
                currentDevice = deviceList.get(j);
            }
        }

        if (currentDevice != null) {
            if (!currentDevice.getShakeToOpen()) {
                currentDevice.setShakeToOpen(true);
            } else {
                currentDevice.setShakeToOpen(false);
            }
            DeviceDbHelper.getInstance().updateDevice(currentDevice);
        }
    }

    /**
     * With no package URL it opens the info screen with flag 0. Otherwise it copies the URL into
     * the SDK's fixed byte buffer, makes sure /sdcard/NetSDK/ exists and deletes any old package,
     * so the file checkUpgradeFile later reads comes from this download. Completion arrives
     * through DownloadProgressCallback, then as message 121212 on downloadHandler, then in
     * checkUpgradeFile.
     */
    public void downloadUpgrade(){
        NET_IN_CLOUD_UPGRADER_DOWN net_in_cloud_upgrader_down = new NET_IN_CLOUD_UPGRADER_DOWN();
        if (upgradeUrl == null || upgradeUrl.length() == 0){
            loadingDialog.dismiss();
            upgradeEnable = 0;
            openLockInfo();
            return;
        }

        System.arraycopy(upgradeUrl.getBytes(), 0, net_in_cloud_upgrader_down.szPackageUrl, 0, upgradeUrl.getBytes().length);
        File file = new File("/sdcard/NetSDK/");
        // If the folder cannot be created, the flow ends at once with flag -1.
        if(!file.exists()){
            try {
                boolean mkdir = file.mkdirs();
                if(!mkdir){
                    AppLog.debug("LockManagerActivity", "App can't create path /mnt/sdcard/NetSDK/");
                    loadingDialog.dismiss();
                    upgradeEnable = -1;
                    openLockInfo();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String tempFilePath = "/sdcard/NetSDK/" + upgradeFileName;
        File tempFile = new File(tempFilePath);
        if(tempFile.exists()){
            tempFile.delete();
        }

        System.arraycopy(tempFilePath.getBytes(), 0, net_in_cloud_upgrader_down.szSaveFile, 0, tempFilePath.getBytes().length);
        net_in_cloud_upgrader_down.pfProcessCallback = DownloadProgressCallback.create(new DownloadListener() {
            @Override
            public void onComplete() {
                Message message = downloadHandler.obtainMessage();
                message.what = 121212;
                downloadHandler.sendMessage(message);

            }
        });

        NET_OUT_CLOUD_UPGRADER_DOWN out = new NET_OUT_CLOUD_UPGRADER_DOWN();
        // A non-zero return is taken as a started download and the method waits for the callback.
        // Zero ends the flow with flag -1.
        if(INetSDK.CloudUpgraderDownLoad(net_in_cloud_upgrader_down, out) != 0){
            AppLog.debug("LockManagerActivity", "云下载升级软件, 成功");
        }else {
            AppLog.debug("LockManagerActivity", "云下载升级软件， 失败");
            loadingDialog.dismiss();
            upgradeEnable = -1;
            openLockInfo();
        }
    }

    /**
     * Forwards key_error to onStatusChanged. A missing extra becomes 1, which matches no case
     * there.
     */
    @Override
    public void onIntentReceived(Intent intent) {
        onStatusChanged(intent.getIntExtra("key_error", 1));
    }

    /**
     * Writes the raw request straight to the connection instead of queueing a frame. The reply is
     * handled as command 5 in onBleReturnData.
     */
    public void requestBleVersion() {
        byte[] command = CommandBuilder.buildBleVersionRequest();
        bleManager.write(command);
    }

    /**
     * Command 2 or 18 in a user-manager broadcast is treated as the lock's answer to the unbind
     * command and completes the delete.
     */
    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);

        if(intent.hasExtra("command")){
            int command = intent.getIntExtra("command", 0);
            if ((command == 2) ||
                    (command == 18)) {
                finishDelete();
            }
        }
    }


    /**
     * Each case runs once per visit through its flag. The two length checks exit before setting
     * their flag, so a later well-formed reply is still processed.
     */
    @Override
    protected void onBleReturnData(Intent intent) {
        super.onBleReturnData(intent);
        int command = intent.getIntExtra("command", -1);
        byte[] str;
        switch (command){
            case 5:
                if(!bleVersionReceived) {
                    AppLog.debug("LockManagerActivity", "CMD_BLE_VERSION");
                    str = intent.getByteArrayExtra("return_data");
                    bleVersion = new String(str);
                    // Keeps at most 27 characters; a 40-byte reply keeps its first 27.
                    bleVersion = bleVersion.substring(0, Math.min(27, bleVersion.length()));
                    AppLog.debug("LockManagerActivity", "str = " +  bleVersion);
                    // Type 3 devices continue with the lock version request. Other types use the
                    // stored lock version and open the info screen straight away.
                    if (deviceBean.getDeviceType() == 3) {
                        requestThirdLockVersion();
                    } else {
                        loadingDialog.dismiss();
                        if (versionPrefs != null) {
                            lockVersion = versionPrefs.getString(keyBean.getAddress(), "");
                        }
                        openLockInfo();
                    }
                    bleVersionReceived = true;
                }
                break;
            case 97:
                if(!lockVersionReceived) {
                    loadingDialog.dismiss();
                    byte[] bytes = intent.getByteArrayExtra("return_data");
                    lockVersion = CommandBuilder.parse(bytes);

                    // For a key that is not enabled, the parsed version is replaced by the stored
                    // one and the info screen opens. For an enabled key, this case only records
                    // the version.
                    if (!keyBean.isEnabled()){
                        loadingDialog.dismiss();
                        if (versionPrefs != null) {
                            lockVersion = versionPrefs.getString(keyBean.getAddress(), "");
                        }
                        openLockInfo();
                    }
                    lockVersionReceived = true;
                }
                break;

            case 98:
                if(!thirdLockVersionReceived) {
                    AppLog.debug("LockManagerActivity", "REV_GET_LOCK_VERSION_THIRD_LOCK");
                    byte[] supportType = intent.getByteArrayExtra("return_data");
                    byte[] testBytes = new byte[27];
                    if (supportType == null || supportType.length < 5) {
                        break;
                    }
                    // Byte 4 holds the version length and the text starts at byte 5, capped at 27
                    // bytes and at what the reply holds. Example: length byte 20 in a 30-byte
                    // reply gives min(20, min(27, 25)) = 20 bytes, taken from bytes 5 to 24.
                    int versionLength = Math.min(supportType[4] & 0xFF,
                            Math.min(testBytes.length, supportType.length - 5));
                    System.arraycopy(supportType, 5, testBytes, 0, versionLength);
                    BleUtils.bytesToHexString(testBytes);

                    lockVersion = new String(testBytes, 0, versionLength);
                    AppLog.debug("LockManagerActivity","SL lockverstr = " + lockVersion);
                    requestDeviceType();
                    thirdLockVersionReceived = true;
                }
                break;

            case 100:
                if(!deviceTypeReceived) {
                    AppLog.debug("LockManagerActivity", "REV_GET_DEVICE_TYPE");
                    byte[] supportType = intent.getByteArrayExtra("return_data");
                    if (supportType == null || supportType.length < 6) {
                        break;
                    }
                    // Byte 5 holds the type length and the text starts at byte 6. Example: length
                    // byte 12 in a 15-byte reply gives min(12, 9) = 9 bytes.
                    int typeLength = Math.min(supportType[5] & 0xFF, supportType.length - 6);
                    byte[] testBytes = new byte[typeLength];
                    System.arraycopy(supportType, 6, testBytes, 0, typeLength);
                    deviceType = new String(testBytes);
                    // Without a network the cloud check is skipped and the info screen opens with
                    // flag -1.
                    if (BleUtils.isNetworkConnected(this)) {
                        checkCloudUpgrade(deviceType);
                    } else {
                        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();

                        upgradeEnable = -1;
                        openLockInfo();

                    }
                    deviceTypeReceived = true;
                }
                break;
        }
    }

    /**
     * Fills the SDK's check request from the lock version and device type, sends it with a wait
     * argument of 3000 and reads back the package URL. A newer version goes through the storage
     * check toward the download and returns early; no new version gives flag 0; a failed check
     * gives flag -1. The last two cases then open the info screen.
     */
    public void checkCloudUpgrade(String deviceType){
        NET_IN_CLOUD_UPGRADER_CHECK stIn = new NET_IN_CLOUD_UPGRADER_CHECK();
        String oldtime, newtime;
        stIn.emVendor = 2;
        stIn.emStandard = 1;
        AppLog.debug("LockManagerActivity","stIn.emVendor = " + stIn.emVendor);
        AppLog.debug("LockManagerActivity","stIn.emStandard = " + stIn.emStandard);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // The last eight characters of lockVersion are parsed as yyyyMMdd, and one day is
        // subtracted for the log. The calendar is lenient, so 20190301 becomes 20190228.
        oldtime = lockVersion.substring(lockVersion.length() - 8, lockVersion.length());
        Date date;

        try {
            date = sdf.parse(oldtime);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            int day = cal.get(Calendar.DATE);
            cal.set(Calendar.DATE, day - 1);
            newtime = sdf.format(cal.getTime());
            AppLog.debug("LockManagerActivity","newtime = " + newtime);

            stIn.stuBuild.dwYear = Long.parseLong("2018");
            stIn.stuBuild.dwMonth = Long.parseLong("10");
            stIn.stuBuild.dwDay = Long.parseLong("16");
            Long.parseLong(newtime.substring(6, 8));

            stIn.stuBuild.dwHour = Long.parseLong("11");// 11点更新
            stIn.stuBuild.dwMinute = Long.parseLong("0");
            stIn.stuBuild.dwSecond = Long.parseLong("0");

        } catch (ParseException e) {
            e.printStackTrace();
        }

        String url;
        // The server address depends on BleUtils.isFormalEnvironment.
        if(BleUtils.isFormalEnvironment(this)){
            url = "https://update.example:443";
        }else {
            url = "https://funcpaasupgrade.example:443";
        }
        System.arraycopy(url.getBytes(), 0, stIn.szUrl, 0, url.getBytes().length);
        AppLog.debug("LockManagerActivity", "url = " + url);

        AppLog.debug("LockManagerActivity", "devicetype = " + deviceType);
        // The strings are copied as default-charset bytes into the SDK's fixed-size byte fields.
        System.arraycopy(deviceType.getBytes(), 0, stIn.szSerial, 0, deviceType.getBytes().length);

        System.arraycopy(lockVersion.getBytes(), 0, stIn.szSWVersion, 0, lockVersion.getBytes().length);
        AppLog.debug("LockManagerActivity", "lockverstr = " + lockVersion);
        String sn = "JJDHHUW122";
        System.arraycopy(sn.getBytes(), 0, stIn.szSN, 0, sn.getBytes().length);

        String language = "Chn";
        System.arraycopy(language.getBytes(), 0, stIn.szLanguage, 0, language.getBytes().length);

        String tag = "custom:00010";
        System.arraycopy(tag.getBytes(), 0, stIn.szTag1, 0, tag.getBytes().length);

        AppLog.debug("LockManagerActivity", "upgrade prepare to start");

        NET_OUT_CLOUD_UPGRADER_CHECK stOut = new NET_OUT_CLOUD_UPGRADER_CHECK();
        boolean result = INetSDK.CloudUpgraderCheck(stIn, stOut, 3000);
        if (result) {
            // trim strips the trailing zero bytes of the fixed buffer along with any whitespace.
            upgradeUrl = new String(stOut.szPackageUrl).trim();
            String szVersion = new String(stOut.szVersion).trim();
            // Only a non-empty URL replaces the package file name; otherwise the previous name is
            // kept.
            if(upgradeUrl != null && !upgradeUrl.equals("") && upgradeUrl.length() > 0) {
                upgradeFileName = upgradeUrl;
                upgradeFileName = upgradeFileName.substring(upgradeFileName.lastIndexOf("/") + 1, upgradeUrl.length());
            }
            AppLog.debug("LockManagerActivity", "是否有可升级软件：" + stOut.bHasNewVersion);
            AppLog.debug("LockManagerActivity", "版本信息：" + szVersion);
            AppLog.debug("LockManagerActivity", "提醒设备升级的提示信息：" + new String(stOut.szAttention).trim());
            AppLog.debug("LockManagerActivity", "升级包ID：" + new String(stOut.szPackageId).trim());
            AppLog.debug("LockManagerActivity", "设备升级包的URL：" + upgradeUrl);

            // The early return leaves openLockInfo to the download or permission path.
            if(stOut.bHasNewVersion){
                checkStoragePermission(this);
                return;
            } else {
                loadingDialog.dismiss();
                upgradeEnable = 0;
            }

        } else {
            AppLog.debug("LockManagerActivity", "检查云端是否有可升级软件， 失败");
            AppLog.debug("LockManagerActivity", "errorcode = " + INetSDK.GetLastError());
            loadingDialog.dismiss();
            upgradeEnable = -1;
        }
        openLockInfo();
    }

    /**
     * Asks for the device type with code 96. Only an enabled key marks the frame ready with type
     * 14 and sub-type 96. The reply is handled as command 100 in onBleReturnData.
     */
    public void requestDeviceType() {
        CommandFrame frame = new EncryptedCommand(this, 96, keyBean.getAddress());

        if (keyBean.isEnabled()) {
            frame.setReady(true);
            frame.setType((byte) 14);
            frame.setSubType((byte) 96);
        }
        frame.setAddress(keyBean.getAddress());
        frame.setData(CommandBuilder.buildDeviceTypeRequest());
        bleManager.enqueue(frame);
    }

    /**
     * Logs the connect (2) and disconnect (4) states only; the row state itself is driven by
     * onStatusChanged.
     */
    @Override
    public void onStateChanged(int state) {
        super.onStateChanged(state);
        switch (state){
            case 4:
                AppLog.info("LockManagerActivity", "Open Door disconnected");
                break;
            case 2:
                AppLog.info("LockManagerActivity","Open Door connected");
                AppLog.debug("LockManagerActivity", "Open --------->open test BT_STATE_CONNECTED can click state");
                break;
        }
    }

    /**
     * Acts only on RESULT_OK. Request 200 applies the new name to both the header and the key
     * field. In case 1112 the local keyBean shadows the field: a key returned by the login screen
     * opens its detail, otherwise the key list opens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {
            Bundle bundle;
            String name;
            KeyBean keyBean;
            switch (requestCode) {
                case 200:
                    name = data.getStringExtra("name");
                    lockNameView.setText(name);
                    this.keyBean.setName(name);
                    break;
                case 133:
                    openRecord();
                    break;
                case 134:
                    openPatternManage();
                    break;
                case 1112:
                    bundle = data.getExtras();
                    keyBean = bundle.getParcelable("key");
                    if (keyBean != null) {
                        openKeyDetail(keyBean);
                    } else {
                        openKeyManage();
                    }
                    break;
                case 132:
                    openResetAdminPwd();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same exit as the back button in initViews, so the caller always receives the current
     * position.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        i.putExtra("position_change", position);
        setResult(Activity.RESULT_CANCELED,i);
        finish();
    }

    /**
     * grantResults[0] equal to 0 is PERMISSION_GRANTED, and the download then starts one second
     * later. A refusal opens the info screen with whatever flag is already set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 1){
            if(grantResults.length > 0 && grantResults[0] == 0){
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        downloadUpgrade();
                    }
                }, 1000);

            }else {
                openLockInfo();
            }
        }
    }

    /**
     * isRapidClick drops repeated taps before any dispatch. The upgrade row re-arms the 20-second
     * timeout. Type 1 devices use the stored lock version and open the info screen at once. Other
     * types ask for the BLE version, and type 3 also shows the loading dialog.
     */
    @Override
    public void onClick(View view) {
        if (BleUtils.isRapidClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.unbind:
                showDeleteDialog();
                break;

            case R.id.data_name:

                Intent nemaIntent = new Intent(this,EditNameActivity.class);
                Bundle nameBundle = new Bundle();
                nameBundle.putParcelable("key", keyBean);
                nemaIntent.putExtras(nameBundle);
                startActivityForResult(nemaIntent, 200);
                break;
            case R.id.key_handle:
                toggleEnabled();
                break;
            case R.id.key_top:
                togglePin();
                break;
            case R.id.record:
                startUserLogin(133);
                break;
            case R.id.pattern_manage:
                startUserLogin(134);
                break;
            case R.id.reset_pwd:
                startUserLogin(132);
                break;
            case R.id.key_manage:
                startUserLogin(1112);
                break;
            case R.id.upgrade:
                mainHandler.removeCallbacks(timeoutRunnable);
                mainHandler.postDelayed(timeoutRunnable, 20 * 1000);
                if (deviceBean.getDeviceType() == 1){
                    loadingDialog.dismiss();
                    if (versionPrefs != null) {
                        lockVersion = versionPrefs.getString(keyBean.getAddress(), "");
                    }
                    openLockInfo();
                }else {
                    if (deviceBean.getDeviceType() == 3) {
                        loadingDialog.show();
                    }
                    requestBleVersion();
                }
                break;
        }
    }

    /**
     * The key must be read before initViews and loadDeviceInfo, because loadDeviceInfo fills the
     * views from it and assigns bleManager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_manager);

        BleUtils.setStatusBarColor(this, R.color.color_7da3e6);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (getIntent() != null) {
            keyBean = getIntent().getParcelableExtra("key");
        }
        initViews();
        loadDeviceInfo();
    }

    /**
     * Unregisters the receiver that onResume registered, so the unbind fallback is only acted on
     * while the screen is in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(errorReceiver);

        loadingDialog.dismiss();
    }


    /**
     * The rows are enabled only when the connection is up and BluetoothLockManager accepts this
     * lock's address. Clearing the four flags lets each visit run the upgrade chain again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        errorReceiver = new BleErrorReceiver();
        IntentFilter filter = new IntentFilter("com.velvara.bluetoothunlock.action.BLEERROR");
        registerReceiver(errorReceiver, filter);

        if (bleManager.isConnected() && BluetoothLockManager.getInstance().isAddressValid(keyBean.getAddress())) {
            enableRows();
        } else {
            disableRows();
        }

        bleVersionReceived = false;
        lockVersionReceived = false;
        deviceTypeReceived = false;
        thirdLockVersionReceived = false;
    }


    /**
     * create replaces both static fields, so only the listener from the latest download hears
     * about completion. When state is 1 and process is 100, the download is stopped on a new
     * thread and the listener is called on the SDK's calling thread; that is why the listener only
     * posts a message.
     */
    public static class DownloadProgressCallback implements CB_fCloudDownload_Process_callback {
        private static DownloadProgressCallback instance;
        private static DownloadListener listener;

        private DownloadProgressCallback(){}

        public static DownloadProgressCallback create(DownloadListener callback){
            instance = new DownloadProgressCallback();
            listener = callback;
            return instance;
        }

        @Override
        public void invoke(final long handle, final int state, double value, final int process) {
            AppLog.debug("LockManagerActivity", state + " / " + value + " /  " + process);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(state==1&&process==100) {
                        INetSDK.CloudUpgraderStop(handle);
                    }
                }
            }).start();
            if(state==1&&process==100){
                listener.onComplete();
            }
        }
    }

    /**
     * Single completion hook used by downloadUpgrade to hand control back to downloadHandler.
     */
    public interface DownloadListener {
        void onComplete();
    }

}
