/*
 * Shows the passwords stored on a lock as a list, and lets the user add, edit or delete them. All
 * device traffic goes through the shared DeviceConnection, and every reply arrives in
 * handleUserManagerIntent, which routes it using the needDelete flag and the "command" extra. On
 * start it sends command 0x53, then requests the list 1.5 s later. List replies are merged into
 * userList by user ID and sorted, and scrolling to the end sends a sync command for more. The add
 * button resends 0x53; a following 0x54 reply decides whether AddPasswordActivity opens. Long
 * press deletes through command 0x38, and a tap opens EditUserInfoActivity, whose result is
 * applied to the list locally.
 */
package com.velvara.bluetoothunlock.KeyManage.Password;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.KeyManage.Bean.UserInfo;
import com.velvara.bluetoothunlock.KeyManage.EditUserInfoActivity;
import com.velvara.bluetoothunlock.KeyManage.adapter.UserInfoAdapter;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Main.command.EncryptedCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.ResultCallback;
import com.velvara.bluetoothunlock.Widget.BaseDialog;
import com.velvara.bluetoothunlock.Widget.ConfirmDialog;
import com.velvara.bluetoothunlock.Widget.LoadMoreListView;
import com.velvara.bluetoothunlock.ble.CommandFrame;
import com.velvara.bluetoothunlock.ble.DeviceConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 键盘密码管理 列表
 */
public class PasswordListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ResultCallback {
    private static final String logTag = PasswordListActivity.class.getSimpleName();
    private KeyBean keyBean;
    private DeviceConnection deviceConnection;
    private SwipeRefreshLayout swipeLayout;
    private LoadMoreListView listView;
    private TextView emptyText;
    private ImageView addButton;
    private ProgressBar progressBar;

    private Timer timer;

    private UserInfoAdapter adapter;
    private ArrayList<UserInfo> userList = new ArrayList<>();

    private ConfirmDialog deleteDialog;
    /**
     * Index into userList chosen by the last long press. The confirm handler reads this row, and a
     * successful delete reply removes this index.
     */
    private int deletePos = 0;
    /**
     * While true, the next non-timeout response is treated as the delete result whatever its
     * command. It is set when the delete is confirmed.
     */
    private boolean needDelete = false;
    /**
     * Copied from the "record_end" extra of the last list reply. While it is false, a list emptied
     * by a delete or an edit triggers a sync to fetch more rows instead of showing the empty view.
     */
    private boolean recordEnd = false;

    /**
     * Set from byte 5 of a 0x54 payload: 0 makes it false, 255 makes it true, and any other value
     * keeps the previous state.
     */
    private boolean isResponsed = false;
    /**
     * Set only by the add button and cleared in onResume. A 0x54 reply that arrives without a tap,
     * such as the one after onCreate's 0x53, is therefore ignored.
     */
    private boolean isEnableAdd = false;

    /**
     * Cleared when a list request is sent and set by any list reply. The add button does nothing
     * while it is false.
     */
    private boolean isLoaded = false;
    /**
     * Cleared when a refresh or a load-more starts. It is set again at the end of
     * handleUserManagerIntent, which a list reply or a timeout reaches; delete, 0x54 and other
     * replies return earlier and leave it unchanged.
     */
    private boolean canLoadMore = true;

    private void loadArguments() {
        if (getIntent() != null) {
            keyBean = getIntent().getExtras().getParcelable("key");
        }
        deviceConnection = Ble4thApplication.getInstance().getKeyManager();
    }

    /**
     * Sends command 0x38 with data built from the flag, the user ID and the device type stored for
     * this MAC. The reply is handled in the needDelete branch of handleUserManagerIntent.
     */
    private void sendDeleteUserCommand(int flag, String id) {
        int command = 0x38;
        CommandFrame commandFrame = new EncryptedCommand(this, command, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            commandFrame.setReady(true);
            commandFrame.setType((byte) 0x0e);
            commandFrame.setSubType((byte) command);
        }
        commandFrame.setAddress(keyBean.getAddress());

        DeviceDbHelper deviceDbHelper = DeviceDbHelper.getInstance();
        DeviceBean deviceBean = deviceDbHelper.findByMacAddress(keyBean.getAddress());

        byte[] data = CommandBuilder.buildDeleteUserData(flag, id, deviceBean.getDeviceType());
        commandFrame.setData(data);

        deviceConnection.enqueue(commandFrame);
    }

