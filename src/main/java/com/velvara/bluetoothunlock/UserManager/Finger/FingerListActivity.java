/*
 * Lists the finger users of the lock at the given position, loading them page by page from
 * broadcast replies, and lets the user add, edit or delete entries. onCreate requests the first
 * list (36). Scrolling to the bottom adds a footer and requests the next page (43) until a reply
 * sets record_end. A confirmed long-press sends a delete (38). curSendCmd and isDelete together
 * tell userManagerResponse whether a reply is a page to append, a full list to replace or a delete
 * result. The add and edit screens return results that trigger a reload or an in-place update.
 */
package com.velvara.bluetoothunlock.UserManager.Finger;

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

public class FingerListActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
    private static final String TAG = FingerListActivity.class.getSimpleName();
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult.
     */
    private static final int ADD_USER_INDO = 200;
    private static final int EDIT_USER_INDO = 201;
    private ActionBar mActionBar;
    private TextView mAddFinger,mEmpty;
    private ListView mFingerListView;
    private AlertDialog dialog;
    private View deleteConfirmView,footerView;
    private UserListAdapter adapter;
    private ArrayList<UserInfo> userInfos = new ArrayList<>();
    /**
     * Row picked by long-press. It gives the id for the delete request and is the row removed when
     * that delete succeeds.
     */
    private int mSelectPosition = 0;
    /**
     * Set by long-press and cleared by sendRequestUserInfoCmd and after each default-branch reply.
     * Replies to 36 and 38 share that branch, and this flag is what separates them.
     */
    private boolean isDelete = false;    //标记是否删除用户
    private DeleteConfirmDialog mDialog;
    /**
     * Set in onScroll when the last row is visible and no footer is present. It is consumed once
     * scrolling comes to rest.
     */
    private boolean isLastRow = false;
    /**
     * Stays 0 until the first request, and userManagerResponse ignores replies while it is 0.
     */
    private int curSendCmd = 0;
    /**
     * Previous scroll state, so a page is requested only on the change from moving to idle.
     */
    private int scrollState = 0;
    private boolean isSearchEnd = false;    //标记是否搜索结束

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_list);
        initData();
        initView();
        mLoadingDialog.show();
        sendRequestUserInfoCmd(2);
    }

    private void initData(){
        if(getIntent()!=null){
            mCurPosition = getIntent().getIntExtra("position",0);
        }
    }

    private void initView(){
        setOverflowShowingAlways();
        mActionBar = getActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);

        mAddFinger = (TextView)findViewById(R.id.add_finger);
        mFingerListView = (ListView)findViewById(R.id.finger_list);
        mEmpty = (TextView)findViewById(R.id.empty);
        adapter = new UserListAdapter(this, userInfos,2);
        mFingerListView.setAdapter(adapter);
        mFingerListView.setEmptyView(mEmpty);
        // setEmptyView has just shown the empty text because the list is still empty. Hiding it
        // keeps that text off screen while the first request is pending.
        mEmpty.setVisibility(View.GONE);

        mAddFinger.setOnClickListener(this);
        mFingerListView.setOnItemClickListener(this);
        mFingerListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The footer row sits at position size(), so this check keeps it from opening the
                // delete dialog.
                if(position < userInfos.size()){
                    showContextView(position);
                }
                // Returning true consumes the long-press so no item click follows it.
                return true;
            }
        });

        mFingerListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int newState) {
                Log.d(TAG,"onScrollStateChanged");
                // The bottom was reached while scrolling, and the request waits until the list
                // settles. Adding the footer first stops onScroll from flagging again until the
                // reply removes it.
                if(isLastRow){
                    if(scrollState!=SCROLL_STATE_IDLE&&newState==SCROLL_STATE_IDLE){
                        Log.d(TAG,"onScrollStateChanged isLast: "+isLastRow);
                        isLastRow = false;
                        mFingerListView.addFooterView(footerView);
                        sendNextRecordList();
                    }
                }
                scrollState = newState;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.d(TAG, "onScroll");
                // Needs at least 5 visible rows, so a list that fits on screen never pages. For
                // example 8 rows with the first visible at 3 and 5 shown gives 3+5 = 8, so the end
                // is reached.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0 && visibleItemCount >= 5) {
                    if(!isSearchEnd){
                        Log.d(TAG,"onScroll isLastRaw : "+isLastRow);
                        if(mFingerListView.getFooterViewsCount()==0){
                            isLastRow = true;
                        }
                    }
                }
            }
        });

        mDialog = new DeleteConfirmDialog(this);
        mDialog.setOnDeleteConfirmListener(new DeleteConfirmDialog.OnDeleteConfirmListener() {
            @Override
            public void onDeleteConfirm() {
                if(mDialog!=null){
                    mDialog.dismiss();
                }
                mLoadingDialog.show();
                // mSelectPosition was set by showContextView just before this dialog opened.
                UserInfo info = userInfos.get(mSelectPosition);
                String id = info.getUserId();
                sendDeleteUserInfoCmd(2,id);
            }
        });

        footerView = LayoutInflater.from(this).inflate(R.layout.item_footer,null,false);
    }

    /**
     * 搜索下一页数据
     */
    private void sendNextRecordList(){
        // Unlike the first request, no type extra is sent.
        curSendCmd = 43;
        Intent intent = new Intent();
        intent.putExtra("cmd",43);
        intent.putExtra("position", mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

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
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG,"onRestart");
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");
    }

    /**
     * 发送获取用户信息的命令
     *
     * @param type 用户类型
     */
    private void sendRequestUserInfoCmd(int type) {
        Log.d(TAG,"sendRequestUserInfoCmd");
        isDelete = false;
        curSendCmd = 36;
        Intent intent = new Intent();
        intent.putExtra("cmd", 36);
        intent.putExtra("type", type);
        intent.putExtra("position", mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    protected void userManagerResponse(Intent intent) {
        super.userManagerResponse(intent);
        // Every reply, timeouts included, closes the loading dialog.
        if(mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
        }
        // Only the presence of the time_out extra counts, not its value.
        boolean isTimeOut = intent.hasExtra("time_out");
        Log.d(TAG,"time out："+isTimeOut);
        if(!isTimeOut){
            if (curSendCmd==0) return;
            switch (curSendCmd){
                case 43:
                    // Removing the footer lets onScroll flag the bottom again for the next page.
                    if(mFingerListView.getFooterViewsCount()>0){
                        Log.d(TAG,"removeFooterView");
                        mFingerListView.removeFooterView(footerView);
                    }
                    isSearchEnd = intent.getBooleanExtra("record_end",false);
                    ArrayList<UserInfo> userInfosTemp = intent.getParcelableArrayListExtra("response");
                    if(userInfosTemp!=null){
                        // Pages are appended, so rows stay in the order the replies arrived.
                        userInfos.addAll(userInfosTemp);
                        adapter.setData(userInfos);
                    }
                    break;
                default:
                    // Replies to both 36 and 38 land here. isDelete chooses between replacing the
                    // whole list and applying a delete result.
                    if(!isDelete){
                        mLoadingDialog.dismiss();
                        isSearchEnd = intent.getBooleanExtra("record_end",false);
                        // The list object is replaced outright, and a missing extra becomes an
                        // empty list.
                        userInfos = intent.getParcelableArrayListExtra("response");
                        if(userInfos==null){
                            userInfos = new ArrayList<>();
                        }
                        adapter.setData(userInfos);
                    }else {
                        mLoadingDialog.dismiss();
                        boolean isSuccess = intent.getBooleanExtra("response",false);
                        if(isSuccess){
                            userInfos.remove(mSelectPosition);
                            // If the delete emptied the loaded rows but more records remain, the
                            // next page is fetched instead of showing an empty list.
                            if(!isSearchEnd){
                                if(userInfos.size()==0){
                                    mLoadingDialog.show();
                                    sendNextRecordList();
                                }else {
                                    adapter.setData(userInfos);
                                }
                            }else {
                                adapter.setData(userInfos);
                            }
                        }
                    }
                    isDelete = false;
                    break;
            }
        }else {
            mLoadingDialog.dismiss();
            // The footer is removed on timeout as well, so a later scroll can request the page
            // again.
            if(mFingerListView.getFooterViewsCount()>0){
                Log.d(TAG,"removeFooterView");
                mFingerListView.removeFooterView(footerView);
            }
            Toast.makeText(this,R.string.ble_time_out,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.add_finger:
                Intent intent = new Intent(this, AddFingerActivity.class);
                intent.putExtra("position", mCurPosition);
                startActivityForResult(intent, ADD_USER_INDO);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mLoadingDialog.dismiss();
        if (requestCode == ADD_USER_INDO && resultCode == RESULT_OK) {
            mLoadingDialog.show();
            sendRequestUserInfoCmd(2);
        }
        if(requestCode == EDIT_USER_INDO && resultCode == RESULT_OK){
            int cmd = data.getIntExtra("cmd",0);
            boolean isSuccess = data.getBooleanExtra("success",false);
            UserInfo userInfo = data.getParcelableExtra("data");
            if(cmd == 1 && isSuccess){
                for(int i=0;i<userInfos.size();i++){
                    if(userInfos.get(i).getId()==userInfo.getId()){
                        userInfos.remove(i);
                        break;
                    }
                }
            }
            if(cmd == 2 && isSuccess){
                for(int i=0;i<userInfos.size();i++){
                    if(userInfos.get(i).getId()==userInfo.getId()){
                        userInfos.get(i).setUserName(userInfo.getUserName());
                        break;
                    }
                }
            }

            if(!isSearchEnd){
                if(userInfos.size()==0){
                    mLoadingDialog.show();
                    sendNextRecordList();
                }else {
                    adapter.setData(userInfos);
                }
            }else {
                adapter.setData(userInfos);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The same footer guard as long-press, so tapping the footer opens nothing.
        if(position < userInfos.size()){
            UserInfo info = userInfos.get(position);
            Intent intent = new Intent(this, EditUserInfoActivity.class);
            intent.putExtra("type",2);
            intent.putExtra("user",info);
            intent.putExtra("position", mCurPosition);
            startActivityForResult(intent,EDIT_USER_INDO);
        }
    }

    /**
     * isDelete is set before the dialog opens and stays set until a default-branch reply or a new
     * list request clears it.
     */
    private void showContextView(int position) {
        isDelete = true;
        mSelectPosition = position;
        mDialog.show();
    }

    /**
     * 发送删除用户指令
     *
     * @param type     用户类型
     * @param userId 用户id
     */
    private void sendDeleteUserInfoCmd(int type, String userId) {
        // A reply to 38 falls to the default branch, where isDelete selects the delete handling.
        curSendCmd = 38;
        Intent intent = new Intent();
        intent.putExtra("cmd", 38);
        intent.putExtra("type", type);
        intent.putExtra("id", userId);
        intent.putExtra("position", mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
