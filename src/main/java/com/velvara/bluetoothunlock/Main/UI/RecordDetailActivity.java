/*
 * Shows a lock's history records in a list with four tabs that filter them by record type, and can
 * ask the lock for more records over Bluetooth. onCreate reads the key and the first records from
 * the launching intent, then initViews builds the adapter and the tab and pull handlers. A pull-up
 * load sends a record request through the shared connection, and results come back through
 * onRecordsLoaded, which replaces the full set, or handleUserManagerIntent, which merges into it.
 * The records field holds the full set, the adapter holds the filtered subset, and currentFilter
 * says which tab to apply when new data arrives.
 */
package com.velvara.bluetoothunlock.Main.UI;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.Beans.RecordInfo;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Main.command.EncryptedCommand;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Widget.RefreshLayout;
import com.velvara.bluetoothunlock.ble.CommandFrame;
import com.velvara.bluetoothunlock.ble.DeviceConnection;

import java.util.ArrayList;

public class RecordDetailActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = RecordDetailActivity.class.getSimpleName();
    /**
     * Reset to false when intent data loads and set to true when the screen is left by back press
     * or the back icon; being static, it keeps its value after this instance is gone.
     */
    public static boolean isExiting = false;
    private ListView listView;
    private RecordAdapter adapter;

    private KeyBean key;

    /**
     * Full, unfiltered record set; the adapter may hold this same list object (All tab) or a
     * filtered copy.
     */
    private ArrayList<RecordInfo> records;
    private DeviceConnection bleConnection;

    private RefreshLayout refreshLayout;

    private View footerView;
    private TextView emptyView;
    private TextView tabAll;
    private TextView tabAlarm;
    private TextView tabCard;
    private TextView tabUnlock;

    private boolean isLoading;
    /**
     * View id of the selected tab, set to menu_all by the constructor; filterRecords reads it so
     * data arriving later keeps the tab's selection.
     */
    private int currentFilter;

    public RecordDetailActivity() {
        this.currentFilter = R.id.menu_all;
    }

    /**
     * Returns the records matching currentFilter. Alarm keeps unsigned types 128 to 140 except
     * 132, card keeps exactly 132, and unlock keeps 0 to 3. For menu_all or an unknown id the
     * argument itself is returned, not a copy. The filtering branches iterate the records field
     * rather than the argument; every shown caller passes the field, so the two agree.
     */
    private ArrayList<RecordInfo> filterRecords(ArrayList<RecordInfo> records) {
        ArrayList<RecordInfo> filteredRecords = new ArrayList<>();
        switch (this.currentFilter) {
            case R.id.menu_all:
                filteredRecords = records;
                break;
            case R.id.menu_alarm:
                for (int i = 0; i < this.records.size(); i++) {
                    // The mask reads the type as unsigned: a signed byte of -123 becomes 133,
                    // which falls in the alarm range.
                    int type = this.records.get(i).getType() & 0xFF;
                    if (type >= 128 && type <= 140 && type != 132) {
                        filteredRecords.add(this.records.get(i));
                    }
                }
                break;
            case R.id.menu_unlock_record:
                for (int i = 0; i < this.records.size(); i++) {
                    // Compared without the mask, since 0 to 3 read the same signed or unsigned.
                    if (this.records.get(i).getType() == 0 || this.records.get(i).getType() == 1
                            || this.records.get(i).getType() == 2 || this.records.get(i).getType() == 3) {
                        filteredRecords.add(this.records.get(i));
                    }
                }
                break;
            case R.id.menu_card_alarm:
                for (int i = 0; i < this.records.size(); i++) {
                    if ((this.records.get(i).getType() & 0xFF) == 132) {
                        filteredRecords.add(this.records.get(i));
                    }
                }
                break;
            default:
                filteredRecords = records;
                break;
        }
        return filteredRecords;
    }

    /**
     * The connection is fetched only when a key is present, so requestRecords does nothing without
     * a key. records always ends up non-null, which the tab handlers and initViews rely on.
     */
    private void loadIntentData() {
        if (getIntent() != null) {
            key = getIntent().getParcelableExtra("key");
            if (key != null) {
                bleConnection = Ble4thApplication.getInstance().getKeyManager();
            }
        }

        records = new ArrayList<>();
        if (getIntent() != null) {
            // getExtras() must be non-null here. The result is null when "recordInfo" is absent,
            // and then the empty list is kept, since the tab handlers call records.size() and
            // need a list.
            ArrayList<RecordInfo> extraRecords = (ArrayList<RecordInfo>) getIntent().getExtras().getSerializable("recordInfo");
            if (extraRecords != null) {
                records = extraRecords;
            }
        }

        isExiting = false;
    }

    /**
     * Must run after loadIntentData, because the adapter is built on the records field. It
     * attaches the adapter, sizes the list to its rows, and shows the empty view instead of the
     * list when there are no records. Pull-down refresh only stops its spinner; pull-up load is
     * what fetches data.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        ((ImageView) findViewById(R.id.iv_back)).setOnClickListener(this);
        refreshLayout = (RefreshLayout) findViewById(R.id.swipeLayout);
        listView = (ListView) findViewById(R.id.mList);
        tabAll = (TextView) findViewById(R.id.menu_all);
        tabAlarm = (TextView) findViewById(R.id.menu_alarm);
        tabCard = (TextView) findViewById(R.id.menu_card_alarm);
        tabUnlock = (TextView) findViewById(R.id.menu_unlock_record);
        emptyView = (TextView) findViewById(R.id.empty_view);

        tabAll.setOnClickListener(this);
        tabAlarm.setOnClickListener(this);
        tabCard.setOnClickListener(this);
        tabUnlock.setOnClickListener(this);

        adapter = new RecordAdapter(records);
        listView.setAdapter(adapter);
        // measureListParams reads the adapter from the list, so setAdapter has to come first.
        listView.setLayoutParams(measureListParams(listView));
        adapter.notifyDataSetChanged();

        if (records == null || records.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        // Removed from the list by both result handlers whenever the list reports a footer.
        footerView = LayoutInflater.from(this).inflate(R.layout.item_footerview, null, false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(false);
            }
        });
        refreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // The request goes out 1500 ms after the pull, on the UI thread, and the loading
                // indicator is cleared right after enqueueing rather than when the reply arrives.
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isLoading = false;
                        requestRecords();
                        refreshLayout.setLoading(false);
                    }
                }, 1500L);
            }
        });
    }

    /**
     * Builds an encrypted frame for the key's address and queues it on the shared connection; the
     * reply comes back through onRecordsLoaded. The ready flag, type and subtype are set only for
     * an enabled key, while the address and the payload built from 0x23 are set in every case.
     */
    private void requestRecords() {
        if (key == null || bleConnection == null) {
            return;
        }
        CommandFrame cmd = new EncryptedCommand(this, 35, key.getAddress());
        if (key.isEnabled()) {
            cmd.setReady(true);
            cmd.setType((byte) 0x0E);
            cmd.setSubType((byte) 0x23);
        }
        cmd.setAddress(key.getAddress());
        cmd.setData(CommandBuilder.buildPayload((byte) 0x23));
        bleConnection.enqueue(cmd);
    }

    /**
     * Underlines the chosen tab with the ic_tab drawable, clears the other three, filters, and
     * shows the empty view if nothing matches. The filter rules here repeat those in
     * filterRecords, so a change to one needs the same change in the other. The All tab does its
     * own adapter update and returns; the three filtered tabs break to the shared tail; an unknown
     * id returns with nothing changed.
     */
    private void applyFilter(int resId) {
        Drawable drawable = getResources().getDrawable(R.drawable.ic_tab);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        ArrayList<RecordInfo> filteredRecords;
        switch (resId) {
            case R.id.menu_alarm:
                tabAll.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                tabAlarm.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                tabAlarm.setCompoundDrawablePadding(10);
                tabCard.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                tabUnlock.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                filteredRecords = new ArrayList<>();
                for (int i = 0; i < this.records.size(); i++) {
                    int recordType = this.records.get(i).getType() & 0xFF;
                    if (recordType >= 128 && recordType <= 140 && recordType != 132) {
                        filteredRecords.add(this.records.get(i));
                    }
                }

                if (filteredRecords.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.menu_all:
                // The adapter gets the records field itself, so records later merged into it by
                // handleUserManagerIntent show here once the adapter is notified.
                adapter.setRecords(records);
                listView.setLayoutParams(measureListParams(listView));

                tabAll.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                tabAll.setCompoundDrawablePadding(10);
                tabAlarm.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                tabCard.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                tabUnlock.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                if (records.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
                return;
            case R.id.menu_card_alarm:
                tabAll.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                tabAlarm.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                tabCard.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                tabCard.setCompoundDrawablePadding(10);
                tabUnlock.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                filteredRecords = new ArrayList<>();
                for (int i = 0; i < this.records.size(); i++) {
                    if ((this.records.get(i).getType() & 0xFF) == 132) {
                        filteredRecords.add(this.records.get(i));
                    }
                }

                if (filteredRecords.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.menu_unlock_record:
                tabAll.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                tabAlarm.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                tabCard.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                tabUnlock.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                tabUnlock.setCompoundDrawablePadding(10);
                filteredRecords = new ArrayList<>();
                for (int i = 0; i < this.records.size(); i++) {
                    if (this.records.get(i).getType() == 0 || this.records.get(i).getType() == 1
                            || this.records.get(i).getType() == 2 || this.records.get(i).getType() == 3) {
                        filteredRecords.add(this.records.get(i));
                    }
                }

                if (filteredRecords.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                return;
        }
        // Shared tail for the three filtered tabs: hand the adapter the new subset, then resize
        // the list.
        adapter.setRecords(filteredRecords);
        listView.setLayoutParams(measureListParams(listView));
    }

    /**
     * Sums the measured height of every row the adapter builds, plus one divider between each pair
     * of rows, and writes that into the list's existing LayoutParams; callers set them back so a
     * new layout is requested. For 3 rows of 80 px and a 2 px divider: 240 + 2 × 2 = 244. With no
     * rows the divider term is -dividerHeight. The list needs an adapter and layout params before
     * this is called.
     */
    public ViewGroup.LayoutParams measureListParams(ListView listview) {
        ListAdapter listAdapter = listview.getAdapter();
        int totalHeight = 0;
        for (int position = 0; position < listAdapter.getCount(); position++) {
            View view = listAdapter.getView(position, null, listview);
            // Passing 0 for both measure specs means UNSPECIFIED, so each row takes its natural
            // size.
            view.measure(0, 0);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams layoutParams = listview.getLayoutParams();
        layoutParams.height = totalHeight + (listview.getDividerHeight() * (listAdapter.getCount() - 1));
        return layoutParams;
    }

    /**
     * Overrides the base activity's record callback. The footer is removed first for any result.
     * Code 202 with a list replaces the full set, reapplies the current tab, and selects the
     * position equal to the old full size: with 20 records before and 35 now, row 20 is selected.
     * Code 404 only logs, and a null list or any other code changes nothing.
     */
    @Override
    public void onRecordsLoaded(int resultCode, ArrayList<RecordInfo> list) {
        super.onRecordsLoaded(resultCode, list);
        AppLog.debug(RecordDetailActivity.TAG, "getRecordResult recordInfo size: " + (list == null ? 0 : list.size()));
        if (listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(footerView);
        }

        if (list != null) {
            if (resultCode == 202) {
                int previousSize = records.size();
                records = list;
                adapter.setRecordsAndSelect(filterRecords(records), previousSize);
            } else if (resultCode == 404) {
                AppLog.debug(TAG, "record failed");
            }
        }
    }

    /**
     * A true "quit_manager" extra ends the screen with RESULT_OK. Otherwise the "response_data"
     * records are merged: each incoming record is appended unless one already held has the same
     * date stamp, so existing stamps {10, 20} and incoming {20, 30} add only 30. When records is
     * null it becomes an empty list and this batch is not merged, so the display step below is
     * skipped.
     */
    @Override
    protected void handleUserManagerIntent(Intent intent) {
        super.handleUserManagerIntent(intent);
        if (intent.hasExtra("quit_manager") && intent.getBooleanExtra("quit_manager", false)) {
            setResult(RESULT_OK);
            finish();
        } else {
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(footerView);
            }
            intent.getBooleanExtra("record_end", false);
            // Scroll target computed from the current view: 50 rows with rows 10 to 19 visible
            // gives 50 - 19 + 10 = 41.
            int topPositionOfList = adapter.getCount() - listView.getLastVisiblePosition() + listView.getFirstVisiblePosition();
            boolean hasSameUserId;
            ArrayList<RecordInfo> tempRecords = (ArrayList<RecordInfo>) intent.getSerializableExtra("response_data");
            if (records == null) {
                records = new ArrayList<>();
            } else {
                if (tempRecords != null && tempRecords.size() > 0) {
                    for (RecordInfo recordInfo : tempRecords) {
                        hasSameUserId = false;
                        for (int i = 0; i < records.size(); i++) {
                            // Duplicates are judged only by date stamp, compared with ==.
                            if (recordInfo.getDateStamp() == records.get(i).getDateStamp()) {
                                hasSameUserId = true;
                            }
                        }

                        if (!hasSameUserId) {
                            records.add(recordInfo);
                        }
                    }
                }
            }

            // With no records at all the list, the adapter and the empty view are left as they
            // were.
            if (records != null && records.size() > 0) {
                ArrayList<RecordInfo> filteredRecords = filterRecords(records);

                BleUtils.resizeListViewToContent(listView);
                // Setting the adapter again resets the list's scroll state, which is why the saved
                // position is applied with setSelection after it.
                listView.setAdapter(adapter);
                adapter.setRecords(filteredRecords);
                listView.setSelection(topPositionOfList);
                if (filteredRecords.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Sets isExiting after the base back handling, matching what the back icon does.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        isExiting = true;
        finish();
    }

    /**
     * The layout must be set before initViews looks up its views, and loadIntentData must run
     * before initViews builds the adapter on records.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_detail);
        BleUtils.setStatusBarColor(this, R.color.colorPrimaryDark);
        loadIntentData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Taps that BleUtils.isRapidClick reports are dropped. A tab's id is stored in currentFilter
     * before applyFilter, so records that arrive later are filtered by the same tab.
     */
    @Override
    public void onClick(View v) {
        if (BleUtils.isRapidClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.iv_back:
                isExiting = true;
                finish();
                return;
            case R.id.menu_all:
            case R.id.menu_alarm:
            case R.id.menu_card_alarm:
            case R.id.menu_unlock_record:
                currentFilter = v.getId();
                applyFilter(v.getId());
                return;
            default:
                return;
        }
    }

    /**
     * Shows whatever list it is handed, without copying it. setRecords swaps the list and
     * notifies; setRecordsAndSelect also moves the selection before notifying. Item ids are simply
     * positions.
     */
    class RecordAdapter extends BaseAdapter {
        private ArrayList<RecordInfo> records = new ArrayList<>();

        public RecordAdapter(ArrayList<RecordInfo> arrayList) {
            records = arrayList;
        }

        public void setRecords(ArrayList<RecordInfo> records) {
            this.records = records;
            notifyDataSetChanged();
        }

        public void setRecordsAndSelect(ArrayList<RecordInfo> records, int position) {
            this.records = records;
            listView.setSelection(position);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return records == null ? 0 : records.size();
        }

        @Override
        public Object getItem(int i) {
            return records.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Rows are recycled through a ViewHolder stored as the view's tag. Every field a case may
         * change is set again for each row, so a recycled view carries nothing over from its
         * earlier record.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(RecordDetailActivity.this).inflate(R.layout.item_records, null);
                holder = new ViewHolder();
                holder.dateText = (TextView) view.findViewById(R.id.date);
                holder.timeText = (TextView) view.findViewById(R.id.time);
                holder.typeText = (TextView) view.findViewById(R.id.type);
                holder.detailText = (TextView) view.findViewById(R.id.text);
                holder.extraText = (TextView) view.findViewById(R.id.tv_extra);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            String dateTime = records.get(i).getDate();
            // Assumes a "yyyy-MM-dd HH:mm:ss" shaped string: characters 0 to 9 give the date and
            // 11 to 18 the time. A shorter string throws StringIndexOutOfBoundsException.
            String date = dateTime.substring(0, 10);
            String time = dateTime.substring(11, 19);
            holder.timeText.setText(time);
            holder.dateText.setText(date);
            String userIDStr = records.get(i).getUnLockID();
            String userNameStr = records.get(i).getRecordName();
            // A missing name, or the literal text "null", shows as nothing rather than the word
            // null.
            if (userNameStr == null || userNameStr.equals("null")) {
                userNameStr = "";
            }

            records.get(i).getType();
            Drawable recordDrawable = getResources().getDrawable(R.drawable.ic_record_n);
            Drawable cardDrawable = getResources().getDrawable(R.drawable.ic_card_card);
            Drawable alarmDrawable = getResources().getDrawable(R.drawable.ic_alarm);
            String recordStr;
            int stringId;
            // Hidden by default so a recycled fingerprint row does not keep its extra line.
            holder.extraText.setVisibility(View.GONE);
            // Uses the same unsigned mask as the filters. Types without a case set the plain
            // record label and clear the detail text of a recycled row.
            switch (records.get(i).getType() & 0xFF) {
                // Types 0 and 2 share one layout and differ only in their label.
                case 0:
                case 2:
                    if ((records.get(i).getType() & 0xFF) == 0) {
                        stringId = R.string.record_pin;
                    } else {
                        stringId = R.string.record_password;
                    }
                    holder.typeText.setText(R.string.records);
                    recordStr = getResources().getString(stringId) + " : " + userIDStr + " "
                            + userNameStr;
                    holder.detailText.setText(recordStr);
                    holder.typeText.setCompoundDrawablesWithIntrinsicBounds(recordDrawable, null, null, null);
                    break;
                case 1:
                    stringId = R.string.record_fingerprint;
                    holder.typeText.setText(R.string.records);
                    recordStr = getResources().getString(stringId) + " : " + userIDStr + " "
                            + userNameStr;
                    holder.detailText.setText(recordStr);
                    holder.typeText.setCompoundDrawablesWithIntrinsicBounds(recordDrawable, null, null, null);

                    // For numeric fingerprint ids above 100 an extra line shows the tens digit
                    // plus one, padded to four digits: 123 gives 12, then 2, then 3, so "0003". A
                    // non-numeric or null id throws NumberFormatException, which is caught and
                    // leaves the extra line hidden.
                    try {
                        int id = Integer.parseInt(userIDStr);
                        if (id > 100) {
                            holder.extraText.setVisibility(View.VISIBLE);

                            int palm = id % 10;
                            int finger = id / 10;
                            finger = finger % 10 + 1;

                            String fingerStr = String.format("%04d", finger);
                            String text = getString(R.string.palm_str, fingerStr);
                            holder.extraText.setText(text);
                        }
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 3:
                    stringId = R.string.record_dancard;
                    holder.typeText.setText(R.string.records);
                    recordStr = getResources().getString(stringId) + " : " + userIDStr + " "
                            + userNameStr;
                    holder.detailText.setText(recordStr);
                    holder.typeText.setCompoundDrawablesWithIntrinsicBounds(recordDrawable, null, null, null);
                    break;
                // Types 128 to 135 and 138 to 140 each show their own alarm message with the alarm
                // icon; 136 and 137 pass the alarm filter but fall to the default row.
                case 128:
                    stringId = R.string.finger_lock_err;
                    holder.detailText.setText(stringId);
                    holder.typeText.setText(R.string.alarm_entry);
                    holder.typeText.setCompoundDrawablesWithIntrinsicBounds(alarmDrawable, null, null, null);
                    break;
                case 129:
                    stringId = R.string.finger_pull_err;
                    holder.detailText.setText(stringId);
                    holder.typeText.setText(R.string.alarm_entry);
                    holder.typeText.setCompoundDrawablesWithIntrinsicBounds(alarmDrawable, null, null, null);
                    break;
                case 130:
                    stringId = R.string.finger_strength_err;
                    holder.detailText.setText(stringId);
                    holder.typeText.setText(R.string.alarm_entry);
                    holder.typeText.setCompoundDrawablesWithIntrinsicBounds(alarmDrawable, null, null, null);
                    break;
                case 131:
                    stringId = R.string.finger_power_on_err;
                    holder.detailText.setText(stringId);
                    holder.typeText.setText(R.string.alarm_entry);
                    holder.typeText.setCompoundDrawablesWithIntrinsicBounds(alarmDrawable, null, null, null);
                    break;
                // Type 132 uses the card icon and the same string in both the type and detail
                // text.
                case 132:
                    holder.typeText.setText(R.string.record_lock_card);
                    holder.detailText.setText(getResources().getString(R.string.record_lock_card));
                    holder.typeText.setCompoundDrawablesWithIntrinsicBounds(cardDrawable, null, null, null);
                    break;
                case 133:
                    stringId = R.string.finger_power_off_err;
                    holder.detailText.setText(stringId);
                    holder.typeText.setText(R.string.alarm_entry);
                    holder.typeText.setCompoundDrawablesWithIntrinsicBounds(alarmDrawable, null, null, null);
                    break;
                case 134:
                    stringId = R.string.finger_connect_err;
                    holder.detailText.setText(stringId);
                    holder.typeText.setText(R.string.alarm_entry);
                    holder.typeText.setCompoundDrawablesWithIntrinsicBounds(alarmDrawable, null, null, null);
                    break;
                case 135:
                    stringId = R.string.finger_exit_err;
                    holder.detailText.setText(stringId);
                    holder.typeText.setText(R.string.alarm_entry);
                    holder.typeText.setCompoundDrawablesWithIntrinsicBounds(alarmDrawable, null, null, null);
                    break;
                case 138:
                case 139:
                    stringId = R.string.finger_locker_busy;
                    holder.detailText.setText(stringId);
                    holder.typeText.setText(R.string.alarm_entry);
                    holder.typeText.setCompoundDrawablesWithIntrinsicBounds(alarmDrawable, null, null, null);
                    break;
                case 140:
                    stringId = R.string.finger_external_power_err;
                    holder.detailText.setText(stringId);
                    holder.typeText.setText(R.string.alarm_entry);
                    holder.typeText.setCompoundDrawablesWithIntrinsicBounds(alarmDrawable, null, null, null);
                    break;
                default:
                    holder.typeText.setText(R.string.records);
                    holder.detailText.setText("");
                    holder.typeText.setCompoundDrawablesWithIntrinsicBounds(recordDrawable, null, null, null);
                    break;
            }
            return view;
        }
    }

    /**
     * Caches the five text views of one row so getView looks them up only when a view is first
     * inflated.
     */
    class ViewHolder {
        TextView dateText;
        TextView timeText;
        TextView typeText;
        TextView detailText;
        TextView extraText;

    }

}