    private void initViews() {
        ImageView backBtn = (ImageView) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // Swaps in a fresh list and hands it to the adapter, so old rows disappear while the full
        // list request is pending. canLoadMore stays false until a list reply or timeout.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new list is used here and handed to the adapter, so the old rows are cleared
                // until the response arrives.
                canLoadMore = false;
                userList = new ArrayList<>();
                adapter.setData(userList);
                requestUserList(0);
            }
        });

        addButton = (ImageView) findViewById(R.id.btn_add);
        listView = (LoadMoreListView) findViewById(R.id.lv_content);
        emptyText = (TextView) findViewById(R.id.txt_empty);
        progressBar = (ProgressBar) findViewById(R.id.loading_view);

        adapter = new UserInfoAdapter(this, userList);
        listView.setAdapter(adapter);
        // Resizes the list view to its content; this is called again after each change to
        // userList.
        BleUtils.resizeListViewToContent(listView);

        addButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // A long press on the footer row has a position past the end of userList and is ignored.
                if (pos < userList.size()) {
                    showDeleteDialog(pos);
                }
                return true;
            }
        });
        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The guard keeps a second sync from being sent while one is still pending.
                if (canLoadMore) {
                    canLoadMore = false;
                    requestUserSync();
                }
            }
        });

        deleteDialog = new ConfirmDialog(this, new BaseDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (deleteDialog != null) {
                    deleteDialog.dismiss();
                }
                UserInfo user = userList.get(deletePos);
                String id = user.getUserId();
                // needDelete is set before sending, so the next non-timeout reply is treated as
                // the delete result.
                needDelete = true;
                sendDeleteUserCommand(0, id);
            }

            @Override
            public void onCancel() {
                // Clearing needDelete keeps a later reply from being taken as a delete result.
                deleteDialog.dismiss();
                needDelete = false;
            }
        });
    }
    /**
     * Sends sync command 0x35, or 0x3e when the stored device has type 3. A device missing from
     * the database falls back to 0x35.
     */
    private void requestUserSync() {
        DeviceDbHelper deviceDbHelper = DeviceDbHelper.getInstance();
        DeviceBean deviceBean = deviceDbHelper.findByMacAddress(keyBean.getAddress());
        int command = 0x35;
        if (deviceBean != null && deviceBean.getDeviceType() == 3) {
            command = 0x3e;
        }
        CommandFrame commandFrame = new EncryptedCommand(this, command, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            commandFrame.setReady(true);
            commandFrame.setType((byte) 0x0e);
            commandFrame.setSubType((byte) command);
        }
        commandFrame.setAddress(keyBean.getAddress());
        //同步设备中的人员列表
        byte[] data = CommandBuilder.buildSyncData((byte) command);

        commandFrame.setData(data);

        deviceConnection.enqueue(commandFrame);
    }
    /**
     * Sends command 0x53 with data from buildCommandData(command, 0). The 0x54 handling in
     * handleUserManagerIntent acts on its outcome only after the add button was pressed.
     */
    private void sendClearAllCommand() {
        int command = 0x53;
        CommandFrame commandFrame = new EncryptedCommand(this, command, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            commandFrame.setReady(true);
            commandFrame.setType((byte) 0x0e);
            commandFrame.setSubType((byte) command);
        }
        commandFrame.setAddress(keyBean.getAddress());

        byte[] smaBalanceData = CommandBuilder.buildCommandData(command, 0);

        commandFrame.setData(smaBalanceData);

        deviceConnection.enqueue(commandFrame);
    }

    /**
     * Clears isLoaded, so adding is blocked until a list reply arrives. Uses 0x34, or 0x3d for a
     * type-3 device.
     */
    private void requestUserList(int mode) {//获取所有用户资料
        int command = 0x34;
        isLoaded = false;
        DeviceDbHelper deviceDbHelper = DeviceDbHelper.getInstance();
        DeviceBean deviceBean = deviceDbHelper.findByMacAddress(keyBean.getAddress());
        if (deviceBean != null && deviceBean.getDeviceType() == 3) {
            command = 0x3d;
        }
        CommandFrame commandFrame = new EncryptedCommand(this, command, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            commandFrame.setReady(true);
            commandFrame.setType((byte) 0x0e);
            commandFrame.setSubType((byte) command);
        }
        commandFrame.setAddress(keyBean.getAddress());

        byte[] smaBalanceData = CommandBuilder.buildListRequestData(command, 0);

        commandFrame.setData(smaBalanceData);

        deviceConnection.enqueue(commandFrame);
    }

    private void showDeleteDialog(int pos) {//删除数据
        // Stores the row first so onConfirm deletes the row that was pressed.
        deletePos = pos;
        deleteDialog.show();
    }

    /**
     * Enqueues the 0x4c query for the given MAC. The setter choice still follows this screen's
     * keyBean.
     */
    @Override
    public void onResult(String mac) {
        int command = 0x4c;
        CommandFrame commandFrame = new EncryptedCommand(this, command, mac);
        if (keyBean.isEnabled()) {
            commandFrame.setReady(true);
            commandFrame.setType((byte) 0x0e);
            commandFrame.setSubType((byte) command);
        }
        commandFrame.setAddress(mac);
        byte[] data = CommandBuilder.buildQueryData();
        commandFrame.setData(data);
        deviceConnection.enqueue(commandFrame);
    }

    /**
     * Every reply stops the pull-to-refresh spinner. A timeout clears needDelete and shows a
     * network error. Otherwise a pending delete takes priority, then 0x54, then the four list
     * codes; any other code returns at once.
     */
    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }

        // The reply counts as a timeout when the extra is present, whatever its value.
        boolean isTimeOut = intent.hasExtra("time_out");
        int command = intent.getIntExtra("command", 0);
        AppLog.debug(logTag, "userManagerResponse isTimeOut: " + isTimeOut);

        if (!isTimeOut) {
            if (needDelete) {//删除数据 回调
                progressBar.setVisibility(View.INVISIBLE);
                boolean isSuccess = intent.getBooleanExtra("result_boolean", false);
                if (isSuccess) {
                    // The row is removed by its stored position; on failure the list is left
                    // unchanged.
                    userList.remove(deletePos);

                    // Example: deleting the only loaded row while the device still has records
                    // (recordEnd false) sends a sync instead of showing an empty list.
                    if (!recordEnd && userList.size() == 0) {
                        requestUserSync();
                    } else {
                        adapter.setData(userList);
                    }
                    BleUtils.resizeListViewToContent(listView);
                }

                if (userList != null && userList.size() > 0) {
                    emptyText.setVisibility(View.GONE);
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                }

                // Returning here skips the canLoadMore reset at the end.
                needDelete = false;
                return;
            } else if (command == 0x54) {
                progressBar.setVisibility(View.INVISIBLE);
                byte[] data = intent.getByteArrayExtra("return_data");
                // Masking with 0xff compares the byte as unsigned 0 to 255, so a byte of -1
                // matches 255.
                if ((0xff & data[5]) == 0){
                    isResponsed = false;
                } else if ((0xff & data[5]) == 255){
                    isResponsed = true;
                }
                if (isResponsed && isEnableAdd && isLoaded) {
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        return;
                    }
                } else if (!isEnableAdd) {//没点击添加无反应
                    return;
                }

                // Example: after add was tapped with the list loaded, byte 5 equal to 255 opens
                // AddPasswordActivity under request 200, while byte 5 equal to 0 shows the
                // not-permitted toast.
                if (!isResponsed || !isLoaded){
                    Toast.makeText(this, R.string.cur_operation_not_permitted, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intentCreate = new Intent(this, AddPasswordActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("key", keyBean);
                    intentCreate.putExtras(bundle);
                    startActivityForResult(intentCreate, 200);
                }
                return;
            } else if (command == 0x3e || command == 0x35 || command == 0x3f || command == 0x36) {
                isLoaded = true;
                progressBar.setVisibility(View.INVISIBLE);
                listView.hideFooter();
                recordEnd = intent.getBooleanExtra("record_end", false);

                if (userList == null) {
                    userList = new ArrayList<>();
                } else {
                    ArrayList<UserInfo> list = intent.getParcelableArrayListExtra("response");

                    if (list != null && list.size() > 0) {
                        // Each incoming user replaces every entry with the same user ID, or is
                        // appended when none matches, so repeated pages do not create duplicates.
                        for (UserInfo user : list) {
                            boolean haveAdded = false;

                            for (int i = 0; i < userList.size(); i++) {
                                if (user.getUserId().equals(userList.get(i).getUserId())) {
                                    userList.set(i, user);
                                    haveAdded = true;
                                }
                            }

                            if (!haveAdded) {
                                userList.add(user);
                            }
                        }
                        Collections.sort(userList, new Comparator<UserInfo>() {
                            @Override
                            public int compare(UserInfo user1, UserInfo user2) {
                                // Sorts by user ID as strings, in descending order. IDs "2", "10"
                                // and "9" end up as "9", "2", "10".
                                return user2.getUserId().compareTo(user1.getUserId());
                            }
                        });

                        listView.hideFooter();
                    } else {
                        // An empty reply hides the footer when nothing is loaded; otherwise it
                        // shows the no-more-data footer.
                        if (userList.size() == 0) {
                            listView.hideFooter();
                        } else {
                            listView.showNoMoreData();
                        }
                    }
                }
                adapter.setData(userList);

                BleUtils.resizeListViewToContent(listView);

                if (userList != null && userList.size() > 0) {
                    emptyText.setVisibility(View.GONE);
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                }
            } else {
                return;
            }
        } else {
            // Clearing needDelete here keeps the next reply from being treated as a delete result
            // after a timed-out delete.
            needDelete = false;
            progressBar.setVisibility(View.INVISIBLE);
            listView.hideFooter();

            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
        }
        canLoadMore = true;
    }

    /**
     * Request 200 comes from AddPasswordActivity and reloads the whole list whatever the result
     * code. Request 201 comes from EditUserInfoActivity and is applied only on RESULT_OK. A
     * successful cmd 1 removes the user with the matching ID, a successful cmd 2 replaces it, and
     * the same refill rule as for deletes follows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug(logTag, "onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
        if (requestCode == 200) {//添加密码后进到这里
            progressBar.setVisibility(View.VISIBLE);
            requestUserList(0);
        } else if (requestCode == 201) {//编辑资料
            progressBar.setVisibility(View.INVISIBLE);
            if (resultCode == RESULT_OK) {
                int cmd = data.getIntExtra("cmd", 0);
                boolean isSuccess = data.getBooleanExtra("success", false);
                UserInfo responseData = data.getParcelableExtra("data");
                if (cmd == 1) {
                    if (isSuccess) {
                        for (int i = 0; i < userList.size(); i++) {
                            if (userList.get(i).getUserId().equals(responseData.getUserId())) {
                                userList.remove(i);
                                break;
                            }
                        }
                    }
                } else if (cmd == 2) {
                    if (isSuccess) {
                        for (int i = 0; i < userList.size(); i++) {
                            if (userList.get(i).getUserId().equals(responseData.getUserId())) {
                                userList.set(i, responseData);
                                break;
                            }
                        }
                    }
                }

                if (!recordEnd && userList.size() == 0) {
                    requestUserSync();
                } else {
                    adapter.setData(userList);
                }
                if (userList != null && userList.size() > 0) {
                    emptyText.setVisibility(View.GONE);
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (BleUtils.isRapidClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.btn_add://如果没有获取到消息 失效
                // Ignored until the first list reply has set isLoaded.
                if (isLoaded) {
                    isEnableAdd = true;
                    progressBar.setVisibility(View.VISIBLE);
                    sendClearAllCommand();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_manage_passwordlist);
        BleUtils.setStatusBarColor(this, R.color.white);

        loadArguments();
        initViews();

        // 0x53 is sent at once, and the timer enqueues the list request 1500 ms later from the
        // Timer thread.
        progressBar.setVisibility(View.VISIBLE);
        sendClearAllCommand();

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestUserList(0);
            }
        }, 1500);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions past the list, such as the footer row, are ignored.
        if (position >= userList.size()) {
            return;
        }
        UserInfo userInfo = userList.get(position);

        Intent intent = new Intent(PasswordListActivity.this, EditUserInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key", keyBean);
        intent.putExtras(bundle);
        // Opens the editor with type 0 and this user. Its result comes back under request 201.
        intent.putExtra("type", 0);
        intent.putExtra("user", userInfo);
        startActivityForResult(intent, 201);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting here stops a 0x54 reply that arrives after returning from another screen from
        // opening the add screen again.
        isEnableAdd = false;
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            // Cancelling drops the delayed list request if it has not yet run.
            timer.cancel();
        }
        super.onDestroy();
    }
}
