/*
 * Lists the bluetooth users (kind 3) of the lock chosen by the launching intent's "position"
 * extra, and lets the user open, rename or delete them. Each request goes out as a package-local
 * "android.intent.action.cmd" broadcast with a cmd number. Replies come back through
 * userManagerResponse, which reads them according to curSendCmd: 43 appends a page, and any other
 * nonzero value means either a full list or a delete result, depending on isDelete. Scrolling to
 * the bottom asks for more pages until a reply sets record_end. Deleting the entry whose MAC
 * equals the stored "uid" sends unbind command 8 instead, and a successful unbind opens
 * MainActivity.
 */
package com.velvara.bluetoothunlock.UserManager.Bluetooth;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.velvara.bluetoothunlock.MainActivity;
import com.velvara.bluetoothunlock.MyApplication;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.UserManager.Adpaters.UserListAdapter;
import com.velvara.bluetoothunlock.UserManager.EditUserInfoActivity;
import com.velvara.bluetoothunlock.data.UserInfo;
import com.velvara.bluetoothunlock.widget.DeleteConfirmDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class BluetoothListActivity extends BaseActivity {

    private static final String TAG = BluetoothListActivity.class.getSimpleName();

    private ActionBar mActionBar;

    private ListView mBluetoothList;

    private DeleteConfirmDialog mDialog;

    private TextView mEmpty;

    private UserListAdapter adapter;

    /**
     * Shared with the adapter by reference. A list reply replaces this object, and adapter.setData
     * then hands the new reference on.
     */
    private ArrayList<UserInfo> userInfos = new ArrayList<>();

    /**
     * Request code for the edit screen. onActivityResult acts only on this code together with
     * RESULT_OK.
     */
    private static final int EDIT_USER_INDO = 201;

    /**
     * Set whenever a long press opens the delete dialog. The next non-paging reply is then read as
     * a delete result, not a list, and the flag is cleared afterwards.
     */
    private boolean isDelete = false;

    /**
     * Index into userInfos of the row the delete dialog acts on.
     */
    private int mSelectPosition = 0;

    /**
     * Raised by onScroll when the last row is visible. onScrollStateChanged consumes it to send
     * exactly one page request once scrolling stops.
     */
    private boolean isLastRow = false;

    private View footerView;

    /**
     * The last list or delete command sent: 0 for none, 36, 38 or 43. sendCmd(8) does not change
     * it.
     */
    private int curSendCmd = 0;

    /**
     * Becomes true when a reply's record_end extra is true. It stops onScroll and the post-delete
     * paths from asking for more pages.
     */
    private boolean isSearchEnd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_list);
        initData();
        initView();
        // Stays visible until userManagerResponse handles the reply or a timeout.
        mLoadingDialog.show();
        // 3: bluetooth users
        sendRequestUserInfoCmd(3);
    }

    private void initData(){
        if(getIntent() != null){
            // Defaults to 0 and is sent with every command, so replies concern this lock.
            mCurPosition = getIntent().getIntExtra("position",0);
        }
    }

    private void initView() {
        setOverflowShowingAlways();
        mActionBar = getActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);

        mBluetoothList = (ListView) findViewById(R.id.bluetooth_list);

        mDialog = new DeleteConfirmDialog(this);
        mDialog.setOnDeleteConfirmListener(new DeleteConfirmDialog.OnDeleteConfirmListener() {
            @Override
            public void onDeleteConfirm() {
                if(mDialog != null){
                    mDialog.dismiss();
                }
                mLoadingDialog.show();
                String id;

                // Uses the row recorded by showContextView before the dialog opened.
                UserInfo info = userInfos.get(mSelectPosition);
                SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
                // If no "uid" is stored, address is null and equals returns false, so the ordinary
                // delete command is sent.
                String address = settings.getString("uid", null);

                Log.d(TAG,"info mac address: " + info.getMacAddress());

                if(info.getMacAddress().equals(address)){
                    // deleting this phone itself means unbinding it (cmd 8)
                    sendCmd(8);
                }else{
                    id = info.getUserId();
                    // Kind 3 and the user's string id. The reply comes back as a boolean
                    // "response".
                    sendDeleteUserInfoCmd(3,id);
                }

            }
        });

        mEmpty = (TextView) findViewById(R.id.empty);

        // Kind 3 makes every row use the bluetooth labels.
        adapter = new UserListAdapter(this,userInfos,3);
        mBluetoothList.setAdapter(adapter);
        mBluetoothList.setEmptyView(mEmpty);

        mBluetoothList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showContextView(position);
                return true;
            }
        });

        mBluetoothList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Ignores state changes unless onScroll has flagged the bottom.
                if(!isLastRow){
                    return;
                }
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                    Log.d(TAG,"onScrollStateChanged:" + isLastRow);
                    isLastRow = false;
                    // The footer is added before the request so a loading row shows. The page
                    // reply or a timeout removes it.
                    mBluetoothList.addFooterView(footerView);
                    sendNextRecordList();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Flags the bottom only when the last row is visible and at least five rows fit on
                // screen. For example, first 10 plus visible 5 equals total 15. It also requires
                // more pages to exist and no footer attached, so a request already in flight is
                // not repeated.
                if(firstVisibleItem+visibleItemCount == totalItemCount && totalItemCount > 0 && visibleItemCount >= 5){
                    if(!isSearchEnd){
                        Log.d(TAG,"onScroll isLastRaw : " + isLastRow);
                        if(mBluetoothList.getFooterViewsCount() == 0){
                            isLastRow = true;
                        }
                    }
                }
            }
        });

        mBluetoothList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the data are the footer row.
                if(position >= userInfos.size()){
                    return;
                }
                UserInfo info = userInfos.get(position);
                Intent intent = new Intent(BluetoothListActivity.this,EditUserInfoActivity.class);
                intent.putExtra("type",3);
                intent.putExtra("user",info);
                intent.putExtra("position",mCurPosition);
                // The outcome comes back to onActivityResult under EDIT_USER_INDO.
                startActivityForResult(intent,EDIT_USER_INDO);
            }
        });

        mLoadingDialog.show();
        mEmpty.setVisibility(View.INVISIBLE);
        // Inflated once and reused each time it is attached.
        footerView = LayoutInflater.from(this).inflate(R.layout.item_footer, null, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mLoadingDialog.dismiss();
        if(requestCode == EDIT_USER_INDO && resultCode == RESULT_OK){
            // Reads the edit screen's result: the action code, whether it succeeded, and the
            // affected user.
            int cmd = data.getIntExtra("cmd",0);
            boolean isSuccess = data.getBooleanExtra("success",false);
            UserInfo userInfo = data.getParcelableExtra("data");
            // cmd 1: user deleted in the edit screen
            if(cmd == 1 && isSuccess){
                for (int i=0; i<userInfos.size(); i++){
                    // Entries are matched by numeric id, and only the first match is changed.
                    if(userInfos.get(i).getId() == userInfo.getId()){
                        userInfos.remove(i);
                        break;
                    }
                }
            }
            // cmd 2: user renamed in the edit screen
            if(cmd == 2 && isSuccess){
                for (int i=0; i<userInfos.size(); i++){
                    if(userInfos.get(i).getId() == userInfo.getId()){
                        userInfos.get(i).setUserName(userInfo.getUserName());
                        break;
                    }
                }
            }

            // If every loaded row is gone but more pages remain, the next page is fetched instead
            // of showing an empty list.
            if(!isSearchEnd){
                if(userInfos.size() == 0){
                    mLoadingDialog.show();
                    sendNextRecordList();
                }else {
                    adapter.setData(userInfos);
                }
            }else{
                adapter.setData(userInfos);
            }
        }
    }

    /**
     * Sends a bare command for this lock without touching curSendCmd, so userManagerResponse does
     * not treat the unbind as a list or delete reply.
     */
    private void sendCmd(int cmd){
        Log.d(TAG,"unbind");
        Intent intent = new Intent();
        intent.putExtra("cmd",cmd);
        intent.putExtra("position",mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Requests the next page of records (cmd 43).
     */
    private void sendNextRecordList(){
        // Set before broadcasting so the reply is appended rather than replacing the list.
        curSendCmd = 43;
        Intent intent = new Intent();
        intent.putExtra("cmd",43);
        intent.putExtra("position",mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Uses reflection to clear ViewConfiguration's private sHasPermanentMenuKey, so the action bar
     * shows its overflow menu even on devices with a hardware menu key. Any exception is only
     * printed.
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

    private void showContextView(int position){
        // Long presses on the footer row fall outside the list and are ignored.
        if(position < userInfos.size()){
            isDelete = true;
            mSelectPosition = position;
            UserInfo info = userInfos.get(mSelectPosition);
            SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
            String address = settings.getString("uid", null);
            // The phone's own entry switches the dialog to its local variant.
            if(info.getMacAddress().equals(address)){
                mDialog.setLocalBle(true);
            }else{
                mDialog.setLocalBle(false);
            }
            mDialog.show();
        }

    }

    @Override
    protected void userManagerResponse(Intent intent) {
        super.userManagerResponse(intent);
        // Any reply, including a timeout, ends the loading state.
        if(mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
        }

        // A timeout is marked only by the presence of the "time_out" extra.
        boolean isTimeOut = intent.hasExtra("time_out");
        if(!isTimeOut){
            // Replies arriving when no request was recorded are ignored.
            if(curSendCmd == 0){
                return;
            }
            if(curSendCmd == 43){
                if(mBluetoothList.getFooterViewsCount() > 0) {
                    mBluetoothList.removeFooterView(footerView);
                }
                // Appends the page and records whether it was the last one.
                isSearchEnd = intent.getBooleanExtra("record_end", false);
                ArrayList<UserInfo> userInfosTemp = intent.getParcelableArrayListExtra("response");
                if (userInfosTemp != null) {
                    userInfos.addAll(userInfosTemp);
                    adapter.setData(userInfos);
                }
            }else{
                if(!isDelete){
                    mLoadingDialog.dismiss();
                    isSearchEnd = intent.getBooleanExtra("record_end", false);
                    // A list reply replaces the whole list. A missing list becomes an empty one so
                    // later add and remove calls work.
                    userInfos = intent.getParcelableArrayListExtra("response");
                    if(userInfos == null){
                        userInfos = new ArrayList<>();
                    }
                    adapter.setData(userInfos);
                }else{
                    mLoadingDialog.dismiss();
                    // A delete reply reuses the "response" key, but as a boolean.
                    boolean isSuccess = intent.getBooleanExtra("response",false);
                    Log.d(TAG,"userManagerResponse isSuccess: " + isSuccess);
                    if(isSuccess) {
                        // Removes the row by the index saved at long press.
                        userInfos.remove(mSelectPosition);
                        if (!isSearchEnd) {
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
                // Cleared after every non-paging reply, so the next reply is read as a list again.
                isDelete = false;

            }
        }else{
            mLoadingDialog.dismiss();
            // Drops the loading footer so scrolling can request the page again. curSendCmd and
            // isDelete keep their values.
            if(mBluetoothList.getFooterViewsCount() > 0){
                mBluetoothList.removeFooterView(footerView);
            }
            Toast.makeText(this,R.string.ble_time_out,Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // The up arrow closes the screen.
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * type: 0-password, 1-card, 2-finger 3-bluetooth
     */
    private void sendRequestUserInfoCmd(int type){
        // Set before broadcasting so the reply is read as a full list.
        curSendCmd = 36;
        Intent intent = new Intent();
        intent.putExtra("cmd",36);
        intent.putExtra("type",type);
        intent.putExtra("position",mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void sendDeleteUserInfoCmd(int type, String id) {
        // Set before broadcasting, and isDelete, already raised by the long press, routes the
        // reply to the delete branch.
        curSendCmd = 38;
        Intent intent = new Intent();
        intent.putExtra("cmd",38);
        intent.putExtra("type",type);
        intent.putExtra("id",id);
        intent.putExtra("position",mCurPosition);
        intent.setAction("android.intent.action.cmd");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void getUnbindResult(int result) {
        super.getUnbindResult(result);
        // 202: unbind succeeded
        if(result == 202){
            Log.d(TAG,"TAG getUnbindResult unbind success");
            // Marks the app as unbound before returning to the main screen for this lock.
            MyApplication.isBind = false;
            Intent intent1 = new Intent(this,MainActivity.class);
            intent1.putExtra("position",mCurPosition);
            startActivity(intent1);
        }else{
            Log.d(TAG,"unbind failed");
        }


    }

    /**
     * Rebuilds the "privatekey" preferences so every entry except curPosition is renumbered from
     * 0, with the remaining slots up to "4" set to empty. For example, with keys "0" to "4" and
     * curPosition 1, "0" stays, "2" becomes "1", "3" becomes "2", "4" becomes "3", and "4" is
     * emptied. Every key must be a decimal number, or parseInt throws. TreeMap visits the keys in
     * string order, which matches numeric order for single digits.
     */
    private void refreshPrivateKey(int curPosition){
        SharedPreferences preferences = getSharedPreferences("privatekey",MODE_PRIVATE);
        String tag;
        int index = 0;
        int innerIndex = 0;
        HashMap<String, String> map = (HashMap<String, String>) preferences.getAll();
        TreeMap<String, String> treeMap = new TreeMap<>();
        treeMap.putAll(map);
        Iterator<String> iterator = treeMap.keySet().iterator();
        SharedPreferences.Editor editor = preferences.edit();
        String str;
        while(iterator.hasNext()){
            tag = iterator.next();
            Log.d(TAG,"Open door BindActivity:" + tag);
            str = map.get(tag);
            index = Integer.parseInt(tag);
            if(index == curPosition){
                continue;
            }
            editor.putString(innerIndex++ + "",str);
        }
        for(int i=innerIndex; i<5; i++){
            editor.putString(i+"","");
        }
        editor.apply();
    }

    /**
     * Same renumbering as refreshPrivateKey, applied to the "version" preferences.
     */
    private void refreshVersion(int curPosition){
        SharedPreferences preferences = getSharedPreferences("version",MODE_PRIVATE);
        String tag;
        int index = 0;
        int innerIndex = 0;
        HashMap<String, String> map = (HashMap<String, String>) preferences.getAll();
        TreeMap<String, String> treeMap = new TreeMap<>();
        treeMap.putAll(map);
        Iterator<String> iterator = treeMap.keySet().iterator();
        SharedPreferences.Editor editor = preferences.edit();
        String str;
        while(iterator.hasNext()){
            tag = iterator.next();
            Log.d(TAG,"Open door BindActivity:" + tag);
            str = map.get(tag);
            index = Integer.parseInt(tag);
            if(index == curPosition){
                continue;
            }
            editor.putString(innerIndex++ + "",str);
        }
        for(int i=innerIndex; i<5; i++){
            editor.putString(i+"","");
        }
        editor.apply();
    }

    /**
     * Same renumbering for the "key" preferences, but freed slots are filled with "-1" instead of
     * an empty string.
     */
    private void refreshKey(int curPosition){
        SharedPreferences preferences = getSharedPreferences("key",MODE_PRIVATE);
        String tag;
        int index = 0;
        int innerIndex = 0;
        HashMap<String, String> map = (HashMap<String, String>) preferences.getAll();
        TreeMap<String, String> treeMap = new TreeMap<>();
        treeMap.putAll(map);
        Iterator<String> iterator = treeMap.keySet().iterator();
        SharedPreferences.Editor editor = preferences.edit();
        String str;
        while(iterator.hasNext()){
            tag = iterator.next();
            Log.d(TAG,"Open door BindActivity:" + tag);
            str = map.get(tag);
            index = Integer.parseInt(tag);
            if(index == curPosition){
                continue;
            }
            editor.putString(innerIndex++ + "",str);
        }
        for(int i=innerIndex; i<5; i++){
            editor.putString(i+"","-1");
        }
        editor.apply();
    }
}
