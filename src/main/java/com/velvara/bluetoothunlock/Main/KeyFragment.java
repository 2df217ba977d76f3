/*
 * Shows one Bluetooth lock key as a card with an unlock button plus share and manage entries, and
 * drives that lock's connection as the page moves between foreground and background.
 * onStateChanged registers a receiver for "action_ble_return_data" broadcasts and either connects
 * with an IdleCommand or sends a SilentCommand. CommandReceiver routes each reply by its integer
 * "command" extra to handlers that enable or disable the button, store key lists through
 * DeviceDbHelper, or delete the device record. openLock enqueues a PairCommand and arms reopenTask
 * to re-enable the button five seconds later. The button's enabled state doubles as the "ready"
 * flag that isReady and onConnected read before unlocking automatically.
 */
package com.velvara.bluetoothunlock.Main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseFragment;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.UI.LockManagerActivity;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Main.command.IdleCommand;
import com.velvara.bluetoothunlock.Main.command.PairCommand;
import com.velvara.bluetoothunlock.Main.command.SilentCommand;
import com.velvara.bluetoothunlock.Main.callback.StateListener;
import com.velvara.bluetoothunlock.Main.callback.ConnectionCallback;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.PreferenceUtils;
import com.velvara.bluetoothunlock.Widget.BaseDialog;
import com.velvara.bluetoothunlock.Widget.ConfirmDialog5;
import com.velvara.bluetoothunlock.Widget.KeyCountDialog;
import com.velvara.bluetoothunlock.Widget.PermissionDialog;
import com.velvara.bluetoothunlock.ble.CommandFrame;
import com.velvara.bluetoothunlock.ble.DeviceConnection;

import java.util.ArrayList;

/**
 * Receives connection events through ConnectionCallback (onValidate, onConnected) and page
 * visibility through StateListener (onStateChanged), in addition to clicks on its own views.
 */
public class KeyFragment extends BaseFragment implements View.OnClickListener, StateListener, ConnectionCallback {

    private static final String TAG = KeyFragment.class.getSimpleName();
    /**
     * Read from the "key" argument in onCreate; its address filters every broadcast and database
     * lookup below, and those reads have no null check, so the fragment must be built through
     * newInstance.
     */
    private KeyBean keyBean;
    /**
     * Shared connection taken from the application's getKeyManager; this fragment only queues or
     * sends commands on it and never creates or closes it.
     */
    private DeviceConnection bleConnection;

    private CardView cardView;
    private TextView titleText;
    private ImageView lockButton;
    private LinearLayout shareLayout;
    private LinearLayout manageLayout;
    private TextView shareBadge;

    private com.yzq.zxinglibrary.a.a_2 captureHelper;
    private PermissionDialog permissionDialog;
    private ConfirmDialog5 shareConfirmDialog;
    private KeyCountDialog keyCountDialog;
    /**
     * Non-null exactly while registered, so onStateChanged and onDestroy can avoid registering
     * twice or unregistering a receiver that is not registered.
     */
    private CommandReceiver commandReceiver;
    /**
     * Main-looper handler that runs both the 100 ms delayed connect and reopenTask; openLock
     * clears every pending callback on it, the pending connect included.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True between onResume and onPause; onConnected unlocks automatically only while this is set.
     */
    private boolean resumed = false;


