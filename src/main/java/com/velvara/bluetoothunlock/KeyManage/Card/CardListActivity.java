/*
 * Shows the cards stored on the lock for one key and lets the user add, edit and delete them. Page
 * requests go out from onResume, pull-to-refresh and a successful add; count queries go out on
 * load-more, or when a list is emptied while more records remain. Both pick their subtype by
 * device type. Every reply comes back through handleUserManagerIntent, which merges cards into
 * cardList by user id, sorts them and refreshes the adapter, unless the deleting flag routes the
 * reply to the delete branch. Adding uses AddCardActivity under request 200 and editing uses
 * EditUserInfoActivity under request 201, whose results patch cardList in onActivityResult.
 */
package com.velvara.bluetoothunlock.KeyManage.Card;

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

public class CardListActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, ResultCallback {
    private LoadMoreListView cardListView;
    private ImageView addCardButton;
    private UserInfoAdapter cardAdapter;
    /**
     * Cards shown in the adapter. They are kept unique by user id and sorted in descending string
     * order after each query reply that brings cards.
     */
    private ArrayList<UserInfo> cardList = new ArrayList<>();
    private TextView emptyText;
    private KeyBean keyBean;
    /**
     * Row index chosen by the last long-press, read when the delete is confirmed.
     */
    private int deletePosition = 0;
    private SwipeRefreshLayout refreshLayout;
    private ConfirmDialog deleteDialog;
    private DeviceConnection commandSender;
    private ProgressBar progressBar;
    /**
     * Set when the delete command is sent and cleared after the next reply. While it is set, the
     * next reply is treated as the delete result.
     */
    private boolean deleting = false;
    /**
     * Id of the card being deleted, so a successful reply removes that card by id even if the list
     * was re-sorted or reloaded in the meantime.
     */
    private String deletingCardNo;
    /**
     * Copied from the record_end extra of the latest query reply. When it is false, a list emptied
     * by a delete or an edit triggers a count query instead of showing an empty view.
     */
    private boolean recordEnd = false;

    private void loadArguments() {
        if (getIntent() != null) {
            keyBean = getIntent().getExtras().getParcelable("key");
        }
        commandSender = Ble4thApplication.getInstance().getKeyManager();
    }

    /**
     * Shows progress and queues the command 56 delete frame, whose payload builder is given the
     * device type. If the key's device is not in the database, it hides progress and returns
     * before setting deleting, so no later reply is read as a delete result.
     */
    private void sendDeleteCommand(int cmdSubType, String cardNo) {
        progressBar.setVisibility(View.VISIBLE);
        CommandFrame commandFrame = new EncryptedCommand(this, 56, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            commandFrame.setReady(true);
            commandFrame.setType((byte) 0x0e);
            commandFrame.setSubType((byte) 56);
        }
        commandFrame.setAddress(keyBean.getAddress());
        DeviceBean device = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
        if (device == null) {
            progressBar.setVisibility(View.INVISIBLE);
            return;
        }
        commandFrame.setData(CommandBuilder.buildDeleteUserData(cmdSubType, cardNo, device.getDeviceType()));
        deletingCardNo = cardNo;
        deleting = true;
        commandSender.enqueue(commandFrame);
    }

