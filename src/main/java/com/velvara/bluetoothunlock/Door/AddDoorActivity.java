/*
 * Screen for pairing a new lock. It opens on a guide page, and the start button shows a hint
 * dialog whose confirmation checks the lock connection, both location permissions and GPS before
 * switching to the content page. The search button shows a progress dialog, passes the
 * default_name string to setPassword on the shared DeviceConnection, and arms a 20-second timeout.
 * BindResultReceiver handles the result broadcast: it either saves the returned DeviceBean and
 * finishes with RESULT_OK, or shows a failure toast. The application's isPaused flag is set on
 * entry and cleared on the close, back, cancel, tip-dialog and success exits.
 */
package com.velvara.bluetoothunlock.Door;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import com.velvara.bluetoothunlock.R;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.Utils.AppCode;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Widget.BaseDialog;
import com.velvara.bluetoothunlock.Widget.HintDialog;
import com.velvara.bluetoothunlock.Widget.KeyCountDialog;
import com.velvara.bluetoothunlock.Widget.LoadingDialog;
import com.velvara.bluetoothunlock.Widget.PermissionDialog;
import com.velvara.bluetoothunlock.ble.ConnectionListener;
import com.velvara.bluetoothunlock.ble.DeviceConnection;
import com.velvara.bluetoothunlock.base.BluetoothLockManager;

/**
 * Overrides the ConnectionListener hooks inherited from BaseActivity, so BLE error broadcasts that
 * arrive through onIntentReceived end up in onStatusChanged.
 */
