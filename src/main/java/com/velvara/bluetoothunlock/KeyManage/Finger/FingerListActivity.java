/*
 * Shows the fingerprint entries stored on a Bluetooth lock as a list, and lets the user open one
 * for editing, add one, or delete one by long press. Reading, paging, deleting and the device-info
 * request each build an EncryptedCommand frame and enqueue it on the application's
 * DeviceConnection. Replies arrive later in handleUserManagerIntent, which routes them by the
 * "command" extra, the "time_out" extra and the deleting flag. The handlers share userList, which
 * backs the adapter, along with recordEnd, deleting and selectedNumber. When the stored device
 * record has type 3, the alternate codes 61 and 62 are sent instead of 52 and 53.
 */
package com.velvara.bluetoothunlock.KeyManage.Finger;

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
import java.util.Timer;
import java.util.TimerTask;

/**
 * 指纹管理界面
 */
public class FingerListActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener,ResultCallback {

    /**
     * 指纹列表条目点击事件
     *
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= userList.size()) {
            return;  // 列表最后一行"加载中"这种情况
        }
        // The chosen entry and keyBean go to EditUserInfoActivity with type 2. Request code 201
        // routes its result to the second branch of onActivityResult, which removes the entry (cmd
        // 1) or replaces it (cmd 2), matching by number.
        UserInfo userInfo = userList.get(position);
        Intent intent = new Intent(this, EditUserInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key", keyBean);
        intent.putExtras(bundle);
        intent.putExtra("type", 2);
        intent.putExtra("user", userInfo);
        startActivityForResult(intent, 201);
    }

    /**
     * 返回键与添加按钮点击事件
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        if (BleUtils.isRapidClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.add_btn:
                Intent intent = new Intent(this, AddFingerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("key", keyBean);
                intent.putExtras(bundle);
                // FINGERPRINT_TOTAL_NUM is only the count loaded so far, which is below the lock's
                // total while recordEnd is false. Request code 200 triggers a delayed re-read when
                // the result is RESULT_OK.
                intent.putExtra("FINGERPRINT_TOTAL_NUM", userList.size());
                startActivityForResult(intent, 200);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化数据
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_list);
        BleUtils.setStatusBarColor(this, R.color.title_bar_bg_color);  // 设置状态栏颜色
        initParams();
        initViews();
        // This must come after initViews, because progressBar is only assigned by findViewById
        // there.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * 获取intent传入的参数
     */
    private void initParams() {
        if (getIntent() != null) {
            // keyBean supplies the lock address and the enabled flag that every command sender
            // reads. bleClient is the shared queue that all frames are enqueued on.
            keyBean = getIntent().getExtras().getParcelable("key");
            bleClient = Ble4thApplication.getInstance().getKeyManager();
        }
    }

