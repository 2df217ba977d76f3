/*
 * Shows the users stored on a Bluetooth device for the key passed in by the caller, and lets the
 * phone delete another user, edit a user or unbind itself. Requests are built as encrypted frames
 * and queued on the application's shared DeviceConnection, and every reply comes back through
 * handleUserManagerIntent. That method reads pendingAction and pendingDelete to decide whether the
 * reply is a list page or a delete result. The entry whose MAC matches this app's UID is pulled
 * out of the list and shown in its own panel. Unbinding ends in onDeviceUnbound, either on a
 * successful reply or when a 6-second timer broadcasts error code 12 to BleErrorReceiver.
 */
package com.velvara.bluetoothunlock.KeyManage.Bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.KeyManage.Bean.UserInfo;
import com.velvara.bluetoothunlock.KeyManage.EditUserInfoActivity;
import com.velvara.bluetoothunlock.KeyManage.adapter.UserInfoAdapter;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Main.command.EncryptedCommand;
import com.velvara.bluetoothunlock.Main.command.SilentCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.ble.CommandFrame;
import com.velvara.bluetoothunlock.ble.DeviceConnection;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.ResultCallback;
import com.velvara.bluetoothunlock.Widget.BaseDialog;
import com.velvara.bluetoothunlock.Widget.ConfirmDialog;
import com.velvara.bluetoothunlock.Widget.LoadMoreListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Implements ResultCallback so that onResult can queue a sync-code frame for an address it is
 * given.
 */