public class AddDoorActivity extends BaseActivity  implements View.OnClickListener, ConnectionListener {
    /**
     * A new receiver is created on every onResume and unregistered in onPause, so bind results are
     * handled only while the screen is resumed.
     */
    private BindResultReceiver bindReceiver;
    private DeviceConnection lockController;
    private LoadingDialog progressDialog;
    private HintDialog hintDialog;
    private Button cancelButton;
    private ScrollView guideScroll,contentScroll;
    private TextView searchText,startText;
    private PermissionDialog permissionDialog;
    /**
     * Handler on the main looper for the bind timeout; created in initBluetooth and emptied in
     * onDestroy.
     */
    private Handler timeoutHandler;
    /**
     * Runs 20 seconds after the last search tap unless a bind result cancels it first. It hides
     * the progress dialog, shows a timeout toast and releases the connection.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.debug("AddDoorActivity", "addDoorActivity timeoutRunnable");
            progressDialog.dismiss();
            Toast.makeText(AddDoorActivity.this, R.string.error_time_out, Toast.LENGTH_SHORT).show();
            lockController.release();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_door);

        // Keeps the display awake while this screen is shown, so the device does not sleep during
        // pairing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews();
        initBluetooth();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeoutHandler != null) {
            // A null token removes every pending callback, so the timeout cannot run after the
            // activity is destroyed.
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindReceiver = new BindResultReceiver();
        IntentFilter intentFilter = new IntentFilter("action_ble_return_data");
        // BLEERROR broadcasts also reach BindResultReceiver. Without a command extra, cmd defaults
        // to -1 and only the key_error check at the end of onReceive applies.
        intentFilter.addAction("com.velvara.bluetoothunlock.action.BLEERROR");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(bindReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bindReceiver, intentFilter, AppCode.PERMISSION_OWN_BROADCAST, null);
        }
        // With five or more stored devices, a dialog appears whose button closes this screen; the
        // count is rechecked on every resume.
        if (DeviceDbHelper.getInstance().getAllDevices().size() >= 5) {
            showTipDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(bindReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 200 is the request code this class passes to requestPermissions.
        if (requestCode != 200) {
            return;
        }
        // Only the first entry is examined, and this class always requests fine location first. An
        // empty result, a different first permission, or a denial (nonzero, since
        // PERMISSION_GRANTED is 0) shows PermissionDialog.
        if (permissions.length <= 0 || !permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) || grantResults[0] != 0) {
            showPermissionDialog();
        } else if (!isGpsEnabled()) {
            Toast.makeText(this, R.string.gps_permission_request, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 1315);
        } else {
            guideScroll.setVisibility(View.GONE);
            contentScroll.setVisibility(View.VISIBLE);
        }
    }

    private void initBluetooth() {
        // Takes the shared DeviceConnection from the application, asks BluetoothLockManager to
        // connect, and sets the application-wide isPaused and isGestureActive flags to true.
        timeoutHandler = new Handler(getMainLooper());
        lockController = Ble4thApplication.getInstance().getKeyManager();
        BluetoothLockManager.getInstance().connect();
        Ble4thApplication.getInstance().isPaused = true;
        Ble4thApplication.getInstance().isGestureActive = true;
    }

    private void initViews() {
        progressDialog = new LoadingDialog(this);
        // Not cancelable, so only a bind result, a status callback or the timeout hides it.
        progressDialog.setCancelable(false);
        cancelButton = (Button) findViewById(R.id.close_button);
        guideScroll = (ScrollView) findViewById(R.id.step_guide);
        contentScroll = (ScrollView) findViewById(R.id.step_content);
        startText = (TextView) findViewById(R.id.start);
        searchText = (TextView) findViewById(R.id.next_search);
        cancelButton.setOnClickListener(this);
        startText.setOnClickListener(this);
        searchText.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Clears isPaused before leaving, as the close button and the other exit paths do.
        Ble4thApplication.getInstance().isPaused = false;
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_search:
                // Removing before posting restarts the 20-second window, so repeated taps never
                // leave two timeouts pending.
                timeoutHandler.removeCallbacks(timeoutRunnable);
                timeoutHandler.postDelayed(timeoutRunnable, 20000);
                startSearch();
                return;
            case R.id.close_button:
                Ble4thApplication.getInstance().isPaused = false;
                finish();
                return;
            case R.id.start:
                showAppNameDialog();
                return;
            default:
                return;
        }
    }

    private void startSearch() {
        // While a search is in progress, a tap detaches the search listener and returns; any
        // broadcast to BindResultReceiver reattaches it. onClick has already restarted the timeout
        // before this check.
        if (progressDialog.isShowing()) {
            searchText.setOnClickListener(null);
            return;
        }
        searchText.setOnClickListener(this);
        progressDialog.show();
        // No result comes back from this call; the outcome arrives through BindResultReceiver or
        // the timeout.
        lockController.setPassword(getResources().getString(R.string.default_name));
        Ble4thApplication.getInstance().isGestureActive = true;
    }

    private class BindResultReceiver extends BroadcastReceiver {
        private BindResultReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras read as -1. cmd 1 reads result_boolean, with a default fail reason of
            // 2; cmd 17 or 97 reads bind_result, with a default fail reason of 1; other commands
            // skip both branches. For example, cmd=17 with bind_result false and no fail_reason
            // gives reason 1 and the exists toast.
            int cmd = intent.getIntExtra("command", -1);
            int state = intent.getIntExtra("key_error", -1);
            boolean bindResult;
            int failReason;
            Toast toast;
            Intent i;
            // Every broadcast re-enables the search button that startSearch may have detached.
            searchText.setOnClickListener(AddDoorActivity.this);
            if (cmd != 1) {
                if (cmd == 17 || cmd == 97) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    bindResult = intent.getBooleanExtra("bind_result", false);
                    // Fail reasons other than 1, 2 and 10 just dismiss the dialog without a toast;
                    // the timeout has already been cancelled.
                    if (!bindResult) {
                        failReason = intent.getIntExtra("fail_reason", 1);
                        switch (failReason) {
                            case 1:
                                toast = Toast.makeText(AddDoorActivity.this, R.string.add_door_fail_reason_exists, Toast.LENGTH_SHORT);
                                toast.show();
                                break;
                            case 2:
                                toast = Toast.makeText(AddDoorActivity.this, R.string.add_door_fail_reason_search, Toast.LENGTH_SHORT);
                                toast.show();
                                break;
                            case 10:
                                toast = Toast.makeText(AddDoorActivity.this, R.string.add_door_fail_reason_bind, Toast.LENGTH_SHORT);
                                toast.show();
                                break;
                            default:
                                break;
                        }
                        progressDialog.dismiss();
                        return;
                    }
                    DeviceBean device = intent.getParcelableExtra("bind_data");
                    // The device is stored before finishing; the result intent's flag is always
                    // true on this path.
                    DeviceDbHelper.getInstance().addDevice(device, false);
                    Ble4thApplication.getInstance().isPaused = false;
                    i = new Intent();
                    i.putExtra("result", bindResult);
                    AddDoorActivity.this.setResult(RESULT_OK, i);
                    progressDialog.dismiss();
                    finish();
                }
            } else {
                timeoutHandler.removeCallbacks(timeoutRunnable);
                bindResult = intent.getBooleanExtra("result_boolean", false);
                if (!bindResult) {
                    failReason = intent.getIntExtra("fail_reason", 2);
                    switch (failReason) {
                        case 1:
                            toast = Toast.makeText(AddDoorActivity.this, R.string.add_door_fail_reason_exists, Toast.LENGTH_SHORT);
                            toast.show();
                            break;
                        case 2:
                            toast = Toast.makeText(AddDoorActivity.this, R.string.add_door_fail_reason_search, Toast.LENGTH_SHORT);
                            toast.show();
                            break;
                        case 10:
                            toast = Toast.makeText(AddDoorActivity.this, R.string.add_door_fail_reason_bind, Toast.LENGTH_SHORT);
                            toast.show();
                            break;
                        default:
                            break;
                    }
                    progressDialog.dismiss();
                    return;
                }
                DeviceBean device = intent.getParcelableExtra("bind_data");
                DeviceDbHelper.getInstance().addDevice(device, false);
                Ble4thApplication.getInstance().isPaused = false;
                i = new Intent();
                i.putExtra("result", bindResult);
                AddDoorActivity.this.setResult(RESULT_OK, i);
                progressDialog.dismiss();
                finish();
            }
            // Reached after a successful bind, for commands other than 1, 17 and 97, and for
            // BLEERROR broadcasts; failed binds return earlier. key_error 3 hides the dialog and
            // shows the timeout toast.
            if (state == 3) {
                progressDialog.dismiss();
                Toast.makeText(AddDoorActivity.this, R.string.error_time_out, Toast.LENGTH_SHORT).show();
            }
        }
    }
    private void showAppNameDialog() {
        try {
            // The app label resource is read from the package info and inserted into the
            // permission_gps_tips text; on NameNotFoundException the trace is printed and no
            // dialog appears.
            int labelRes = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.labelRes;
            String message = getResources().getString(labelRes);
            hintDialog = new HintDialog(this, getString(R.string.permission_gps_tips, new Object[]{message}));
            hintDialog.setPermissionCallback(new KeyCountDialog.PermissionCallback() {
                @Override
                public void onConfirm() {
                    checkBluetoothAndLocation();
                }
            });
            hintDialog.show();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
   private void checkBluetoothAndLocation() {
        // If the shared connection reports not connected, the application's Bluetooth dialog is
        // shown instead. Otherwise the content page appears only when checkLocationPermission
        // returns true; when it returns false, its requests continue in the result callbacks.
        if (!lockController.isConnected()) {
            Ble4thApplication.getInstance().showBluetoothDialog(this);
        } else if (checkLocationPermission()) {
            guideScroll.setVisibility(View.GONE);
            contentScroll.setVisibility(View.VISIBLE);
        }
    }
    private void setupDialogView(View view, final AlertDialog alertDialog) {
        ((TextView) view.findViewById(R.id.message)).setText(R.string.exception_lock_size);
        ((TextView) view.findViewById(R.id.sure)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isRapidClick ignores quick repeat taps, so dismiss and finish run once.
                if (BleUtils.isRapidClick()) {
                    return;
                }
                alertDialog.dismiss();
                Ble4thApplication.getInstance().isPaused = false;
                finish();
            }
        });
    }
    /**
     * Uses a custom layout wired by setupDialogView. The dialog keeps the builder's default
     * cancelability, so pressing back only dismisses it, while its sure button closes the
     * activity.
     */
    private void showTipDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.LockAlertDialog);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_device_size_exception, null);
        builder.setView(dialogView);
        AlertDialog activationDialog = builder.create();
        setupDialogView(dialogView, activationDialog);
        activationDialog.show();
        Ble4thApplication.getInstance().setDialogWidth(activationDialog);
    }
    private void showPermissionDialog() {
        // Dismisses any earlier dialog, so repeated denials never stack several.
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }
        permissionDialog = new PermissionDialog(this, new BaseDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // Both location permissions are checked again when the user confirms; if either is
                // still missing, both are requested again with code 200 and the dialog stays open.
                if (ContextCompat.checkSelfPermission(AddDoorActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == 0
                        && ContextCompat.checkSelfPermission(AddDoorActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == 0) {
                    if (!isGpsEnabled()) {
                        Toast.makeText(AddDoorActivity.this, R.string.error_size, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 1315);
                    } else {
                        guideScroll.setVisibility(View.GONE);
                        contentScroll.setVisibility(View.VISIBLE);
                    }
                    permissionDialog.dismiss();
                } else {
                    ActivityCompat.requestPermissions(AddDoorActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
                }
            }

            @Override
            public void onCancel() {
                // Cancelling gives up on adding a door: the flag is cleared and the activity
                // finishes.
                permissionDialog.dismiss();
                Ble4thApplication.getInstance().isPaused = false;
                finish();
            }
        });
        permissionDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from location settings runs checkLocationPermission again, which reopens
        // settings if GPS is still off or requests permissions if they are missing.
        if (requestCode == 1315 && checkLocationPermission()) {
            guideScroll.setVisibility(View.GONE);
            contentScroll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when both location permissions are granted and GPS is on. Otherwise it
     * starts the missing step (settings with 1315, or a permission request with 200) and returns
     * false, so callers rely on the result callbacks to continue.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == 0
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == 0) {
            if (isGpsEnabled()) {
                return true;
            }
            Toast.makeText(this, R.string.gps_permission_request, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 1315);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
        }
        return false;
    }

    /**
     * Checks only the GPS provider; network-based location does not count.
     */
    public boolean isGpsEnabled() {
        return ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onStatusChanged(int i) {
        // Status 1 closes the progress dialog and asks the application to show its Bluetooth
        // dialog; 4 and 6 close it and release the shared connection; other values are ignored.
        if (i == 1) {
            progressDialog.dismiss();
            Ble4thApplication.getInstance().showBluetoothDialog(this);
        } else if (i == 4) {
            AppLog.debug("BluetoothLockManager", "CommandUtils.EXCEPTION_SCREEN_OFF");
            progressDialog.dismiss();
            lockController.release();
        }
        else if (i == 6) {
            AppLog.debug("BluetoothLockManager", "CommandUtils.EXCEPTION_IN_BACKGROUND");
            progressDialog.dismiss();
            lockController.release();
        }
    }

    @Override
    public void onIntentReceived(Intent intent) {
        // key_error defaults to 1 here, so an error broadcast without it is handled as status 1
        // and shows the Bluetooth dialog.
        int state = intent.getIntExtra("key_error", 1);
        onStatusChanged(state);
    }
}