    // Re-enables the lock button some time after an unlock attempt.
    private Runnable reopenTask = new Runnable() {
        @Override
        public void run() {
            AppLog.debug(TAG, "mTimeToReOpen time mill: " + System.currentTimeMillis() + " mac address: " + keyBean.getAddress());
            AppLog.debug(TAG, "mTimeToReOpen lock enable");
            // Posted by openLock 5000 ms after an unlock attempt; it restores the enabled bg_lock
            // state whatever the lock replied, or if it never replied.
            lockButton.setEnabled(true);
            lockButton.setImageResource(R.drawable.bg_lock);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Same "key" argument name that newInstance writes; without arguments keyBean stays
            // null.
            keyBean = getArguments().getParcelable("key");
        }
        bleConnection = (Ble4thApplication.getInstance()).getKeyManager();

        // The helper gets the activity and two settings here, then follows the lifecycle: b() in
        // onResume, close() in onPause, and a() after the replies handled in cases 33 and 17.
        captureHelper = new com.yzq.zxinglibrary.a.a_2(getActivity());
        captureHelper.a(true);
        captureHelper.b(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saveInstance) {
        View view = inflater.inflate(R.layout.ui_fragment_key, group, false);
        bindCardView(view);
        return view;
    }

    @Override
    public boolean isReady() {
        DeviceBean deviceBean = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
        if (deviceBean == null) {
            return false;
        }

        if (deviceBean.getShakeToOpen()) {
            boolean isEnable = false;
            if (lockButton != null) {
                isEnable = lockButton.isEnabled();
            }
            return isEnable;
        }

        return false;
    }

    @Override
    public boolean onValidate(String mac) {
        if (mac.equals(keyBean.getAddress())) {
            return true;
        }
        return false;
    }

    @Override
    public void onConnected() {
        if (isReady() && resumed) {
            openLock();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Prompts for Bluetooth on every resume while the shared connection is down; the
        // connection is not started from here.
        if (!bleConnection.isConnected()) {
            (Ble4thApplication.getInstance()).showBluetoothDialog((Context) getActivity());
        }
        captureHelper.b();
        resumed = true;
    }

    public interface LockActionListener {
        void onLockLost(String mac);
    }

    @Override
    public void onStateChanged(boolean isForeground) {
        if (keyBean != null)
            AppLog.debug(TAG, "onPageSelected: " + isForeground + " key mac address: " + keyBean.getAddress() + " isBind: " + Ble4thApplication.getInstance().isGestureActive);
        if (isForeground) {
            // Registers only on the first foreground call; a later foreground call with the
            // receiver already set leaves it as is.
            if (getContext() != null && commandReceiver == null) {
                commandReceiver = new CommandReceiver();
                IntentFilter filter = new IntentFilter("action_ble_return_data");
                getContext().registerReceiver(commandReceiver, filter);
            }
            if (bleConnection == null) {
                return;
            }
            // In gesture mode the button is enabled right away and no connection or command is
            // started.
            if ((Ble4thApplication.getInstance()).isGestureActive) {
                if (lockButton == null) return;
                lockButton.setEnabled(true);
                lockButton.setImageResource(R.drawable.bg_lock);
            } else {
                // Auto-reconnect is turned off before connecting to this key's address; the button
                // stays disabled until handleCommandResult or handleConnectResult enables it.
                bleConnection.setAutoReconnect(false);
                AppLog.debug(TAG, "mKey mac = " + keyBean.getAddress());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked because the fragment may detach during the 100 ms delay;
                        // IdleCommand needs a context.
                        if (getContext() == null) return;
                        CommandFrame command = new IdleCommand(getContext(), 2, keyBean.getAddress());
                        command.setAddress(keyBean.getAddress());
                        bleConnection.connect(command);
                    }

                }, 100);
                // Returning here only skips the button update; the connect above is already posted
                // and still runs.
                if (lockButton == null) return;
                lockButton.setEnabled(false);
                lockButton.setImageResource(R.drawable.bg_realtime_lock);
            }
        } else {

            // Leaving the foreground stops broadcast delivery first, so replies to the
            // SilentCommand below are not handled by this fragment.
            if (getContext() != null && commandReceiver != null) {
                getContext().unregisterReceiver(commandReceiver);
                commandReceiver = null;
            }
            if (bleConnection == null) {
                return;
            }
            if ((Ble4thApplication.getInstance()).isGestureActive) {
                return;
            }
            // Outside gesture mode, a background page sends a SilentCommand on the open
            // connection, using send rather than the enqueue used for unlocking, and shows the
            // button as unavailable.
            CommandFrame command = new SilentCommand(getContext(), 3, keyBean.getAddress());
            command.setAddress(keyBean.getAddress());
            bleConnection.send(command);
            if (lockButton == null) return;
            lockButton.setEnabled(false);
            lockButton.setImageResource(R.drawable.bg_realtime_lock);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        captureHelper.close();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers a fragment destroyed while still in the foreground, when onStateChanged(false)
        // never ran.
        if (commandReceiver != null) {
            getContext().unregisterReceiver(commandReceiver);
            commandReceiver = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1002 is the request code shareKey uses for the share chooser; the remaining key count is
        // shown for any resultCode, including a cancelled share.
        if (requestCode == 1002) {
            showKeyCount();
        }
    }

    @Override
    public void onClick(View v) {
        // Drops taps that BleUtils treats as too quick, so one double tap cannot send two unlock
        // commands or open two screens.
        if (BleUtils.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.lock_btn:
                openLock();
                break;
            case R.id.manage_layout:
                Intent intent = new Intent(getContext(), LockManagerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("key", keyBean);
                intent.putExtras(bundle);
                // Started from the activity with code 202, so the result goes to the activity's
                // onActivityResult, not to this fragment's.
                this.getActivity().startActivityForResult(intent, 202);
                break;
            case R.id.share_layout:
                // Sharing needs a stored record with at least one key; either check failing shows
                // the same failure toast and no dialog.
                DeviceBean deviceBean = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
                if (deviceBean == null) {
                    showToast(R.string.share_key_failure);
                    return;
                }
                ArrayList sharedKeyList = deviceBean.getKeyList();
                int sharedKeyCount = sharedKeyList.size();
                if (sharedKeyCount == 0) {
                    showToast(R.string.share_key_failure);
                    return;
                }

                // Kept in a field so the anonymous listener can dismiss the dialog it belongs to;
                // confirming goes on to shareKey.
                shareConfirmDialog = new ConfirmDialog5(getContext(), new BaseDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        shareConfirmDialog.dismiss();
                        shareKey();
                    }

                    @Override
                    public void onCancel() {
                        shareConfirmDialog.dismiss();
                    }
                });
                shareConfirmDialog.show();
                break;
        }
    }