public class BluetoothListActivity extends BaseActivity implements View.OnClickListener, ResultCallback {
    private static final String LOG_TAG = BluetoothListActivity.class.getSimpleName();
    // Value of Context.RECEIVER_NOT_EXPORTED (API 33)
    private static final int RECEIVER_NOT_EXPORTED_FLAG = 0x4;
    private KeyBean keyBean;
    private DeviceConnection commandSender;
    private LoadMoreListView listView;
    private TextView emptyView;
    private ProgressBar progressBar;
    private UserInfoAdapter adapter;
    private ArrayList<UserInfo> userList = new ArrayList<>();
    /**
     * Goes true once a delete or unbind is confirmed and stays true until a reply or timeout
     * arrives; while it is true the next reply is read as a delete result rather than a list page.
     */
    private boolean pendingDelete = false;
    private String selectedUserId;
    private ConfirmDialog confirmDialog;
    /**
     * Zero means no request has been sent from this screen, and replies are ignored until it
     * changes; 36 marks a list request, 38 a user delete and 8 an unbind. loadMoreUsers leaves it
     * unchanged, so page replies pass the zero check only after requestUserList has run.
     */
    private int pendingAction = 0;
    /**
     * Taken from the reply's "record_end" extra; while false, a list that empties after a change
     * triggers a fetch of the next page instead of showing the empty view.
     */
    private boolean hasReachedEnd = false;
    private TextView idView, nameView, validityView;
    private RelativeLayout currentUserLayout;
    /**
     * This phone's own entry, found by matching its MAC against the app UID; it is kept across
     * refreshes and is the user that sendDeleteCommand removes when unbinding.
     */
    private UserInfo currentUser;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Broadcasts error 12, restricted to this package, and BleErrorReceiver maps code 12 to
     * onDeviceUnbound, so an unbind that gets no reply still completes locally.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            //发送超时广播
            Intent intent = new Intent("com.velvara.bluetoothunlock.action.BLEERROR");
            intent.putExtra("key_error", 12);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    };

    /**
     * Queues a code-56 encrypted frame that removes one user from the device; when the key is
     * enabled the frame is marked ready with type 0x0E and subtype 56. The device type stored for
     * the key's address is passed to the command builder along with the command and user id.
     */
    private void sendUserCommand(int command, String mUserID) {
        pendingAction = 38;
        CommandFrame frame = new EncryptedCommand(this, 56, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            frame.setReady(true);
            frame.setType((byte) 0x0E);
            frame.setSubType((byte) 56);
        }
        frame.setAddress(keyBean.getAddress());
        frame.setData(CommandBuilder.buildDeleteUser(command, mUserID, DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress()).getDeviceType()));
        commandSender.enqueue(frame);
    }

    /**
     * Runs after an unbind succeeds or times out. It cancels the timer first so a late timeout
     * cannot repeat this work, then sends code 3 as a SilentCommand through send rather than
     * enqueue, and after that removes the local key data.
     */
    private void onDeviceUnbound() {
        handler.removeCallbacks(timeoutRunnable);
        CommandFrame frame = new SilentCommand(this, 3, keyBean.getAddress());
        frame.setAddress(keyBean.getAddress());
        commandSender.send(frame);
        //删除蓝牙信息
        DeviceBean bean = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
        // The preferences are cleared before the database delete, so they are gone even when the
        // delete fails.
        clearOriginKeyPrefs(keyBean.getAddress());
        if (DeviceDbHelper.getInstance().deleteDevice(bean)) {
            currentUserLayout.setVisibility(View.GONE);
            Toast.makeText(this, R.string.delete_bound_success, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction("no_need_to_decrypt_app");
            // CLEAR_TOP together with SINGLE_TOP brings back an existing MainActivity in the task
            // and closes the screens above it, rather than stacking a new instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.delete_bound_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Expects a "key" parcelable in the extras, and nearly every other method reads the keyBean it
     * provides, so this must run before any request is built.
     */
    private void readIntentExtras() {
        if (getIntent() != null) {
            keyBean = getIntent().getExtras().getParcelable("key");
            commandSender = Ble4thApplication.getInstance().getKeyManager();
        }
    }

    private void clearOriginKeyPrefs(String bleAddress) {
        // Each device has its own preferences file, named by appending "origin_key_new" to its
        // address, and commit writes the cleared file synchronously.
        SharedPreferences preferences = getSharedPreferences(bleAddress + "origin_key_new", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    private void initViews() {
        ImageView returnImage = (ImageView) findViewById(R.id.iv_return);
        returnImage.setOnClickListener(this);
        listView = (LoadMoreListView) findViewById(R.id.bl_devicelist);
        progressBar = (ProgressBar) findViewById(R.id.pb_bluetooth_list);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh asks again for the first page, using the same user type 3 as
                // onResume.
                requestUserList(3);//获取蓝牙用户列表
            }
        });
        confirmDialog = new ConfirmDialog(this, new BaseDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (confirmDialog != null) confirmDialog.dismiss();
                // The user is looked up by the id saved when the dialog was opened, so list
                // changes since then do not shift which entry is targeted.
                UserInfo userInfo = null;
                if (selectedUserId != null) {
                    for (int i = 0; i < userList.size(); i++) {
                        if (selectedUserId.equals(userList.get(i).getUserId())) {
                            userInfo = userList.get(i);
                            AppLog.debug(LOG_TAG, "info mac address: " + userInfo.getMacAddress());
                        }
                    }
                }
                pendingDelete = true;
                // The dialog's mode is set by whichever long-press opened it: true from the
                // own-user panel, false from a list row.
                if (confirmDialog.isUnbindMode()) {
                    sendDeleteCommand();
                } else {
                    if (userInfo != null) {
                        String userId = userInfo.getUserId();
                        // Command 3 together with the chosen user id deletes that user through
                        // sendUserCommand, which sets pendingAction to 38.
                        sendUserCommand(3, userId);
                    }
                }
            }

            @Override
            public void onCancel() {
                confirmDialog.dismiss();
                pendingDelete = false;
            }
        });
        emptyView = (TextView) findViewById(R.id.tv_empty);
        emptyView.setVisibility(View.GONE);
        // The adapter is given the same userList instance that the reply handlers edit, and it is
        // refreshed through setData after each change.
        adapter = new UserInfoAdapter(this, userList, 3);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showConfirmDialog(position);
                return true;
            }
        });
        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMoreUsers();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against positions past the end of userList before the row is used.
                if (userList.size() > position) {
                    UserInfo userInfo = userList.get(position);
                    Intent intent = new Intent(BluetoothListActivity.this, EditUserInfoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("key", keyBean);
                    intent.putExtras(bundle);
                    intent.putExtra("type", 3);
                    intent.putExtra("user", userInfo);
                    // Request code 201 is the only code that onActivityResult handles.
                    startActivityForResult(intent, 201);
                }
            }
        });
        idView = (TextView) findViewById(R.id.tv_id);
        nameView = (TextView) findViewById(R.id.tv_name);
        validityView = (TextView) findViewById(R.id.tv_validity);
        currentUserLayout = (RelativeLayout) findViewById(R.id.ll_current);
        currentUserLayout.setOnClickListener(this);
        currentUserLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long-press on the own-user panel opens the dialog in unbind mode, so
                // confirming it removes this phone rather than a listed user.
                confirmDialog.setUnbindMode(true);
                confirmDialog.show();
                return true;
            }
        });
    }

    /**
     * Requests the next page of users. Device type 3 uses code 62, and every other type, including
     * a key with no stored device, uses code 53.
     */
    private void loadMoreUsers() {
        int commandCode;
        DeviceBean bean = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
        if (bean != null && bean.getDeviceType() == 3) {
            commandCode = 62;
        } else {
            commandCode = 53;
        }

        CommandFrame frame = new EncryptedCommand(this, commandCode, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            frame.setReady(true);
            frame.setType((byte) 0x0E);
            frame.setSubType((byte) commandCode);
        }
        frame.setAddress(keyBean.getAddress());
        frame.setData(CommandBuilder.buildPageRequest((byte) commandCode));
        commandSender.enqueue(frame);
    }

    // Requests user list
    private void requestUserList(int userType) {
        // Sets pendingAction so the reply is handled, then picks code 52, or 61 when the stored
        // device type is 3, for the first-page request with the given user type.
        pendingAction = 36;
        int commandCode = 52;
        DeviceBean bean = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
        if (bean != null && bean.getDeviceType() == 3) {
            commandCode = 61;
        }
        CommandFrame frame = new EncryptedCommand(this, commandCode, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            frame.setReady(true);
            frame.setType((byte) 0x0E);
            frame.setSubType((byte) commandCode);
        }
        frame.setAddress(keyBean.getAddress());
        frame.setData(CommandBuilder.buildListRequest(commandCode, userType));
        commandSender.enqueue(frame);
    }

    // Sends delete command to unbind device
    private void sendDeleteCommand() {
        // Code 8 tells handleUserManagerIntent that a successful reply should run onDeviceUnbound.
        pendingAction = 8;
        CommandFrame frame = new EncryptedCommand(this, 56, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            frame.setReady(true);
            frame.setType((byte) 0x0E);
            frame.setSubType((byte) 56);
        }
        frame.setAddress(keyBean.getAddress());
        DeviceBean bean = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
        // Unbinding is sent as a code-3 delete of this phone's own user id, which is currentUser.
        frame.setData(CommandBuilder.buildDeleteUser(3, currentUser.getUserId(), bean.getDeviceType()));
        commandSender.enqueue(frame);
        //启动超时导致解绑
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 6000);
    }

    // Asks to confirm deleting the user at the given position
    private void showConfirmDialog(int position) {
        // Out-of-range positions are ignored; the id, not the position, is remembered for the
        // confirm step.
        if (position >= userList.size()) { return; }
        selectedUserId = userList.get(position).getUserId();
        confirmDialog.setUnbindMode(false);
        confirmDialog.show();
    }


    @Override
    public void onResult(String address) {
        // Builds a code-76 sync-code frame for the given address, not the key's address; type 14
        // is the same value as the 0x0E used by the other frames.
        CommandFrame frame = new EncryptedCommand(this, 76, address);
        if (keyBean.isEnabled()) {
            frame.setReady(true);
            frame.setType((byte) 14);
            frame.setSubType((byte) 76);
        }
        frame.setAddress(address);
        frame.setData(CommandBuilder.buildSyncCode());
        commandSender.enqueue(frame);
    }
    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);
        // Every reply stops the pull-to-refresh spinner, whatever kind of reply it is.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        // A "time_out" extra sends the reply straight to the final branch, which only resets state
        // and shows a toast.
        if (!intent.hasExtra("time_out")) {//如果不是超时
            if (pendingAction == 0) {
                return;
            }
            if (pendingDelete) {//如果是删除的
                progressBar.setVisibility(View.INVISIBLE);
                boolean isSuccess = intent.getBooleanExtra("result_boolean", false);
                AppLog.debug(LOG_TAG, "userManagerResponse isSuccess: " + isSuccess);
                if (isSuccess) {
                    if (pendingAction == 8) {
                        onDeviceUnbound();
                    } else {
                        for (int i = 0; i < userList.size(); i++) {
                            if (selectedUserId.equals(userList.get(i).getUserId())) {
                                userList.remove(i);
                            }
                        }
                        // While more pages remain, an emptied list fetches the next page.
                        // Otherwise the list is sorted by user id string in descending order, so
                        // "10", "9" and "2" become "9", "2", "10".
                        if (!hasReachedEnd) {
                            if (userList.size() == 0) {
                                loadMoreUsers();
                            } else {
                                Collections.sort(userList, new Comparator<UserInfo>() {
                                    @Override
                                    public int compare(final UserInfo object1, final UserInfo object2) {
                                        return object2.getUserId().compareTo(object1.getUserId());
                                    }
                                });
                                adapter.setData(userList);
                            }
                        } else {
                            Collections.sort(userList, new Comparator<UserInfo>() {
                                @Override
                                public int compare(final UserInfo object1, final UserInfo object2) {
                                    return object2.getUserId().compareTo(object1.getUserId());
                                }
                            });
                            adapter.setData(userList);
                        }
                    }
                }
                // Cleared whether or not the delete succeeded, so the next reply is read as a list
                // page again.
                pendingDelete = false;
            } else {
                listView.hideFooter();
                progressBar.setVisibility(View.INVISIBLE);
                // List branch: pages are merged into userList instead of replacing it, so entries
                // from earlier pages are kept.
                hasReachedEnd = intent.getBooleanExtra("record_end", false);
                ArrayList<UserInfo> list = intent.getParcelableArrayListExtra("response");
                if (userList == null) {
                    userList = new ArrayList<>();
                }
                // The app UID is turned into lowercase hex to compare with users' MAC strings; for
                // example, bytes 0x0A and 0xFF give "0aff".
                byte[] selfAppUid = BleUtils.getOrCreateAppUid(this);
                StringBuilder buffer = new StringBuilder();
                for (int i = 0; i < selfAppUid.length; i++) {
                    buffer.append(String.format("%02x", selfAppUid[i] & 0xFF));
                }
                if (list != null && list.size() > 0) {
                    // Skips incoming users whose MAC address is already in the list, so refreshes
                    // and repeated pages do not add duplicates.
                    for (int i = 0; i < list.size(); i++) {
                        boolean have = false;
                        for (int j = 0; j < userList.size(); j++) {
                            if (userList.get(j).getMacAddress().equals(list.get(i).getMacAddress())) {
                                have = true;
                            }
                        }
                        if (!have){
                            userList.add(list.get(i));
                        }
                    }
                }else {
                    // An empty page hides the footer when nothing is listed at all, and otherwise
                    // shows that there is no more data.
                    if (userList.size() == 0) {
                        listView.hideFooter();
                    }else {
                        listView.showNoMoreData();
                    }
                }
                // The own entry is taken out of userList so it appears only in the top panel and
                // not as a list row.
                for (int i = 0; i < userList.size(); i++) {
                    if (userList.get(i).getMacAddress().equals(buffer.toString())) {
                        currentUser = userList.get(i);
                        userList.remove(i);
                    }
                }
                if (currentUser != null) {
                    // A null or empty name falls back to a default name built from the
                    // intelligent_device string.
                    if (currentUser.getUserName() != null && !currentUser.getUserName().equals("")) {
                        nameView.setText(currentUser.getUserName());
                    } else {
                        nameView.setText(getResources().getString(R.string.user_name_default, getResources().getString(R.string.intelligent_device)));
                    }
                    currentUserLayout.setVisibility(View.VISIBLE);
                    idView.setText(getResources().getString(R.string.user_id, currentUser.getUserId()));
                    DeviceBean bean = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
                    // Validity text is shown only for device type 3; it is built from the user's
                    // flags and password type, and the forbidden text replaces it when the user is
                    // disabled.
                    if (bean.getDeviceType() == 3) {
                        validityView.setVisibility(View.VISIBLE);
                        int pwdType = currentUser.getPasswordType();
                        String userType = BleUtils.describeFlags(this, currentUser.getFlags(), pwdType);
                        validityView.setText(userType);
                        if (!currentUser.isEnabled()) {
                            validityView.setText(getResources().getString(R.string.bluetooth_forbidden));
                        }
                    } else {
                        validityView.setVisibility(View.GONE);
                    }

                }
                adapter.setData(userList);
                if (list != null && list.size() > 0) {
                    listView.hideFooter();
                }
            }
            // The empty view reflects only userList, so it can show even while the own-user panel
            // is visible.
            if (userList != null && userList.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            // A timeout clears the delete flag and hides the progress indicators but leaves the
            // list as it was.
            pendingDelete = false;
            progressBar.setVisibility(View.INVISIBLE);
            listView.hideFooter();
            Toast.makeText(this, R.string.command_timeout, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles results from EditUserInfoActivity. With success, cmd 1 removes the returned user
        // by id, and cmd 2 either updates the own-user panel or replaces the matching list entry.
        if (requestCode == 201 && resultCode == RESULT_OK) {
            int cmd = data.getIntExtra("cmd", 0);
            boolean success = data.getBooleanExtra("success", false);
            UserInfo info = data.getParcelableExtra("data");
            if (cmd == 1 && success) {
                for (int i = 0; i < userList.size(); i++) {
                    if (userList.get(i).getUserId().equals(info.getUserId())) {
                        userList.remove(i);
                        break;
                    }
                }
            }
            if (cmd == 2 && success) {
                if (currentUser != null && currentUser.getUserId().equals(info.getUserId())) {
                    nameView.setText(info.getUserName());
                    String userType = BleUtils.describeFlags(this, info.getFlags(), info.getPasswordType());
                    validityView.setText(userType);
                    // Here the validity row's visibility follows the returned user's hasValidity,
                    // whereas the list reply decides it by device type.
                    if (info.hasValidity()){
                        validityView.setVisibility(View.VISIBLE);
                        if (!info.isEnabled()) {
                            validityView.setText(getResources().getString(R.string.bluetooth_forbidden));
                        }
                    } else {
                        validityView.setVisibility(View.GONE);
                    }

                } else {
                    for (int i = 0; i < userList.size(); i++) {
                        if (userList.get(i).getUserId().equals(info.getUserId())) {
                            userList.set(i, info);
                            break;
                        }
                    }
                }
            }
            // Uses the same refill rule as after a delete: an emptied list with pages left fetches
            // the next page instead of redrawing.
            if (!hasReachedEnd && userList.size() == 0) {
                loadMoreUsers();
            } else {
                adapter.setData(userList);
            }
            if (userList != null && userList.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
    @Override
    public void onClick(View v) {
        // Rapid repeat clicks are dropped before any view id is checked.
        if (BleUtils.isRapidClick()) { return; }
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.ll_current:
                    Intent intent = new Intent(BluetoothListActivity.this, EditUserInfoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("key", keyBean);
                    intent.putExtras(bundle);
                    intent.putExtra("type", 3);
                    intent.putExtra("user", currentUser);
                    // The "CurrentBLE" extra marks the editor as opened for this phone's own
                    // entry, unlike the list-row path, which omits it.
                    intent.putExtra("CurrentBLE", true);
                    startActivityForResult(intent, 201);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_activity_bluetoothlist);
        BleUtils.setStatusBarColor(this, R.color.default_blue_bg);
        // Extras are read before initViews because the listeners and requests set up there use
        // keyBean. The progress bar stays visible until the first reply, and that request is sent
        // from onResume.
        readIntentExtras();
        initViews();
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so error broadcasts, including the unbind
        // timeout, are only acted on while the screen is resumed.
        unregisterReceiver(errorReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        errorReceiver = new BleErrorReceiver();
        IntentFilter errorFilter = new IntentFilter("com.velvara.bluetoothunlock.action.BLEERROR");
        // From API 33 the receiver is registered with the not-exported flag so it gets only
        // broadcasts from within the app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(errorReceiver, errorFilter, RECEIVER_NOT_EXPORTED_FLAG);
        } else {
            registerReceiver(errorReceiver, errorFilter);
        }
        // Runs on every resume, including the return from the editor, so the first page is fetched
        // again after each edit.
        requestUserList(3);//获取列表
    }

    private class BleErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only error 12, the code the unbind timer sends, is acted on; a missing extra reads
            // as -1 and is ignored.
            int bleError = intent.getIntExtra("key_error", -1);
            if (bleError == 12) {
                onDeviceUnbound();
            }
        }
    }

    private BleErrorReceiver errorReceiver;
}
