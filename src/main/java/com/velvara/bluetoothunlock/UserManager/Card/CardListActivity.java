/*
 * Lists the card users of the lock chosen by the "position" extra and lets the user page, add,
 * edit and delete them through command broadcasts. onCreate requests the first list (command 36).
 * Scrolling to the bottom requests the next page (command 43) and appends it. A long press
 * confirms and sends a delete (command 38). All replies arrive in userManagerResponse, which tells
 * them apart through curSendCmd and the isDelete flag. Add and edit screens report back through
 * onActivityResult, which reloads the list or patches the in-memory list.
 */
package com.velvara.bluetoothunlock.UserManager.Card;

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

public class CardListActivity extends BaseActivity implements View.OnClickListener ,AdapterView.OnItemClickListener{
    private static final String TAG = CardListActivity.class.getSimpleName();

    /**
     * Request codes that let onActivityResult tell an add result from an edit result.
     */
    private static final int ADD_USER_INDO = 200;
    private static final int EDIT_USER_INDO = 201;
    private ActionBar mActionBar;
    private TextView mAddCard;
    private ListView mCardListView;
    private ArrayList<UserInfo> userInfos = new ArrayList<> ();
    private UserListAdapter adapter;
    private DeleteConfirmDialog mDialog;
    private View deleteConfirmView;
    private AlertDialog dialog;
    private TextView mEmpty;
    /**
     * Index of the long-pressed row; it is read both when the delete is confirmed and when the
     * delete reply removes the row.
     */
    private int mSelectPosition = 0;
    /**
     * Commands 36 and 38 share one reply branch; this flag, set only on delete confirm, marks the
     * reply as a delete result and is cleared after any non-paging reply or a timeout.
     */
    private boolean isDelete = false;
    private View footerView;
    /**
     * Set by onScroll when the bottom is reached; consumed once the scroll comes to rest, so a
     * fling triggers at most one page request.
     */
    private boolean isLastRow = false;
    /**
     * Last command sent (36, 38 or 43); 0 until the first send, and replies are routed by it.
     */
    private int curSendCmd = 0;
    /**
     * Taken from each reply's "record_end" flag; once true, no further page is requested.
     */
    private boolean isSearchEnd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_list);
        initData();
        initView();
        mLoadingDialog.show();
        // The loading dialog covers the first request until userManagerResponse dismisses it.
        sendRequestUserInfoCmd(1);
    }

    private void initData() {
        if (getIntent() != null) {
            mCurPosition = getIntent().getIntExtra("position",0);
        }
    }

    private void initView() {
        setOverflowShowingAlways();

        mActionBar = getActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mAddCard = (TextView) findViewById(R.id.add_card);
        mCardListView = (ListView) findViewById(R.id.card_list);
        mEmpty = (TextView) findViewById(R.id.empty);
        adapter = new UserListAdapter(this, userInfos, 1);
        mCardListView.setAdapter(adapter);
        mCardListView.setEmptyView(mEmpty);
        mEmpty.setVisibility(View.GONE);
        mAddCard.setOnClickListener(this);
        mCardListView.setOnItemClickListener(this);
        mCardListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The footer row sits at index userInfos.size(), so this check keeps a long press
                // on it from opening the delete dialog.
                if (position < userInfos.size()) {
                    showContextView(position);
                }

                return true;
            }
        });

        mCardListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Paging is deferred until scrolling stops, so the footer is added and command 43
                // is sent only once the list is idle.
                if (isLastRow && scrollState == SCROLL_STATE_IDLE) {

                    Log.d(TAG,"onScrollStateChanged");

                    isLastRow = false;
                    mCardListView.addFooterView(footerView);
                    sendNextRecordList();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Example: rows 10 to 15 visible gives 10 + 6 == 16 == total, so the last row is
                // on screen. Fewer than 5 visible rows, an empty list or a finished search never
                // triggers paging.
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount > 0 && visibleItemCount >= 5 && !isSearchEnd) {
                    Log.d(TAG,"onScroll isLastRaw");

                    // A footer is present while a page request is pending, so no second request is
                    // armed until that reply removes it.
                    if (mCardListView.getFooterViewsCount() == 0) {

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
                // Uses the index saved by showContextView; the reply later removes the same index.
                UserInfo info = userInfos.get(mSelectPosition);
                String id = info.getUserId();
                isDelete = true;
                sendDeleteUserInfoCmd(1, id);
            }
        });

        // The footer is inflated once and reused as the loading marker at the list's end.
        footerView = LayoutInflater.from(this).inflate(R.layout.item_footer,null,false);
    }

    private void sendNextRecordList() {

        curSendCmd = 43;
        Intent intent = new Intent();
        intent.putExtra("cmd", curSendCmd);
        intent.putExtra("position",mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * 显示菜单栏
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
    }

    /**
     * 发送用户信息请求
     */
    private void sendRequestUserInfoCmd(int type) {

        curSendCmd = 36;
        Intent intent = new Intent();
        intent.putExtra("cmd", curSendCmd);
        intent.putExtra("type", type);
        intent.putExtra("position",mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    protected void userManagerResponse(Intent intent) {
        super.userManagerResponse(intent);

        if (mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

        // A timeout reply is recognised only by the presence of "time_out", whatever its value.
        boolean isTimeOut = intent.hasExtra("time_out");

        if (!isTimeOut) {

            // A reply that arrives before any command has been sent is ignored.
            if (curSendCmd == 0) {
                return;
            }

            // Replies to 36 and 38 come here; isDelete decides whether the reply is a full list or
            // a delete result.
            if (curSendCmd != 43) {
                    if (!isDelete) {

                        mLoadingDialog.dismiss();
                        isSearchEnd = intent.getBooleanExtra("record_end",false);
                        // A list reply replaces the whole list; the adapter gets the new list
                        // object, and a missing extra gives an empty list so the empty view shows.
                        userInfos = intent.getParcelableArrayListExtra("response");

                        if (userInfos == null) {
                            userInfos = new ArrayList<>();
                        }

                        adapter.setData(userInfos);
                    }
                    else {

                        mLoadingDialog.dismiss();

                        boolean isSuccess = intent.getBooleanExtra("response", false);

                        if (isSuccess) {
                            // The row is dropped locally only on success; on failure the list is
                            // left as it was.
                            userInfos.remove(mSelectPosition);

                            if (!isSearchEnd) {
                                // If deleting the last loaded row leaves the list empty while more
                                // pages exist, the next page is fetched instead of showing the
                                // empty view.
                                if (userInfos.size() == 0) {
                                    mLoadingDialog.show();
                                    sendNextRecordList();
                                }
                                else {

                                    adapter.setData(userInfos);
                                }
                            }
                            else {

                                adapter.setData(userInfos);
                            }
                        }
                    }
                    isDelete = false;
            }
            else {

                    // A page reply ends the pending load, so the footer is removed before the rows
                    // are appended.
                    if (mCardListView.getFooterViewsCount() > 0) {
                        mCardListView.removeFooterView(footerView);
                    }

                    isSearchEnd = intent.getBooleanExtra("record_end",false);
                    ArrayList<UserInfo> userInfosTemp = intent.getParcelableArrayListExtra("response");

                    if (userInfosTemp != null) {
                        // Paged rows are added to the existing list; a null page changes nothing.
                        userInfos.addAll(userInfosTemp);
                        adapter.setData(userInfos);
                    }
            }
        }
        else {
            mLoadingDialog.dismiss();
            // A timeout clears the delete flag and the footer, so a later reply or scroll is
            // handled afresh.
            isDelete = false;

            if (mCardListView.getFooterViewsCount() > 0) {
                mCardListView.removeFooterView(footerView);
            }

            Toast.makeText(this, R.string.ble_time_out,Toast.LENGTH_SHORT).show();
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
            case R.id.add_card:
                    Intent intent = new Intent(this,AddCardActivity.class);
                    intent.putExtra("position",mCurPosition);
                    startActivityForResult(intent,ADD_USER_INDO);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The loading dialog is dismissed on every return from a child screen, whatever the
        // result.
        mLoadingDialog.dismiss();

        // After a card is added, the whole list is requested again from the start.
        if (requestCode == ADD_USER_INDO && resultCode == RESULT_OK) {
            mLoadingDialog.show();
            sendRequestUserInfoCmd(1);
        }

        if (requestCode == EDIT_USER_INDO && resultCode == RESULT_OK) {

            // For an edit result, cmd 1 removes the user with the matching id and cmd 2 renames
            // it; both are applied only if "success" is true.
            int cmd = data.getIntExtra("cmd",0);
            boolean isSuccess = data.getBooleanExtra("success",false);
            final UserInfo userInfo = data.getParcelableExtra("data");

            if (cmd == 1 && isSuccess) {

                for (int i = 0; i < userInfos.size(); i++) {
                    // Stops at the first matching id, so at most one entry changes.
                    if (userInfos.get(i).getId() == userInfo.getId()) {

                        userInfos.remove(i);
                        break;
                    }
                }
            }

            if (cmd == 2 && isSuccess) {

                for (int i = 0; i < userInfos.size(); i++) {
                    if (userInfos.get(i).getId() == userInfo.getId()) {

                        userInfos.get(i).setUserName(userInfo.getUserName());
                        break;
                    }
                }
            }

            // Same rule as after a delete: an emptied list with more pages fetches the next page,
            // otherwise the adapter is refreshed.
            if (!isSearchEnd) {
                if (userInfos.size() == 0) {
                    mLoadingDialog.show();
                    sendNextRecordList();
                }
                else {

                    adapter.setData(userInfos);
                }
            }
            else {

                adapter.setData(userInfos);
            }
        }
    }

    /**
     * 点击跳转编辑页面
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Ignores the footer row, whose index equals the list size.
        if (position < userInfos.size()) {
            UserInfo info = userInfos.get(position);


            Intent intent = new Intent(this,EditUserInfoActivity.class);
            intent.putExtra("type",1);
            intent.putExtra("user",info);
            intent.putExtra("position",mCurPosition);
            startActivityForResult(intent,EDIT_USER_INDO);
        }
    }

    /**
     * 显示删除提示框
     * @param position 当前item位置
     */
    private void showContextView(int position) {

        mSelectPosition = position;
        // Only records the row and opens the dialog; the delete is sent from the dialog's confirm
        // callback.
        mDialog.show();
    }

    private void sendDeleteUserInfoCmd(int type, String id) {

        // Set before broadcasting so the reply enters the list/delete branch, where isDelete marks
        // it as a delete result.
        curSendCmd = 38;
        Intent intent = new Intent();
        intent.putExtra("cmd", curSendCmd);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        intent.putExtra("position",mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
