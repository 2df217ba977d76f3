/*
 * Lists the password users of the lock picked by the "position" extra and lets the user page
 * through, add, edit and delete them. Requests go out as in-app broadcasts: 0x24 loads the first
 * page on create and after an add, 0x2b fetches the next page when the list is scrolled to the
 * bottom, and 0x26 deletes a long-pressed entry after confirmation. Every reply arrives in
 * userManagerResponse, which decides what it means from curSendCmd and isDelete and then updates
 * userInfos, the list shared with the adapter. Adding and editing happen in other screens, whose
 * results come back through onActivityResult.
 */
package com.velvara.bluetoothunlock.UserManager.Password;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.BaseActivity;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.UserManager.Adpaters.UserListAdapter;
import com.velvara.bluetoothunlock.UserManager.EditUserInfoActivity;
import com.velvara.bluetoothunlock.data.UserInfo;
import com.velvara.bluetoothunlock.widget.DeleteConfirmDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class PasswordListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = PasswordListActivity.class.getSimpleName();
    private TextView mAddPassword;
    private ActionBar mActionBar;
    /**
     * Last command broadcast (0x24, 0x26 or 0x2b); userManagerResponse interprets each reply by
     * it.
     */
    private int  curSendCmd;
    private ListView mPasswordListView;
    private TextView mEmpty;

    private UserListAdapter adapter;
    private ArrayList<UserInfo> userInfos = new ArrayList<>();

    private AlertDialog dialog;
    private DeleteConfirmDialog mDialog;
    private View deleteConfirmView;
    /**
     * Index in userInfos of the long-pressed row, read by the delete confirmation and removed on
     * success.
     */
    private int mSelectPosition = 0;
    /**
     * Set when a delete is confirmed, before 0x26 is sent. While it is true, any non-paging reply
     * is treated as the delete result. It is cleared after every non-paging reply that did not
     * time out.
     */
    private boolean isDelete = false;
    /**
     * Request codes for the add and edit screens, told apart in onActivityResult.
     */
    private static final int ADD_USER_INDO = 0xc8;
    private static final int EDIT_USER_INDO = 0xc9;

    /**
     * isLastRow is set by onScroll when the last row shows and no footer is attached, and is
     * consumed when scrolling stops. isSearchEnd holds record_end from the latest page reply and
     * stops further paging.
     */
    private boolean isLastRow = false;
    private boolean isSearchEnd = false;
    /**
     * Loading row appended while a 0x2b request is pending; while attached, it also blocks a
     * second request.
     */
    private View footerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_list);
        initData();
        initView();
        // Whatever kind of reply comes first dismisses this dialog.
        mLoadingDialog.show();
        sendRequestUserInfoCmd(0x00);
    }

    private void initData() {
        if (getIntent() != null) {
            mCurPosition = getIntent().getIntExtra("position", 0);
        }
    }

    private void initView() {
        setOverflowShowingAlways();
        mActionBar = this.getActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);

        mAddPassword = (TextView) findViewById(R.id.add_password);
        mPasswordListView = (ListView) findViewById(R.id.password_list);
        mEmpty = (TextView) findViewById(R.id.empty);
        adapter = new UserListAdapter(this, userInfos);
        mPasswordListView.setAdapter(adapter);
        mPasswordListView.setEmptyView(mEmpty);
        // The empty view starts hidden; ListView shows it again once the adapter reports no rows.
        mEmpty.setVisibility(View.GONE);
        mAddPassword.setOnClickListener(this);
        mPasswordListView.setOnItemClickListener(this);
        mPasswordListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press on the footer row has a position past the end of userInfos and is ignored.
                if (position < userInfos.size()) {
                    showContextView(position);
                }
                return true;
            }
        });

        mPasswordListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (isLastRow && scrollState == SCROLL_STATE_IDLE) {
                    Log.d(TAG, "onScrollStateChanged");
                    isLastRow = false;
                    // The footer is added before the request so the footer-count check in onScroll
                    // blocks duplicates until the reply removes it.
                    mPasswordListView.addFooterView(footerView);
                    sendNextRecordList();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // It triggers when, for example, firstVisibleItem 10 plus visibleItemCount 6
                // equals totalItemCount 16. A list showing fewer than 5 rows never pages, and
                // nothing happens once record_end has been reported.
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount > 0 && visibleItemCount >= 5 && !isSearchEnd) {
                    Log.d(TAG, "onScroll isLastRaw");
                    if (mPasswordListView.getFooterViewsCount() == 0) {
                        isLastRow = true;
                    }
                }
            }
        });

        mDialog = new DeleteConfirmDialog(this);
        mDialog.setOnDeleteConfirmListener(new DeleteConfirmDialog.OnDeleteConfirmListener() {
            @Override
            public void onDeleteConfirm() {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                mLoadingDialog.show();
                // The entry is read at the index saved by showContextView. isDelete is set before
                // sending so the reply is handled as a delete result.
                UserInfo info = userInfos.get(mSelectPosition);
                String id = info.getUserId();
                isDelete = true;
                sendDeleteUserInfoCmd(0, id);
            }
        });
        // Inflated without a parent so it can be added and removed as a footer again and again.
        footerView = LayoutInflater.from(this).inflate(R.layout.item_footer, null, false);
    }

    /**
     * Clears ViewConfiguration's private sHasPermanentMenuKey flag by reflection so the action bar
     * keeps an overflow menu; any failure is printed and ignored.
     */
    private void setOverflowShowingAlways() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume size: "+userInfos.size());
    }

    private void sendRequestUserInfoCmd(int type) {
        // Every call in this class passes type 0x00, and the reply replaces the whole list.
        curSendCmd = 0x24;
        Intent intent = new Intent();
        intent.putExtra("cmd", 0x24);
        intent.putExtra("type", type);
        intent.putExtra("position", mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    protected void userManagerResponse(Intent intent) {
        super.userManagerResponse(intent);
        // Every reply, including a timeout, closes the loading dialog first.
        if (mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        // Only the presence of the time_out extra matters, not its value.
        boolean isTimeOut = intent.hasExtra("time_out");
        Log.d(TAG, "userManagerResponse isTimeOut: "+isTimeOut);
        if (!isTimeOut) {
            if (curSendCmd == 0x2b) {
                // Paging reply: drop the footer, store record_end and append the page to the rows
                // already shown. A null page leaves the list unchanged.
                if (mPasswordListView.getFooterViewsCount() > 0) {
                    mPasswordListView.removeFooterView(footerView);
                }
                isSearchEnd = intent.getBooleanExtra("record_end", false);
                ArrayList<UserInfo> userInfosTemp = intent.getParcelableArrayListExtra("response");
                if (userInfosTemp != null) {
                    userInfos.addAll(userInfosTemp);
                    adapter.setData(userInfos);
                }
            } else {
                if (!isDelete) {
                    if (curSendCmd == 0x24) {
                        mLoadingDialog.dismiss();
                        isSearchEnd = intent.getBooleanExtra("record_end", false);
                        // The first-page reply replaces userInfos with a new list and hands it to
                        // the adapter. A null list becomes empty so later add, remove and size
                        // calls work.
                        userInfos = intent.getParcelableArrayListExtra("response");
                        if (userInfos == null) {
                            userInfos = new ArrayList<>();
                        }
                        adapter.setData(userInfos);
                    }
                } else {
                    mLoadingDialog.dismiss();
                    boolean isSuccess = intent.getBooleanExtra("response", false);
                    if (isSuccess) {
                        // On success the row at mSelectPosition is removed locally. If that
                        // empties the list while record_end is still false, 0x2b fetches the next
                        // page instead of showing the empty view. A failed delete changes no row.
                        userInfos.remove(mSelectPosition);
                        if (!isSearchEnd){
                            if (userInfos.size() == 0) {
                                mLoadingDialog.show();
                                sendNextRecordList();
                            } else {
                                adapter.setData(userInfos);
                            }
                        } else {
                            adapter.setData(userInfos);
                        }
                    }
                }
                isDelete = false;
            }
        } else {
            // A timeout removes any footer so scrolling can request the page again, and shows
            // ble_time_out.
            mLoadingDialog.dismiss();
            if (mPasswordListView.getFooterViewsCount() > 0) {
                mPasswordListView.removeFooterView(footerView);
            }
            Toast.makeText(PasswordListActivity.this, R.string.ble_time_out, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.add_password:
                Intent intent = new Intent(PasswordListActivity.this, AddPasswordActivity.class);
                intent.putExtra("position", mCurPosition);
                // The add screen returns RESULT_OK only after a successful add.
                startActivityForResult(intent, ADD_USER_INDO);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
        // Any returning screen closes the loading dialog. A successful add then reloads the list
        // from the first page with 0x24.
        mLoadingDialog.dismiss();
        if (requestCode == ADD_USER_INDO && resultCode == RESULT_OK) {
            mLoadingDialog.show();
            sendRequestUserInfoCmd(0x00);
        }
        if (requestCode == EDIT_USER_INDO && resultCode == RESULT_OK) {
            // With success, cmd 0x01 removes the row whose getId() matches the returned user, and
            // 0x02 copies that user's name into the matching row. Any other value changes no row.
            int cmd = data.getIntExtra("cmd", 0);
            boolean isSuccess = data.getBooleanExtra("success", false);
            UserInfo info = data.getParcelableExtra("data");
            if (cmd == 0x01 && isSuccess) {
                for (int i = 0; i < userInfos.size(); i++) {
                    UserInfo userInfo = userInfos.get(i);
                    if (userInfo.getId() == info.getId()) {
                        userInfos.remove(i);
                        break;
                    }
                }
            }
            if (cmd == 0x02 && isSuccess) {
                for (int i = 0; i < userInfos.size(); i++) {
                    UserInfo userInfo = userInfos.get(i);
                    if (userInfo.getId() == info.getId()) {
                        userInfos.get(i).setUserName(info.getUserName());
                        break;
                    }
                }
            }
            // As after a delete, an emptied list with more pages left triggers a 0x2b fetch
            // instead of showing the empty view.
            if (!isSearchEnd){
                if (userInfos.size() == 0) {
                    mLoadingDialog.show();
                    sendNextRecordList();
                } else {
                    adapter.setData(userInfos);
                }
            } else {
                adapter.setData(userInfos);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks on the footer row fall outside userInfos and are ignored.
        if (position < userInfos.size()) {
            UserInfo info = userInfos.get(position);
            Intent intent = new Intent(PasswordListActivity.this, EditUserInfoActivity.class);
            intent.putExtra("type", 0);
            intent.putExtra("user", info);
            intent.putExtra("position", mCurPosition);
            startActivityForResult(intent, EDIT_USER_INDO);
        }
    }

    private void showContextView(int position) {
        // The index is stored before the dialog opens because the confirm callback receives no
        // position.
        mSelectPosition = position;
        mDialog.show();
    }

    private void sendDeleteUserInfoCmd(int type, String id) {
        // Type 0 and the user's id string are sent. curSendCmd is set first so the reply takes the
        // non-paging path.
        curSendCmd = 0x26;
        Intent intent = new Intent();
        intent.putExtra("cmd", 0x26);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        intent.putExtra("position", mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void sendNextRecordList() {
        // Carries no page number or offset, only the position; its reply is appended to userInfos.
        curSendCmd = 0x2b;
        Intent intent = new Intent();
        intent.putExtra("cmd", 0x2b);
        intent.putExtra("position", mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