    private void initViews() {
        ((ImageView) findViewById(R.id.back_button)).setOnClickListener(this);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A fresh list lets the page 1 reply rebuild from scratch, so cards removed on the
                // lock drop out. The adapter keeps the old list until that reply calls setData.
                cardList = new ArrayList<>();
                requestCardPage(1);
            }
        });
        addCardButton = (ImageView) findViewById(R.id.add_card_button);
        cardListView = (LoadMoreListView) findViewById(R.id.card_list);
        emptyText = (TextView) findViewById(R.id.empty_text);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        cardAdapter = new UserInfoAdapter(this, cardList, 1);
        cardListView.setAdapter(cardAdapter);
        // Resized after each data change, because the list view's height is set to fit its
        // content.
        BleUtils.resizeListViewToContent(cardListView);

        emptyText.setVisibility(View.GONE);

        addCardButton.setOnClickListener(this);
        cardListView.setOnItemClickListener(this);
        cardListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDeleteConfirm(position);
                return true;
            }
        });
        cardListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more queues the count query, not a page request.
                sendQueryCountCommand();
            }
        });

        deleteDialog = new ConfirmDialog(this, new BaseDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (deleteDialog != null && deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }
                // The position is checked again because the list may have shrunk between the
                // long-press and the confirm, for example after a refresh.
                if (deletePosition < cardList.size()) {
                    int cmdSubType = 1;
                    String cardNo = cardList.get(deletePosition).getUserId();
                    sendDeleteCommand(cmdSubType, cardNo);
                }

            }

            @Override
            public void onCancel() {
                deleteDialog.dismiss();
                // Cancelling never sends a frame. The flag is otherwise set only by
                // sendDeleteCommand.
                deleting = false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestCardPage(1);
    }

    /**
     * Subtype 62 for device type 3, otherwise 53, which includes a device missing from the
     * database.
     */
    private void sendQueryCountCommand() {
        int commandSubType;

        DeviceBean device = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
        if (device != null && device.getDeviceType() == 3) {
            commandSubType = 62;
        } else {
            commandSubType = 53;
        }
        CommandFrame commandFrame = new EncryptedCommand(this, commandSubType, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            commandFrame.setReady(true);
            commandFrame.setType((byte) 0x0e);
            commandFrame.setSubType((byte) commandSubType);
        }
        commandFrame.setAddress(keyBean.getAddress());
        commandFrame.setData(CommandBuilder.buildCommandData((byte) commandSubType));
        commandSender.enqueue(commandFrame);
    }

    /**
     * Subtype 61 for device type 3, otherwise 52. The page number goes into the payload through
     * buildPageRequest.
     */
    private void requestCardPage(int page) {
        int commandSubType;
        DeviceBean device = DeviceDbHelper.getInstance().findByMacAddress(keyBean.getAddress());
        if (device != null && device.getDeviceType() == 3) {
            commandSubType = 61;
        } else {
            commandSubType = 52;
        }
        CommandFrame commandFrame = new EncryptedCommand(this, commandSubType, keyBean.getAddress());
        if (keyBean.isEnabled()) {
            commandFrame.setReady(true);
            commandFrame.setType((byte) 0x0e);
            commandFrame.setSubType((byte) commandSubType);
        }
        commandFrame.setAddress(keyBean.getAddress());
        commandFrame.setData(CommandBuilder.buildPageRequest(commandSubType, page));
        commandSender.enqueue(commandFrame);
    }

    private void showDeleteConfirm(int position) {
        deletePosition = position;

        deleteDialog.show();
    }

    @Override
    public void onResult(String deviceMac) {
        CommandFrame commandFrame = new EncryptedCommand(this, 76, deviceMac);
        if (keyBean.isEnabled()) {
            commandFrame.setReady(true);
            commandFrame.setType((byte) 0x0e);
            commandFrame.setSubType((byte) 76);
        }
        commandFrame.setAddress(deviceMac);
        commandFrame.setData(CommandBuilder.buildEmptyData());
        commandSender.enqueue(commandFrame);
    }

    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);
        // Any reply ends a pull-to-refresh spinner.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        int command = intent.getIntExtra("command", 0);

        // A time_out reply resets all pending state: an in-progress delete, the progress bar and
        // the load-more footer.
        if (intent.hasExtra("time_out")) {
            deleting = false;
            progressBar.setVisibility(View.INVISIBLE);
            cardListView.hideFooter();

            Toast.makeText(this, R.string.msg_time_out, Toast.LENGTH_SHORT).show();
        } else {
            // Replies without a command extra are ignored.
            if (command == 0) {
                return;
            }
            if (deleting) {
                progressBar.setVisibility(View.INVISIBLE);
                boolean result = intent.getBooleanExtra("result_boolean", false);
                if (result) {
                    // On success the card with the deleted id is dropped. If that empties the list
                    // and the lock has not reported the last record, the count query is sent
                    // instead of showing an empty list.
                    for (int i = 0; i < cardList.size(); i++) {
                        if (cardList.get(i).getUserId().equals(deletingCardNo)) {
                            cardList.remove(i);
                            break;
                        }
                    }
                    // An empty list with records remaining goes to a count query; otherwise the
                    // adapter shows the shortened list.
                    if (recordEnd || cardList.size() != 0) {
                        cardAdapter.setData(cardList);
                        BleUtils.resizeListViewToContent(cardListView);
                    } else {
                        sendQueryCountCommand();
                    }

                }
                deleting = false;

            } else {
                /**
                 * Query Card type data.
                 */
                cardListView.hideFooter();
                progressBar.setVisibility(View.INVISIBLE);
                recordEnd = intent.getBooleanExtra("record_end", false);
                if (cardList == null) {
                    cardList = new ArrayList<UserInfo>();
                }
                ArrayList<UserInfo> result = intent.getParcelableArrayListExtra("response");
                if (result != null && result.size() > 0) {
                    // isNewData becomes true when an existing entry shares the user id, and only
                    // cards with no such match are added. For example, a list of "0002","0001" and
                    // a reply of "0003","0002" gives "0003","0002","0001" after the sort.
                    for (UserInfo newCard : result) {
                        boolean isNewData = false;
                        for (int i = 0; i < cardList.size(); i++) {
                            if (newCard.getUserId().equals(cardList.get(i).getUserId())) {
                                isNewData = true;
                            }
                        }
                        if (!isNewData) {
                            cardList.add(newCard);
                        }
                    }
                    // Ids are compared as strings in descending order, so "9" sorts ahead of "10".
                    Collections.sort(cardList, new Comparator<UserInfo>() {
                        @Override
                        public int compare(UserInfo o1, UserInfo o2) {
                            return o2.getUserId().compareTo(o1.getUserId());
                        }
                    });
                    cardListView.hideFooter();
                } else {
                    // An empty reply hides the footer when nothing is loaded, and otherwise shows
                    // the no-more-data footer.
                    if (cardList.size() == 0) {
                        cardListView.hideFooter();
                    } else {
                        cardListView.showNoMoreData();
                    }
                }

                cardAdapter.setData(cardList);
                BleUtils.resizeListViewToContent(cardListView);
            }

            // Shared by the delete and query branches, so the empty text follows the list after
            // either one.
            if (cardList != null && cardList.size() > 0) {
                emptyText.setVisibility(View.GONE);
            } else {
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful add reloads page 1 after 1000 ms on a Timer thread, and the task cancels
        // its own timer. Request 200 then reaches the 201 check below and returns.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            Timer timer = new Timer();
            if (resultCode == RESULT_OK) {
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        //add successfully
                        requestCardPage(1);
                    }
                }, 1000);
            }
        }

        if (requestCode != 201 || resultCode != RESULT_OK) {
            return;
        }

        // Edit screen result: cmd 1 with success removes the card by id, and cmd 2 with success
        // replaces it with the returned UserInfo.
        int cmd = data.getIntExtra("cmd", 0);
        boolean success = data.getBooleanExtra("success", false);
        UserInfo user = data.getParcelableExtra("data");
        if (cmd == 1 && success) {
            for (int i = 0; i < cardList.size(); i++) {
                if (cardList.get(i).getUserId().equals(user.getUserId())) {
                    cardList.remove(i);
                    break;
                }
            }
        }
        if (cmd == 2 && success) {
            for (int i = 0; i < cardList.size(); i++) {
                if (cardList.get(i).getUserId().equals(user.getUserId())) {
                    cardList.set(i, user);
                    break;
                }
            }
        }
        // Same rule as after a delete: an empty list with records left triggers a count query.
        if (recordEnd || cardList.size() != 0) {
            cardAdapter.setData(cardList);
        } else {
            sendQueryCountCommand();
        }
        if (cardList != null && cardList.size() > 0) {
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (BleUtils.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.add_card_button:
                Intent intent = new Intent(this, AddCardActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("key", keyBean);
                intent.putExtras(bundle);
                // Passes the number of cards loaded so far, which can be fewer than the lock holds
                // while more pages remain.
                intent.putExtra("CARD_TOTAL_NUM", cardList.size());
                startActivityForResult(intent, 200);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_list);
        BleUtils.setStatusBarColor(this, R.color.theme_blue_dark);
        loadArguments();
        initViews();
        // Progress stays visible until the first reply to the page request queued in onResume.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions past the end of cardList are ignored.
        if (position >= cardList.size()) {
            return;
        }
        UserInfo user = cardList.get(position);
        Intent intent = new Intent(this, EditUserInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key", keyBean);
        intent.putExtras(bundle);
        intent.putExtra("type", 1);
        intent.putExtra("user", user);

        // The edit result comes back under request 201 and is applied to cardList in
        // onActivityResult.
        startActivityForResult(intent, 201);
    }
}