    private void showPermissionDialog(final KeyFragment fragment) {
        // On confirm, requests location permission with code 200 if it is not granted;
        // onRequestPermissionsResult shows this dialog again on denial, so the two form a loop
        // that ends on a grant or on cancel.
        permissionDialog = new PermissionDialog(fragment.getActivity(), new BaseDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // Request permissions as appropriate.
                if ((ContextCompat.checkSelfPermission(fragment.getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                        (ContextCompat.checkSelfPermission(fragment.getActivity(),
                                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    fragment.requestPermissions(
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 200);
                }
                permissionDialog.dismiss();
            }

            @Override
            public void onCancel() {
                permissionDialog.dismiss();
            }
        });
        permissionDialog.show();
    }

    private void showKeyCount() {
        // Counts the keys left in the stored list, which shareKey has already shortened by one;
        // for example, three stored keys before sharing show "2".
        DeviceBean deviceBean = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
        if(deviceBean == null) return;
        if (getActivity() != null) {
            keyCountDialog = new KeyCountDialog(
                    getContext(),
                    Integer.toString(deviceBean.getKeyList().size())
            );
            keyCountDialog.show();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 200, the one from showPermissionDialog, is handled here.
        if (requestCode != 200) {
            return;
        }

        // Only the first entry of the result is checked; a denial, or an unexpected first
        // permission, reopens the explanation dialog.
        if (!permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            showPermissionDialog(this);
        }
    }

    private void bindCardView(View view) {
        cardView = (CardView) view.findViewById(R.id.card);
        cardView.setVisibility(View.VISIBLE);
        bindViews(view);
    }

    private void bindViews(View view) {
        titleText = (TextView) view.findViewById(R.id.title);
        TextView lockMacText = (TextView) view.findViewById(R.id.lock_mac);
        lockButton = (ImageView) view.findViewById(R.id.lock_btn);
        ImageView manageImage = (ImageView) view.findViewById(R.id.manage_image);

        shareLayout = (LinearLayout) view.findViewById(R.id.share_layout);
        manageLayout = (LinearLayout) view.findViewById(R.id.manage_layout);
        shareBadge = (TextView) view.findViewById(R.id.share_badge);
        // The badge starts invisible and the button starts disabled; only connection results,
        // gesture mode, enableLock or reopenTask enable it.
        shareBadge.setVisibility(View.INVISIBLE);
        titleText.setText(keyBean.getName());
        lockButton.setEnabled(false);
        lockButton.setOnClickListener(this);
        manageLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);

    }

    public void disableLock(String mac) {
        // Replies for other locks are ignored; mac must be non-null because equals is called on
        // it.
        if (mac.equals(keyBean.getAddress())) {
            lockButton.setEnabled(false);
            lockButton.setImageResource(R.drawable.bg_realtime_lock);
        }
    }

    public void enableLock(String mac) {
        // Same address filter as disableLock; only a matching address re-enables the button and
        // restores the bg_lock image.
        if (mac.equals(keyBean.getAddress())) {
            lockButton.setEnabled(true);
            AppLog.debug(TAG, "enableOpen lock enable");
            lockButton.setImageResource(R.drawable.bg_lock);
        }
    }

    private class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("command")) {
                // A missing or non-int value reads as -1 and falls through to the default case.
                int command = intent.getIntExtra("command", -1);
                AppLog.debug(TAG, "mKeyFragment CmdReceiver cmd: " + command);

                switch (command) {
                    case 64: {
                        // Only an activity that implements LockActionListener is told this key's
                        // address; any other host ignores this reply.
                        if (getActivity() != null && getActivity() instanceof LockActionListener) {
                            ((LockActionListener) getActivity()).onLockLost(keyBean.getAddress());
                        }
                        break;
                    }
                    case 2: {
                        handleCommandResult(intent);
                        break;
                    }
                    case 33: {
                        handleUnlockResult(intent);
                        captureHelper.a();
                        break;
                    }
                    case 17: {
                        handleKeyList(intent);
                        captureHelper.a();
                        break;
                    }
                    case 3: {
                        // For this reply "return_data" carries an address string rather than
                        // bytes; with none the broadcast is dropped.
                        String mac = intent.getStringExtra("return_data");
                        if (mac == null) {
                            return;
                        }
                        disableLock(mac);
                        break;
                    }

                    case 37: {
                        // Only codes 5, 4 and 6 show a toast; the default 0 and any other value
                        // show nothing.
                        int code = intent.getIntExtra("enter_admin", 0);
                        if (code == 5) {
                            Toast.makeText(getContext(), R.string.add_lock_check_phone_key, Toast.LENGTH_SHORT).show();
                        } else if (code == 4) {
                            Toast.makeText(getContext(), R.string.locked_because_of_try_again_later, Toast.LENGTH_SHORT).show();
                        } else if (code == 6) {
                            Toast.makeText(getContext(), R.string.locked_because_of_wait, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    case 148: {
                        handleConnectResult(intent);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    private void handleConnectResult(Intent intent) {

        // A missing boolean counts as failure, which leads to the record deletion below.
        boolean ret = intent.getBooleanExtra("result_boolean", false);
        String mac = intent.getStringExtra("return_data");

        // A reply with no address is treated as belonging to this key; only a different, non-null
        // address is ignored.
        if (mac != null && !mac.equals(keyBean.getAddress())) {
            return;
        }

        if (ret) {
            AppLog.debug(TAG, "handleSLConnectResult lock enable");
            lockButton.setEnabled(true);
            lockButton.setImageResource(R.drawable.bg_lock);
        } else {
            // On failure the lock is sent a SilentCommand, the stored preference for this address
            // is cleared, and the device record is deleted; the toast and list refresh happen only
            // if the delete reports success.
            CommandFrame command = new SilentCommand(getContext(), 3, keyBean.getAddress());
            command.setAddress(keyBean.getAddress());
            bleConnection.send(command);

            // Looked up before the preference is cleared and the record is deleted, so the same
            // record is passed to deleteDevice.
            DeviceBean deviceBean = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
            saveOriginKey(keyBean.getAddress());


            if (DeviceDbHelper.getInstance().deleteDevice(deviceBean)) {
                showToast(R.string.retry_add_key_failure);
                ((MainActivity) getActivity()).onDeviceListChanged();
            }
        }
    }

    private void saveOriginKey(String mac) {
        // Despite the name, this removes data: it clears the preference named by the address
        // followed by "origin_key_new".
        PreferenceUtils.clearPreferences(getContext(), mac + "origin_key_new");
    }

    private void handleUnlockResult(Intent intent) {
        DeviceBean deviceBean = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());

        byte[] data = intent.getByteArrayExtra("return_data");
        // The reply is decoded before key parsing, but the battery checks below read the raw,
        // undecoded bytes.
        byte[] decoded = CommandBuilder.decode(data);

        if (deviceBean == null) return;
        // The parsed list replaces the stored key list and is saved before the battery check,
        // which re-reads the record.
        deviceBean.setKeyList(CommandBuilder.parseKeyList(decoded, true));
        DeviceDbHelper.getInstance().updateDevice(deviceBean);
        if (shareBadge != null) {
            shareBadge.setVisibility(View.INVISIBLE);
            deviceBean = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
            boolean isLowBattery = false;
            // Type 3 devices report low battery as raw byte 6 equal to 1; other types compare the
            // parsed value with 4.8, so 4.7 warns and 4.8 does not.
            if (deviceBean.getDeviceType() == 3) {
                if (getActivity() != null && data[6] == 1) {
                    isLowBattery = true;
                }
            } else {
                double batteryValue = CommandBuilder.parseBattery(data, true);
                if (batteryValue < 4.8) {
                    isLowBattery = true;
                }
            }
            if (isLowBattery) {
                showToast(R.string.lock_low_battery);
            }
        }
    }


    private void handleKeyList(Intent intent) {
        byte[] data = intent.getByteArrayExtra("return_data");
        // Unlike handleUnlockResult, these bytes are parsed without decoding and with the flag
        // false; a null parse leaves the stored list untouched.
        ArrayList sharedKeyList = CommandBuilder.parseKeyList(data, false);
        if (sharedKeyList == null) return;
        DeviceBean deviceBean = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
        if (deviceBean == null) return;
        deviceBean.setKeyList(sharedKeyList);
        DeviceDbHelper.getInstance().updateDevice(deviceBean);
        if (shareBadge != null) {
            // Hides the badge with GONE, which also removes its layout space, where the other
            // handlers use INVISIBLE.
            shareBadge.setVisibility(View.GONE);
        }
    }

    private void openLock() {
        // Clears every pending callback, then restarts the five-second reopen timer, even when the
        // button is disabled and nothing is sent.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(reopenTask, 5000L);
        // The enabled state is the guard against double sends: after a send the button stays
        // disabled until reopenTask or an enabling reply.
        if (lockButton.isEnabled()) {
            sendUnlockCommand();
            lockButton.setEnabled(false);
            lockButton.setImageResource(R.drawable.bg_button_close);
        }
    }

    private void sendUnlockCommand() {
        CommandFrame command = new PairCommand(getContext(), 1, keyBean.getAddress());
        // An enabled key is marked ready with type 14 and subtype 32; otherwise it is marked not
        // ready with type 17, and the subtype stays as PairCommand set it.
        if (keyBean.isEnabled()) {
            command.setReady(true);
            command.setType((byte) 14);
            command.setSubType((byte) 32);
        } else {
            command.setReady(false);
            command.setType((byte) 17);
        }
        command.setAddress(keyBean.getAddress());
        // The payload is built with the same enabled flag, and the frame is queued with enqueue
        // rather than sent at once.
        command.setData(CommandBuilder.buildUnlockPayload(getContext(), keyBean.isEnabled()));
        bleConnection.enqueue(command);

    }

    private void shareKey() {
        // Relies on the caller's checks in onClick that the record exists and holds at least one
        // key; the first key fills the share_content text.
        DeviceBean deviceBean = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
        ArrayList sharedKeyList = deviceBean.getKeyList();
        Intent shareIntent = new Intent();
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content, sharedKeyList.get(0)));
        // The key is removed and the record saved right after the chooser opens, before any
        // result, so a cancelled share still uses up that key.
        startActivityForResult(Intent.createChooser(shareIntent, ""), 1002);
        sharedKeyList.remove(0);
        deviceBean.setKeyList(sharedKeyList);
        DeviceDbHelper.getInstance().updateDevice(deviceBean);
    }

    public static KeyFragment newInstance(KeyBean bean) {
        // The only path in this class that sets the "key" argument that onCreate reads.
        KeyFragment fragment = new KeyFragment();
        Bundle args = new Bundle();
        args.putParcelable("key", bean);
        fragment.setArguments(args);
        return fragment;
    }

    private void showToast(@StringRes int res) {
        // Skipped while detached, since no activity is available to show the toast.
        if (getActivity() != null)
            Toast.makeText(getActivity(), res, Toast.LENGTH_SHORT).show();
    }


    private void handleCommandResult(Intent intent) {
        // A missing boolean counts as failure, and a missing reason reads as -1, which shows no
        // gesture toast.
        boolean ret = intent.getBooleanExtra("result_boolean", false);
        int reason = intent.getIntExtra("fail_reason", -1);
        String mac = intent.getStringExtra("return_data");
        if (ret) {
            DeviceBean deviceBean = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());

            // On success, type 3 devices and addresses with no stored record are left as they are;
            // only other types are enabled here.
            if (deviceBean == null || deviceBean.getDeviceType() == 3) {
                return;
            }
            enableLock(mac);
        } else {
            // Reason 11 adds the gesture prompt; for any failure the button is disabled when the
            // address matches.
            if (getContext() != null && reason == 11) {
                showToast(R.string.need_to_turn_gesture);
            }
            disableLock(mac);
        }
    }
}
