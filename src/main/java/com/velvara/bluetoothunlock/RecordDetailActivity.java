/*
 * Shows a lock's event records, which arrive as a serialized list in the launching intent, and
 * lets the user filter them through an action-bar spinner into all, alarm, ring or unlock records.
 * DetailAdapter renders whichever list was last given to refreshData, so a filter swaps only the
 * adapter's list and leaves mRecordInfos whole. Scrolling to the bottom of a long list and
 * stopping adds a footer and broadcasts a request for more records. Replies come through
 * getRecordResult, which replaces mRecordInfos, and userManagerResponse, which updates the end
 * flag and handles time-outs. The service binding made in onCreate is released in onDestroy.
 */
package com.velvara.bluetoothunlock;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.bluetoothunlock.data.RecordInfo;
import com.velvara.bluetoothunlock.service.BleManagerService;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class RecordDetailActivity extends BaseActivity {

  private static final String TAG = RecordDetailActivity.class.getSimpleName();
  /**
   * Password records whose unlock ID equals this string are shown without their ID.
   */
  private final String ADMIN_PASSWORD_ID = "65536";
  private ListView mListView;
  private DetailAdapter mAdapter;
  private ArrayList<RecordInfo> mRecordInfos;
  private BleManagerService bleManagerService;
  private ActionBar mActionBar;
  private Byte mRecordType;
  private SharedPreferences oldVersionPreferences;
  /**
   * When true, onScroll never flags the last row, so no further records are requested; it defaults
   * to true when no preference is stored for this position.
   */
  private boolean isOld;

  private View footerView;
  /**
   * Set by onScroll when the last row is visible and no footer is shown, and cleared by
   * onScrollStateChanged when it sends the request.
   */
  private boolean isLastRow = false;

  private int curSendCmd = 0;
  /**
   * Taken from the "record_end" extra of each user-manager response; once true, scrolling stops
   * asking for more records.
   */
  private boolean isEnd = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.record_detail);
    // init runs before mRecordInfos is read from the intent, so the adapter starts with a null
    // list; getCount treats that as empty, and rows appear only after refreshData is called, for
    // example from the navigation callback.
    init();
    final Intent intent = new Intent(RecordDetailActivity.this,
        BleManagerService.class);
    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    mRecordInfos = new ArrayList<RecordInfo>();
    if (getIntent() != null) {
      Bundle bundle = getIntent().getExtras();
      // The extras must hold an ArrayList of RecordInfo under "recordInfo"; the cast is unchecked,
      // so another type fails only when an element is read.
      mRecordInfos = (ArrayList<RecordInfo>) bundle.getSerializable("recordInfo");
      mCurPosition = bundle.getInt("position");
      Log.d(TAG, "position: " + mCurPosition);
    }
    oldVersionPreferences = getSharedPreferences("old_version", MODE_PRIVATE);
    // The preference key is the position as a string, for example "3", so each position has its
    // own flag.
    isOld = oldVersionPreferences.getBoolean(mCurPosition + "", true);
  }

  private void init() {
    setOverflowShowingAlways();
    mActionBar = getActionBar();
    mActionBar.setDisplayShowHomeEnabled(false);
    mActionBar.setDisplayHomeAsUpEnabled(true);
    mActionBar.setDisplayShowTitleEnabled(false);
    SpinnerAdapter mSpinnerAdapter = ArrayAdapter.createFromResource(this,
        R.array.record_type, android.R.layout.simple_dropdown_item_1line);
    // Each spinner position from the record_type array maps to one case of the switch below: 0
    // all, 1 alarms, 2 ring, 3 unlocks.
    mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    mActionBar.setListNavigationCallbacks(mSpinnerAdapter, new ActionBar.OnNavigationListener() {

      @Override
      public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        ArrayList<RecordInfo> recordInfos;
        switch (itemPosition) {
        case 0:
          mAdapter.refreshData(mRecordInfos);
          break;
        case 1:
          recordInfos = new ArrayList<RecordInfo>();
          for (int i = 0; i < mRecordInfos.size(); i++) {
            // Masking with 0xff treats the type as unsigned, so a byte of -128 becomes 128 (0x80)
            // and falls in the alarm range.
            int recordType = mRecordInfos.get(i).getType() & 0xff;
            // 0x84 is left out because it is the ring type, listed under position 2; so 0x80 to
            // 0x8c gives twelve alarm codes.
            if (recordType >= 0x80 && recordType <= 0x8c && recordType != 0x84) {
              recordInfos.add(mRecordInfos.get(i));
            }
          }
          mAdapter.refreshData(recordInfos);
          break;
        case 2:
          ArrayList<RecordInfo> ringedRecords = new ArrayList<RecordInfo>();
          for (int i = 0; i < mRecordInfos.size(); i++) {
            int type = mRecordInfos.get(i).getType() & 0xff;
            if (type == 0x84) {
              ringedRecords.add(mRecordInfos.get(i));
            }
          }
          mAdapter.refreshData(ringedRecords);
          break;
        case 3:
          ArrayList<RecordInfo> unLockRecord = new ArrayList<RecordInfo>();
          for (int i = 0; i < mRecordInfos.size(); i++) {
            // These four types are card, password, fingerprint and Bluetooth unlocks, the same
            // codes getView labels as unlock methods.
            if (mRecordInfos.get(i).getType() == 0x00 || mRecordInfos.get(i).getType() == 0x01
                || mRecordInfos.get(i).getType() == 0x02
                || mRecordInfos.get(i).getType() == 0x03) {
              unLockRecord.add(mRecordInfos.get(i));
            }
          }
          mAdapter.refreshData(unLockRecord);
          break;
        }
        return true;
      }
    });
    // One footer view is inflated and reused; its presence doubles as the "request pending" marker
    // checked by both scroll callbacks.
    footerView = LayoutInflater.from(this).inflate(R.layout.item_footer, null, false);
    mListView = (ListView) findViewById(R.id.record_detail_listview);
    mAdapter = new DetailAdapter(mRecordInfos);
    mListView.setAdapter(mAdapter);
    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        Log.d(TAG, "onScrollStateChanged");
        // isLastRow is cleared before sending so one idle event sends one request, and the footer
        // is added only if it is not already there.
        if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
          Log.d(TAG, "onScrollStateChanged : " + mListView.getFooterViewsCount());
          isLastRow = false;
          if (mListView.getFooterViewsCount() == 0) {
            mListView.addFooterView(footerView);
          }
          sendNextRecordList();
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
        Log.d(TAG, "onScroll firstVisibleItem: " + firstVisibleItem + " visibleItemCount: "
            + visibleItemCount + " totalItemCount: " + totalItemCount);
        // totalItemCount counts every list row, header and footer, so with 9 rows and first 5 plus
        // 4 visible, 5 + 4 == 9 and 9 > 8 flags the last row; lists of 8 or fewer never page.
        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 8 && !isEnd
            && !isOld) {
          Log.d(TAG, "onScroll isLastRaw");
          // With a footer already showing, a request is still pending, so no new request is
          // flagged.
          if (mListView.getFooterViewsCount() == 0) isLastRow = true;
        }
      }
    });
  }

  // Asks the service for the next page of unlock records
  private void sendNextRecordList() {
    // The broadcast gives no reply of its own; the footer stays until getRecordResult removes it,
    // or userManagerResponse does on a time-out.
    curSendCmd = 43;
    Intent intent = new Intent();
    intent.putExtra("cmd", 43);
    intent.putExtra("unlocking_record", true);
    intent.putExtra("position", mCurPosition);
    intent.setAction("android.intent.action.cmd");
    sendBroadcast(intent);
  }

  // Forces the overflow menu to show even on devices with a menu key
  private void setOverflowShowingAlways() {
    try {
      ViewConfiguration config = ViewConfiguration.get(this);
      Field selHasPermanentMenuKey = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
      selHasPermanentMenuKey.setAccessible(true);
      selHasPermanentMenuKey.setBoolean(config, false);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      finish();
      break;
    }
    // The home case finishes the activity but still lets the superclass handle the item.
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onDestroy() {
    // Pairs with the bindService call in onCreate.
    unbindService(serviceConnection);
    super.onDestroy();
  }

  /**
   * Keeps a reference to the list it is given rather than a copy, so later changes to that list
   * show after notifyDataSetChanged.
   */
  class DetailAdapter extends BaseAdapter {

    private ArrayList<RecordInfo> mRecordInfos = new ArrayList<RecordInfo>();

    public DetailAdapter(ArrayList<RecordInfo> recordInfos) {
      mRecordInfos = recordInfos;
    }

    @Override
    public int getCount() {
      // A null list counts as empty, which covers the null list passed in during init.
      return mRecordInfos == null ? 0 : mRecordInfos.size();
    }

    @Override
    public Object getItem(int position) {
      return mRecordInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Reuses recycled rows through ViewHolder; every branch of the switch sets idTV visibility, so
     * a reused row never keeps the visibility of a different record type.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder = null;
      if (convertView == null) {
        convertView = LayoutInflater.from(RecordDetailActivity.this).inflate(
            R.layout.detail_record_list_item, null);
        holder = new ViewHolder();
        holder.timeTV = (TextView) convertView.findViewById(R.id.record_detail_time);
        holder.typeTV = (TextView) convertView.findViewById(R.id.record_detail_type);
        holder.idTV = (TextView) convertView.findViewById(R.id.record_detail_id);
        holder.type = (TextView) convertView.findViewById(R.id.type);
        holder.name = (TextView) convertView.findViewById(R.id.name);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      holder.timeTV.setText(mRecordInfos.get(position).getDate());
      holder.idTV.setText(mRecordInfos.get(position).getUnLockID());
      // The record name is always set first; alarm cases then overwrite it with fixed text, so a
      // recycled alarm row shows the right name when reused for an unlock.
      holder.name.setText(mRecordInfos.get(position).getRecordName());
      int typeId;
      // The unsigned value picks the label, for example a type byte of -116 masks to 140 (0x8c)
      // and shows the 8c alarm text.
      switch (mRecordInfos.get(position).getType() & 0xff) {
      case 0:
        typeId = R.string.unlock_method_card;
        holder.type.setText(R.string.unlock_method_unlock);
        holder.idTV.setVisibility(View.VISIBLE);
        break;
      case 1:
        typeId = R.string.unlock_method_password;
        holder.type.setText(R.string.unlock_method_unlock);
        // A password unlock with the admin ID hides the ID field; other passwords show it.
        if (mRecordInfos.get(position).getUnLockID().equals(ADMIN_PASSWORD_ID)) {
          holder.idTV.setVisibility(View.GONE);
        } else {
          holder.idTV.setVisibility(View.VISIBLE);
        }
        break;
      case 2:
        typeId = R.string.unlock_method_finger;
        holder.type.setText(R.string.unlock_method_unlock);
        holder.idTV.setVisibility(View.VISIBLE);
        break;
      case 3:
        typeId = R.string.unlock_method_bluetooth;
        holder.type.setText(R.string.unlock_method_unlock);
        holder.idTV.setVisibility(View.VISIBLE);
        break;
      case 128:
        holder.name.setText(R.string.unlock_method_alarm_80);
        holder.idTV.setVisibility(View.GONE);
        typeId = R.string.unlock_method_alarm;
        holder.type.setText(R.string.unlock_method_alarm);
        break;
      case 129:
        holder.name.setText(R.string.unlock_method_alarm_81);
        holder.idTV.setVisibility(View.GONE);
        typeId = R.string.unlock_method_alarm;
        holder.type.setText(R.string.unlock_method_alarm);
        break;
      case 130:
        holder.name.setText(R.string.unlock_method_alarm_82);
        holder.idTV.setVisibility(View.GONE);
        typeId = R.string.unlock_method_alarm;
        holder.type.setText(R.string.unlock_method_alarm);
        break;
      case 131:
        holder.name.setText(R.string.unlock_method_alarm_83);
        holder.idTV.setVisibility(View.GONE);
        typeId = R.string.unlock_method_alarm;
        holder.type.setText(R.string.unlock_method_alarm);
        break;
      case 132:
        typeId = R.string.unlock_method_ring;
        holder.type.setText(R.string.unlock_method_ring);
        holder.idTV.setVisibility(View.VISIBLE);
        break;
      case 133:
        holder.name.setText(R.string.unlock_method_alarm_85);
        holder.idTV.setVisibility(View.GONE);
        typeId = R.string.unlock_method_alarm;
        holder.type.setText(R.string.unlock_method_alarm);
        break;
      case 134:
        holder.name.setText(R.string.unlock_method_alarm_86);
        holder.idTV.setVisibility(View.GONE);
        typeId = R.string.unlock_method_alarm;
        holder.type.setText(R.string.unlock_method_alarm);
        break;
      case 135:
        holder.name.setText(R.string.unlock_method_alarm_87);
        holder.idTV.setVisibility(View.GONE);
        typeId = R.string.unlock_method_alarm;
        holder.type.setText(R.string.unlock_method_alarm);
        break;
      case 138:
        holder.name.setText(R.string.unlock_method_alarm_8a);
        holder.idTV.setVisibility(View.GONE);
        typeId = R.string.unlock_method_alarm;
        holder.type.setText(R.string.unlock_method_alarm);
        break;
      case 139:
        holder.name.setText(R.string.unlock_method_alarm_8a);
        holder.idTV.setVisibility(View.GONE);
        typeId = R.string.unlock_method_alarm;
        holder.type.setText(R.string.unlock_method_alarm);
        break;
      case 140:
        holder.name.setText(R.string.unlock_method_alarm_8c);
        holder.idTV.setVisibility(View.GONE);
        typeId = R.string.unlock_method_alarm;
        holder.type.setText(R.string.unlock_method_alarm);
        break;
      // Types not listed, such as 136 and 137, are labelled as card unlocks.
      default:
        typeId = R.string.unlock_method_card;
        holder.type.setText(R.string.unlock_method_unlock);
        holder.idTV.setVisibility(View.VISIBLE);
        break;
      }
      holder.typeTV.setText(typeId);
      return convertView;
    }

    public void refreshData(ArrayList<RecordInfo> recordInfos) {
      // Replaces the list reference and redraws; it is also how spinner filters switch what is
      // shown.
      mRecordInfos = recordInfos;
      this.notifyDataSetChanged();
    }

  }

  /**
   * Caches the row's text views so getView skips findViewById on recycled rows.
   */
  class ViewHolder {
    // unlock time
    TextView timeTV;
    // unlock type
    TextView typeTV;
    // unlock id
    TextView idTV;

    /**
     * Shows the category (unlock, alarm or ring), while typeTV shows the specific method.
     */
    TextView type;
    /**
     * Shows the record name, or fixed alarm text for alarm types.
     */
    TextView name;
  }

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The cast holds only for a LocalBind binder, as returned when the service runs in this
      // process.
      BleManagerService.LocalBind bind = (BleManagerService.LocalBind) service;
      bleManagerService = bind.getService();
    }
  };

  @Override
  public void getRecordResult(int result, ArrayList<RecordInfo> records) {
    super.getRecordResult(result, records);
    Log.d(TAG, "getRecordResult recordInfo size: " + (records == null ? 0 : records.size()));
    // The footer is removed on every result, so a failed request also ends the loading state.
    if (mListView.getFooterViewsCount() > 0) {
      mListView.removeFooterView(footerView);
    }
    if (records != null) {
      // Code 202 replaces the whole list with the received records and shows it unfiltered,
      // whatever spinner item is selected.
      if (result == 202) {
        mRecordInfos = records;
        mAdapter.refreshData(mRecordInfos);
      } else if (result == 404) {
        Log.d(TAG, "record failed");
      }
    }
  }

  @Override
  protected void userManagerResponse(Intent intent) {
    super.userManagerResponse(intent);
    // Each response overwrites the end flag; a response without "record_end" sets it back to false
    // and allows paging again.
    isEnd = intent.getBooleanExtra("record_end", false);
    Log.d(TAG, "isEnd: " + isEnd);
    boolean timeOut = intent.getBooleanExtra("time_out", false);
    // On a time-out the footer is removed so the next scroll to the bottom can request again.
    if (timeOut) {
      mListView.removeFooterView(footerView);
      Toast.makeText(this, R.string.no_connect, Toast.LENGTH_SHORT).show();
    }
  }
}