    /**
     * 初始化view
     */
    private void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        refreshLayout = findViewById(R.id.finger_swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh re-reads the list. The spinner is stopped at the top of
                // handleUserManagerIntent, whether a reply or a timeout arrives.
                sendRequestUserInfoCmd(2);
            }
        });
        addButton = findViewById(R.id.add_btn);
        listView = findViewById(R.id.finger_list_view);
        emptyView = findViewById(R.id.empty_tv);
        progressBar = findViewById(R.id.progressBar);
        // 创建指纹列表适配类，并绑定ListView列表
        adapter = new UserInfoAdapter(this, userList, 2);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        emptyView.setVisibility(View.GONE);
        addButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);  // 列表中条目点击事件
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (position >= userList.size()) {
                    return true;  // 列表最后一行"加载中"这种情况
                }
                // The number is captured here so that the later delete reply can find the entry,
                // even if the list has been merged or re-sorted in between.
                showDeleteDialog(position);
                return true;
            }
        });
        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMoreFingers();
            }
        });
        deleteDialog = new ConfirmDialog(this, new BaseDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (deleteDialog != null) {
                    deleteDialog.dismiss();
                }
                // The number is copied, and deleting is set before the command is sent. The reply
                // is therefore handled by the delete branch rather than treated as a fresh list.
                String num = selectedNumber;
                deleting = true;
                sendFingerCmd(2, num); // 发送删除指纹命令
            }

            @Override
            public void onCancel() {
                deleteDialog.dismiss();
                // Clearing the flag here keeps a later reply from being misread as a delete
                // result.
                deleting = false;
            }
        });
    }

    /**
     *加载更多指纹请求
     */
    private void loadMoreFingers() {
        int cmd;
        // Both page codes chosen here, 62 and 53, are among the codes that handleUserManagerIntent
        // treats as load-more replies and merges into the list.
        DeviceBean db = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
        if(db != null && db.getDeviceType() == 3){
            cmd = 62;
        } else{
            cmd = 53;
        }
        CommandFrame cmdFrame = new EncryptedCommand(this, cmd, keyBean.getAddress());
        // Ready, type 14 and a subtype equal to the command code are set only when the key is
        // enabled. Otherwise the frame carries just its address and data. Every sender in this
        // class follows the same pattern.
        if (keyBean.isEnabled()) {
            cmdFrame.setReady(true);
            cmdFrame.setType((byte) 14);
            cmdFrame.setSubType((byte) cmd);
        }
        cmdFrame.setAddress(keyBean.getAddress());
        cmdFrame.setData(CommandBuilder.buildLoadMoreData((byte) cmd));
        bleClient.enqueue(cmdFrame);
    }

    /**
     * 请求用户信息命令
     *
     * @param type
     */
    private void sendRequestUserInfoCmd(int type) {
        AppLog.debug(TAG, "sendRequestUserInfoCmd");
        // The frame is always created with 52, but for type-3 devices both the subtype and the
        // data use 61. Each caller in this class passes type 2.
        CommandFrame cmdFrame = new EncryptedCommand(this, 52, keyBean.getAddress());
        // The device record is looked up through the frame's label here, while the other senders
        // look it up by keyBean's address.
        DeviceBean db = DeviceDbHelper.getInstance().findByMacAddress(cmdFrame.getLabel());
        if (keyBean.isEnabled()) {
            cmdFrame.setReady(true);
            cmdFrame.setType((byte) 14);
            if(db != null && db.getDeviceType() == 3){
                cmdFrame.setSubType((byte) 61);
            } else{
                cmdFrame.setSubType((byte) 52);
            }
        }
        cmdFrame.setAddress(keyBean.getAddress());
        if(db != null && db.getDeviceType() == 3){
            cmdFrame.setData(CommandBuilder.buildReadUserData(61, type));
        } else{
            cmdFrame.setData(CommandBuilder.buildReadUserData(52, type));
        }
        bleClient.enqueue(cmdFrame);
    }

    /**
     * 指纹删除指令
     *
     * @param type
     * @param num
     */
    private void sendFingerCmd(int type, String num) {
        CommandFrame cmdFrame = new EncryptedCommand(this, 56, keyBean.getAddress());
        DeviceBean db = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
        if (keyBean.isEnabled()) {
            cmdFrame.setReady(true);
            cmdFrame.setType((byte) 14);
            cmdFrame.setSubType((byte) 56);
        }
        cmdFrame.setAddress(keyBean.getAddress());
        // The device type from the stored record is passed so the builder can shape the delete
        // data for that device. The type argument is 2 from the confirm handler.
        cmdFrame.setData(CommandBuilder.buildDeleteUserData(type, num, db.getDeviceType()));  // 指纹删除
        bleClient.enqueue(cmdFrame);
    }

    /**
     * 标记删除状态并显示删除确认框
     *
     * @param pos
     */
    private void showDeleteDialog(int pos) {
        // selectedIndex is recorded, but on success the entry is removed by matching
        // selectedNumber instead.
        selectedIndex = pos;
        selectedNumber = userList.get(pos).getNumber();
        deleteDialog.show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * 界面可见时请求指纹列表
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on return from the add and edit screens, so the list is re-read each
        // time the screen becomes visible.
        sendRequestUserInfoCmd(2);
    }

    /**
     * 结果回调，向label对应的设备发送命令
     */
    @Override
    public void onResult(String label) {
        // The device-info frame with code 76 is addressed to the label passed in, not to keyBean's
        // address. It is gated by the same enabled flag as the other senders.
        CommandFrame cmdFrame = new EncryptedCommand(this, 76, label);
        if (keyBean.isEnabled()) {
            cmdFrame.setReady(true);
            cmdFrame.setType((byte) 14);
            cmdFrame.setSubType((byte) 76);
        }
        cmdFrame.setAddress(label);
        cmdFrame.setData(CommandBuilder.buildDeviceInfoData());
        bleClient.enqueue(cmdFrame);
    }

    /**
     * 处理命令响应的intent
     *
     * @param intent
     */
    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        int cmd = intent.getIntExtra("command", 0);
        // A timeout is detected by the presence of the extra alone, not by its value.
        boolean timeout = intent.hasExtra("time_out");
        AppLog.debug(TAG, "time out：" + timeout);
        if (!timeout) {
            if (cmd == 62 || cmd == 53 || cmd == 63 || cmd == 54 ) { // 如果是加载更多列表的指纹信息的响应时
                listView.hideFooter();
                progressBar.setVisibility(View.INVISIBLE);
                // recordEnd reports whether the lock has no more records. After a deletion or
                // edit, it decides whether an emptied list should trigger loadMoreFingers.
                recordEnd = intent.getBooleanExtra("record_end", false);
                if (userList == null) {
                    userList = new ArrayList<>();
                }
                ArrayList<UserInfo> list = intent.getParcelableArrayListExtra("response");
                if (list != null && list.size() > 0) {
                    for (UserInfo ui : list) {
                        boolean isNew = true;
                        // The inner loop keeps scanning after a match, so every existing entry
                        // with that number is replaced. For example, the list [05, 03] merged with
                        // the reply [03, 02] becomes [05, 03, 02].
                        for (int i = 0; i < userList.size(); i++) {
                            if(ui.getNumber().equals(userList.get(i).getNumber())) {
                                isNew = false;
                                userList.set(i, ui);
                            }
                        }
                        if(isNew){
                            userList.add(ui);
                        }
                    }
                    listView.hideFooter();
                } else if (userList.size() == 0) { // 说明根本没有
                    listView.hideFooter();  // 什么也不用做
                } else {
                    // An empty page while entries are already shown means paging is exhausted. An
                    // empty page with an empty list only hides the footer.
                    listView.showNoMoreData();
                }
                // This compares number strings in descending order, so the order is lexicographic,
                // not numeric. For example, ["10", "02", "9"] sorts to ["9", "10", "02"].
                Collections.sort(userList, new Comparator<UserInfo>() {
                    @Override
                    public int compare(UserInfo o1, UserInfo o2) {
                        return o2.getNumber().compareTo(o1.getNumber());
                    }
                });
                adapter.setData(userList);
                BleUtils.resizeListViewToContent(listView);
            } else {
                // While deleting is set, any reply that is not a load-more reply is taken as the
                // delete result and judged by result_boolean. On failure the list is left
                // unchanged, and the flag is cleared either way.
                if (deleting) { // 说明是删除时
                    progressBar.setVisibility(View.INVISIBLE);
                    boolean success = intent.getBooleanExtra("result_boolean", false);
                    if (success) {
                        // The number was captured at the long press, so the entry is found by
                        // number even if the list was reordered or merged in between.
                        for (int i = 0; i < userList.size(); i++) {
                            if (userList.get(i).getNumber().equals(selectedNumber)) {
                                userList.remove(i);
                                break;
                            }
                        }
                        // If the last shown entry was deleted while more records remain on the
                        // lock, the next page is requested. Its reply then redraws the list
                        // through the load-more branch.
                        if (!recordEnd && userList.size() == 0) {
                            // 删除后如果还没全部加载完且列表为空，再加载一次
                            loadMoreFingers();
                        } else {
                            adapter.setData(userList);
                            BleUtils.resizeListViewToContent(listView);
                            listView.setAdapter(adapter);
                        }
                    }
                    deleting = false;
                } else {
                    // A reply without a command extra reads as 0 and is ignored. Otherwise the
                    // reply's list replaces userList wholesale, which drops any pages merged
                    // earlier. A missing list becomes an empty one.
                    if (cmd != 0) {
                        progressBar.setVisibility(View.INVISIBLE);
                        recordEnd = intent.getBooleanExtra("record_end", false);
                        userList = intent.getParcelableArrayListExtra("response");
                        if (userList == null) {
                            userList = new ArrayList<>();
                        }
                        adapter.setData(userList);
                        BleUtils.resizeListViewToContent(listView);
                        listView.setAdapter(adapter);
                    }
                }
            }
            // The empty view is updated after every reply that did not time out, including ignored
            // ones.
            if (null == userList || userList.size() <= 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            // The flag is cleared on timeout, so a late delete reply falls through to the
            // list-replace branch.
            deleting = false;
            progressBar.setVisibility(View.INVISIBLE);
            listView.hideFooter();  // 什么也不用做
            Toast.makeText(this, R.string.time_out_please_try_again, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 添加或编辑指纹后，更新指纹列表
     *
     * @param requestCode
     * @param resultCode
     * @param data        响应数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200) {
            // The 1000 ms delay runs on the Timer's own thread, so this re-read is enqueued off
            // the UI thread. The Timer is cancelled once its single task has run.
            if (resultCode == RESULT_OK) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        timer.cancel();
                        sendRequestUserInfoCmd(2);
                    }
                }, 1000);
            }
        } else if (requestCode == 201) {
            if (resultCode == RESULT_OK) {
                // cmd 1 with success means the entry was deleted on the edit screen, and cmd 2
                // with success means it was modified. Both are matched by number against the
                // loaded list.
                int cmd = data.getIntExtra("cmd", 0);
                boolean success = data.getBooleanExtra("success", false);
                UserInfo udi = data.getParcelableExtra("data");
                if (cmd == 1 && success) {
                    for (int i = 0; i < userList.size(); i++) {
                        if (userList.get(i).getNumber().equals(udi.getNumber())) {
                            userList.remove(i);
                            break;
                        }
                    }
                }
                if (cmd == 2 && success) {
                    for (int i = 0; i < userList.size(); i++) {
                        if (userList.get(i).getNumber().equals(udi.getNumber())) {
                            userList.set(i, udi);
                            break;
                        }
                    }
                }
                // Once all records are loaded, the list is only re-sorted and rebound. Otherwise
                // an emptied list fetches the next page, using the same rule as the delete reply.
                if (recordEnd) {
                    Collections.sort(userList, new Comparator<UserInfo>() {
                        @Override
                        public int compare(UserInfo o1, UserInfo o2) {
                            return o2.getNumber().compareTo(o1.getNumber());
                        }
                    });
                    adapter.setData(userList);
                    listView.setAdapter(adapter);
                    BleUtils.resizeListViewToContent(listView);
                } else {
                    if (userList.size() == 0) {
                        // 删除后如果还没全部加载完且列表为空，再加载一次
                        loadMoreFingers();
                    } else {
                        Collections.sort(userList, new Comparator<UserInfo>() {
                            @Override
                            public int compare(UserInfo o1, UserInfo o2) {
                                return o2.getNumber().compareTo(o1.getNumber());
                            }
                        });
                        adapter.setData(userList);
                        listView.setAdapter(adapter);
                        BleUtils.resizeListViewToContent(listView);
                    }
                }
                // This is evaluated against the list as it stands now. If loadMoreFingers was just
                // called, the empty view stays visible until its reply arrives.
                if (null == userList || userList.size() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        }
    }

    private ImageView addButton;
    private ProgressBar progressBar;
    private LoadMoreListView listView;
    private TextView emptyView;
    /**
     * This list backs the adapter. It is merged by load-more replies, replaced by plain read
     * replies, and trimmed by delete replies and edit results.
     */
    private ArrayList<UserInfo> userList = new ArrayList<>();
    private UserInfoAdapter adapter;
    private int selectedIndex = 0;
    /**
     * This is set at each long press and read by both the delete command and the removal on
     * success.
     */
    private String selectedNumber;
    private KeyBean keyBean;
    private DeviceConnection bleClient;
    private ConfirmDialog deleteDialog;
    private SwipeRefreshLayout refreshLayout;
    /**
     * This is set on confirm and cleared on cancel, on timeout, or on the next reply that is not a
     * load-more reply.
     */
    private boolean deleting = false;
    /**
     * This holds the record_end value from the latest read or load-more reply and starts false
     * before any reply.
     */
    private boolean recordEnd = false;
    private static final String TAG = FingerListActivity.class.getSimpleName();
}
