/*
 * Lets the user pick one of three record types and, on each search, broadcasts a request for
 * records of that type, then opens RecordDetailActivity with the returned list. Tapping a row sets
 * the type byte that sendCmd sends. A search click shows a progress dialog and posts a 15-second
 * timeout. The getRecordResult callback turns the result code into a message for mHandler, which
 * dismisses the dialog and either shows an alert or starts the detail screen. mIsMaxTime is shared
 * between the timeout and the callback so that results arriving after a timeout are dropped until
 * the next search.
 */
package com.velvara.bluetoothunlock;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvara.bluetoothunlock.data.RecordInfo;
import com.velvara.bluetoothunlock.data.Utils;
import com.velvara.bluetoothunlock.widget.MyProgressDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressLint("HandlerLeak") 
public class RecordActivity extends BaseActivity {
	private ActionBar mActionBar;
	private ListView mListView;
	private Button mSearchBtn;
	private String[] mRecordType;
	private ArrayList<String> mListItem;
	private MyProgressDialog mDialog;
	private ArrayList<RecordInfo> mRecordInfos;
	/**
	 * Row position mapped to whether that row shows the tick; initList and onItemClick leave
	 * exactly one entry true, and ListAdapter.getView reads it.
	 */
	private Map<Integer, Boolean> mIsSelectedMap;
	/**
	 * Starts true and is changed only by state codes 2 (true) and 4 (false) in onChangeBtState.
	 */
	private boolean mIsConnected = true;
	private static final String TAG = "RecordActivity";
	/**
	 * Record type byte passed to sendCmd: rows 0, 1 and 2 give 1, 2 and 3. The default of 1
	 * matches row 0 being preselected.
	 */
	private byte mCurSelected = 0x01;
	private static final int RECORD_FAILED = 0x68;
	protected static final int GET_NEW_RECORD_RESULT = 0x69;
	private SharedPreferences oldVersionPreferences;
	/**
	 * Read per position from the "old_version" preferences (default true) and sent with every
	 * command.
	 */
	private boolean isOld;
	/**
	 * Set just before the detail screen is started so that onPause cancels the pending timeout;
	 * onResume clears it.
	 */
	private boolean mIsToDetail = false;
	/**
	 * Set by mTimeoutRunnable; while true, getRecordResult discards results. Each search click
	 * resets it.
	 */
	private boolean mIsMaxTime = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record);
		initView();
		// Defaults to 0. It is the preference key below, and it is sent with each command and
		// passed to the detail screen.
		mCurPosition = getIntent().getIntExtra("position", 0);
		Log.d(TAG, "position: " + mCurPosition);
		oldVersionPreferences = getSharedPreferences("old_version", 0);
		// The key is the position as text, so position 3 reads key "3"; a missing key counts as
		// true.
		isOld = oldVersionPreferences.getBoolean("" + mCurPosition, true);
	}
	
	@Override
	public void onChangeBtState(int stateCode) {
		super.onChangeBtState(stateCode);
		switch (stateCode) {
		case 2:
			mIsConnected = true;
			break;
		case 4:
			mIsConnected = false;
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onChangeBtState(int stateCode, int position) {
		super.onChangeBtState(stateCode, position);
		// Same mapping as the one-argument overload. The position argument is not checked, so a
		// state change for any position updates the flag.
		switch (stateCode) {
		case 2:
			mIsConnected = true;
			break;
		case 4:
			mIsConnected = false;
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The timeout is cancelled only when leaving for the detail screen. Other pauses leave it
		// pending, so it can still fire later.
		if(mIsToDetail){
			mHandler.removeCallbacks(mTimeoutRunnable);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mIsToDetail = false;
	}
	
	@Override
	public void getRecordResult(int result, ArrayList<RecordInfo> recordInfos) {
		super.getRecordResult(result, recordInfos);
		// After a timeout has fired, late results are ignored so that no second alert or
		// navigation happens.
		if(mIsMaxTime == false)
		{
			// For codes other than 202 and 404, msg.what stays 0 and the handler only dismisses
			// the progress dialog.
			Message msg = new Message();
			switch (result) {
			case 202:
				msg.what = GET_NEW_RECORD_RESULT;
				// Keeps the callback's list reference; the handler reads it for the empty check
				// and for the detail screen.
				mRecordInfos = recordInfos;
				break;
			case 404:
				Log.d(TAG, "record failed");
				msg.what = RECORD_FAILED;
				break;
				
			default:
				break;
			}
			mHandler.sendMessage(msg);
		}
	}
	
	private void initView(){
		setOverflowShowingAlways();
		mActionBar = getActionBar();
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mListView = (ListView) findViewById(R.id.record_searching_listview);
		mSearchBtn = (Button) findViewById(R.id.record_searching_button);
		mSearchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mIsMaxTime = false;
				// Cancels any earlier timeout so that at most one is pending per search.
				mHandler.removeCallbacks(mTimeoutRunnable);
				if (mIsConnected) {
					mDialog.show();
					mDialog.showProgressBar();
					// Not cancelable, so the dialog stays until a result arrives or the 15-second
					// timeout dismisses it.
					mDialog.setCancelable(false);
					sendCmd(mCurSelected);
					mHandler.postDelayed(mTimeoutRunnable, 15000L); 
				} else {
					// When not connected, type 16 is sent instead of the selected type, and the
					// user is told there is no connection.
					sendCmd((byte) 16);
					new AlertDialog.Builder(RecordActivity.this)
					.setTitle(R.string.common_msg_title)
					.setMessage(R.string.no_connect)
					.setCancelable(true)
					.setPositiveButton(R.string.common_confirm,
										new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										})
					.show();
				}
			}
		});
		mRecordType = getResources().getStringArray(R.array.record_search);
		mListItem = new ArrayList<String>();
		// Uses only the first three entries of the record_search array; a shorter array would
		// throw here.
		for (int i = 0; i < 3; i++) {
			mListItem.add(mRecordType[i]);
		}
		mDialog = new MyProgressDialog(this);
		mRecordInfos = new ArrayList<RecordInfo>();
		initList();
	}
	
	@SuppressLint("UseSparseArrays")
	private void initList(){
		if (mListItem == null || mListItem.size() == 0) {
			return;
		}
		
		if (mIsSelectedMap != null ) {
			mIsSelectedMap = null;
		}
		
		mIsSelectedMap = new HashMap<Integer, Boolean>();
		for (int i = 0; i < mListItem.size(); i++) {
			mIsSelectedMap.put(i, false);
		}
		// Row 0 starts ticked, consistent with mCurSelected starting at 1.
		mIsSelectedMap.put(0, true);
		final ListAdapter adapter = new ListAdapter(RecordActivity.this, mListItem);
		mListView.setAdapter(adapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		adapter.notifyDataSetChanged();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i("map", mListItem.get(position).toString());
				// Clears every entry before setting the clicked one, which keeps a single tick
				// after any tap.
				Set<Integer> set = mIsSelectedMap.keySet();
				for (Integer i : set) {
					mIsSelectedMap.put(i, false);
				}
				mIsSelectedMap.put(position, true);
				adapter.notifyDataSetChanged();
				// Positions beyond 2 cannot come from the three-item list but fall back to type 1.
				switch (position) {
				case 0:
					mCurSelected = 1;
					break;
				case 1:
					mCurSelected = 2;
					break;
				case 2:
					mCurSelected = 3;
					break;
				default:
					mCurSelected = 1;
					break;
				}
			}
		});
	}
	
	/**
	 * Draws each record-type label with a tick image when its position is true in mIsSelectedMap;
	 * it shares the activity's list instance.
	 */
	class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<String> list;
		private Context context;
		public ListAdapter(Context context, ArrayList<String> data) {
			super();
			this.context = context;
			this.list = data;
			initLayoutInflater();
		}

		void initLayoutInflater() {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and caches child views only for new rows; recycled rows reuse their holder
			// from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.record_list_item, null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.record_searching_list_image);
				holder.date = (TextView) convertView.findViewById(R.id.record_searching_list_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.date.setText(list.get(position).toString());

			// Clears the image first because a recycled row may still show the tick from a
			// previously selected row.
			holder.image.setImageBitmap(null);
			// Unboxes the map value, so every position shown must have an entry; initList creates
			// one per list item.
			if (mIsSelectedMap.get(position)) {
				holder.image.setImageResource(R.drawable.common_body_list_ok_n);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView image;
			TextView date;
		}

	}
	
	// Forces the action bar overflow menu to show even on devices with a hardware menu key
	private void setOverflowShowingAlways() {
        // The field is private to ViewConfiguration, so it is set through reflection. Any failure
        // is printed and the default menu-key behaviour remains.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar Up arrow closes this screen.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Broadcasts command 10 with the old-version flag, the record type and the position under the
	 * action "android.intent.action.cmd"; the reply arrives through getRecordResult.
	 */
	private void sendCmd(byte type){
		Intent intent = new Intent();
		intent.putExtra("cmd", 10);
		intent.putExtra("isOld", isOld);
		intent.putExtra("type", type);
		intent.putExtra("position", mCurPosition);
		intent.setAction("android.intent.action.cmd");
		sendBroadcast(intent);
	}
	
	@Override
	protected void userManagerResponse(Intent intent) {
		super.userManagerResponse(intent);
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing before super.onDestroy keeps the dialog from outliving its window.
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Created when the activity is constructed, so messages are handled on that thread. Every
	 * message first dismisses the progress dialog.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			mDialog.dismiss();
			switch (msg.what) {
			case RECORD_FAILED:
				// When Utils.isFastReceive() returns true, the failure alert is skipped.
				if (!Utils.isFastReceive()) {
					AlertDialog.Builder failedBuilder = new AlertDialog.Builder(
							RecordActivity.this);
					failedBuilder
							.setTitle(R.string.common_msg_title)
							.setMessage(R.string.seach_failed)
							.setCancelable(true)
							.setPositiveButton(
									R.string.common_confirm,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									}).show();
				}
				break;
			case GET_NEW_RECORD_RESULT:
				if (!Utils.isFastReceive()) {
					// An empty result shows the no-record alert, and the break leaves the switch
					// without opening the detail screen.
					if (mRecordInfos.size() == 0) {
						AlertDialog.Builder failedBuilder = new AlertDialog.Builder(
								RecordActivity.this);
						failedBuilder
								.setTitle(R.string.common_msg_title)
								.setMessage(R.string.no_record)
								.setCancelable(true)
								.setPositiveButton(
										R.string.common_confirm,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
											}
										}).show();
						break;
					}
					// Set before starting the detail screen so that the coming onPause cancels the
					// timeout.
					mIsToDetail = true;
					Intent intent = new Intent();
					intent.setClass(RecordActivity.this, RecordDetailActivity.class);
					Bundle bundle = new Bundle();
					// The ArrayList is passed as a Serializable under "recordInfo" along with the
					// position.
					bundle.putSerializable("recordInfo", mRecordInfos);
					bundle.putInt("position", mCurPosition);
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
				break;

			default:
				break;
			}
		};
	};
	
	Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// Acts only if the progress dialog is still showing, meaning no result has arrived
			// yet. It sets mIsMaxTime so a late result is ignored.
			if(mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
				mIsMaxTime = true;
				AlertDialog.Builder timeoutBuilder = new AlertDialog.Builder(
						RecordActivity.this);
				timeoutBuilder
						.setTitle(R.string.common_msg_title)
						.setMessage(R.string.seach_failed)
						.setCancelable(true)
						.setPositiveButton(
								R.string.common_confirm,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								}).show();
			}
		}
	};
}
