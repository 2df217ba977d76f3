/*
 * Lets the user pick one of three record types for a stored key, request those records over the
 * shared BLE connection and show them in RecordDetailActivity. A button click builds an encrypted
 * request, shows a loading dialog the user cannot cancel and arms a 15-second timeout. The reply
 * arrives through onRecordsLoaded and goes to messageHandler, which either opens the detail screen
 * or shows a hint dialog. A response can also arrive through handleUserManagerIntent, which
 * forwards it straight to the detail screen. The timedOut and openingDetail flags and the static
 * RecordDetailActivity.isExiting coordinate these paths. Destroying the activity enqueues a
 * command carrying disconnect data.
 */
package com.velvara.bluetoothunlock.Main.UI;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Base.BaseActivity;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.Beans.RecordInfo;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Main.command.EncryptedCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.Utils.ResultCallback;
import com.velvara.bluetoothunlock.Widget.LoadingDialog;
import com.velvara.bluetoothunlock.ble.CommandFrame;
import com.velvara.bluetoothunlock.ble.DeviceConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressLint("HandlerLeak")
public class RecordActivity extends BaseActivity implements View.OnClickListener, ResultCallback {
	private ImageView backButton;
	private Button actionButton;
	private LoadingDialog loadingDialog;
	private ListView recordList;
	private ArrayList<String> optionLabels;
	private String[] optionTitles;

	/**
	 * Maps each list position to whether it is checked. setupOptionList fills keys 0 to size-1 and
	 * the click listener keeps exactly one of them true. getView relies on this when it unboxes
	 * the value.
	 */
	private Map<Integer, Boolean> selectedOptions;
	private ArrayList<RecordInfo> records;

	private KeyBean selectedKey;
	private DeviceConnection bleClient;
	/**
	 * Starts true and is changed only by onStateChanged. When false, a click shows the
	 * disconnected hint instead of starting the timed request.
	 */
	private boolean canRequest = true;
	/**
	 * Record type sent in the request, derived from the selected row. It defaults to 1, which
	 * matches row 0, the row checked at start.
	 */
	private byte recordType = 1;
	/**
	 * Set when a detail screen is launched from a reply or from the timeout, and cleared in
	 * onResume.
	 */
	private boolean openingDetail = false;
	/**
	 * Set once the timeout fires, so a reply arriving afterwards is dropped in onRecordsLoaded. It
	 * is reset on every new request.
	 */
	private boolean timedOut = false;


	private void initViews() {
		backButton = (ImageView) findViewById(R.id.record_back);
		backButton.setOnClickListener(this);
		recordList = (ListView) findViewById(R.id.listview_detail);
		actionButton = (Button) findViewById(R.id.record_get_record);
		actionButton.setOnClickListener(this);
		optionTitles = getResources().getStringArray(
				R.array.record_option_titles);
		optionLabels = new ArrayList<String>();
		// Only the first three titles are used, so the string array must hold at least three
		// entries.
		final int numberOfOptions = 3;
		for (int i = 0; i < numberOfOptions; i++) {
			optionLabels.add(optionTitles[i]);
		}
		loadingDialog = new LoadingDialog(RecordActivity.this);
		records = new ArrayList<RecordInfo>();
		// Must run after the list view is found above, since this call attaches the adapter to it.
		setupOptionList();
	}

	private void readKeyExtra() {
		if (getIntent() != null) {
			// selectedKey and bleClient are used later without null checks (onResume, onDestroy,
			// sending), so the activity depends on being started with a "key" extra.
			selectedKey = getIntent().getParcelableExtra("key");
			if (selectedKey != null) {
				bleClient = Ble4thApplication.getInstance()
						.getKeyManager();
			}
		}
	}

	@SuppressLint("UseSparseArrays")
	private void setupOptionList() {
		// With no labels nothing is attached, and selectedOptions stays null.
		if (optionLabels == null || optionLabels.size() == 0) {
			return;
		}
		if (selectedOptions != null) {
			selectedOptions = null;
		}
		selectedOptions = new HashMap<Integer, Boolean>();
		for (int index = 0; index < optionLabels.size(); index++) {
			selectedOptions.put(index, false);
		}

		// Row 0 starts checked, matching the initial recordType of 1.
		selectedOptions.put(0, true);
		final RecordListAdapter RecordListAdapter = new RecordListAdapter(
				this, optionLabels);
		recordList.setAdapter(RecordListAdapter);
		recordList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		RecordListAdapter.notifyDataSetChanged();
		recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AppLog.info("map", optionLabels.get(position).toString());
				Set<Integer> keys = selectedOptions.keySet();

				// Clearing every entry and then setting the tapped one keeps a single checked row.
				// notifyDataSetChanged then redraws the check marks.
				for (Integer k : keys) {
					selectedOptions.put(k, false);
				}

				selectedOptions.put(position, true);

				RecordListAdapter.notifyDataSetChanged();
				// Row position maps to type position+1; for example, tapping the third row sends
				// type 3. Any other position falls back to 1.
				if (position == 0) {
					recordType = 1;
				} else if (position == 1) {
					recordType = 2;
				} else if (position == 2) {
					recordType = 3;
				} else {
					recordType = 1;
				}
			}
		});
	}

	private void sendRecordCommand(byte type) {
		CommandFrame request = new EncryptedCommand(this,
				34,
				selectedKey.getAddress());
		request.setAddress(selectedKey.getAddress());
		// The request data combines the chosen type with this app's UID.
		byte[] uid = BleUtils.getOrCreateAppUid(this);
		request.setData(CommandBuilder.buildRecordRequest(this, type, uid));

		// For an enabled key, the frame is marked ready, given a type and subtype, and queued on
		// the connection. Otherwise only its raw data bytes are written directly.
		if (selectedKey.isEnabled()) {
			request.setReady(true);
			request.setType((byte) 14);
			request.setSubType((byte) 34);
			bleClient.enqueue(request);

		} else {
			request.setReady(false);
			bleClient.write(request.getData());
		}
	}

	class RecordViewHolder {
		TextView label;
		ImageView icon;
	}

	class RecordListAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<String> items;
		private LayoutInflater inflater;

		public RecordListAdapter(Context _context, ArrayList<String> _items) {
			this.context = _context;
			this.items = _items;
			initInflater();
		}

		void initInflater() {
			this.inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			RecordViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.record_option, null);
				holder = new RecordViewHolder();
				holder.label = (TextView) convertView
						.findViewById(R.id.record_option_label);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.record_check);
				convertView.setTag(holder);
			} else {
				holder = (RecordViewHolder) convertView.getTag();
			}

			holder.label.setText(items.get(position).toString());
			// Clears any check mark left on a recycled row before the current row's state is
			// applied.
			holder.icon.setImageBitmap(null);

			boolean isChecked = selectedOptions.get(position);
			if (isChecked) {
				holder.icon.setImageResource(R.drawable.check);
			}

			return convertView;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Once a detail screen has been launched, the pending timeout is dropped so it cannot run
		// while this screen is in the background.
		if (openingDetail) {
			messageHandler.removeCallbacks(timeoutTask);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows the application's Bluetooth dialog when the shared connection is down.
		if (!bleClient.isConnected()) {
			Ble4thApplication.getInstance().showBluetoothDialog(RecordActivity.this);
		}
		openingDetail = false;
	}

	@Override
	protected void onDestroy() {
		AppLog.debug("RecordActivity", "onDestroy");
		// Enqueues the disconnect-data command for this key before the activity goes away.
		onResult(selectedKey.getAddress());
		super.onDestroy();
	}

	@Override
	protected void handleUserManagerIntent(Intent intent) {
		super.handleUserManagerIntent(intent);
		// Any response here ends the wait, so the loading dialog and the pending timeout are both
		// cleared before anything else is decided.
		loadingDialog.dismiss();
		messageHandler.removeCallbacks(timeoutTask);
		// dismiss the dialog first
		if (intent.hasExtra("quit_manager")
				&& intent.getBooleanExtra(
						"quit_manager", false)) {
			finish();
		} else {
			// The detail screen is opened with request code 200. When it returns RESULT_OK,
			// onActivityResult closes this screen too.
			if (!RecordDetailActivity.isExiting) {
				ArrayList<RecordInfo> records = (ArrayList<RecordInfo>) intent
						.getSerializableExtra("response_data");
				Intent showDetailsIntent = new Intent();
				showDetailsIntent.setClass(this, RecordDetailActivity.class);
				showDetailsIntent.putExtra("key", selectedKey);
				Bundle b = new Bundle();
				b.putSerializable("recordInfo", records);
				showDetailsIntent.putExtras(b);
				startActivityForResult(showDetailsIntent, 200);
			}
		}
	}

	/*
	 * only states 2 and 4 change whether a record request may be sent
	 */
	@Override
	public void onStateChanged(int state) {
		super.onStateChanged(state);
		// Every other state leaves canRequest as it was.
		switch (state) {
		case 2:
			canRequest = true;
			break;
		case 4:
			canRequest = false;
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		BleUtils.setStatusBarColor(this, R.color.windows_background);

		// readKeyExtra runs before initViews so the key and connection are set before any click
		// can send a request.
		readKeyExtra();
		initViews();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 200) {
			if (resultCode == RESULT_OK) {
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Ignores a click that follows too quickly after the previous one.
		if (BleUtils.isRapidClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.record_get_record:

			// Each request clears the timeout flag and the detail screen's exit flag. This lets
			// the reply or the timeout of this request open a new detail screen.
			timedOut = false;
			RecordDetailActivity.isExiting = false;
			if (canRequest) {
				if (!loadingDialog.isShowing())
					loadingDialog.show();
				loadingDialog.startLoading();
				loadingDialog.setCancelable(false);
				sendRecordCommand(recordType);
				// The timeout is not removed when a reply reaches messageHandler. It does nothing
				// then, because the reply dismisses the dialog and run checks isShowing first.
				messageHandler.postDelayed(timeoutTask, 15000);
			} else {
				// When no request is allowed, a frame with type 0x10 is still sent before the
				// disconnected hint is shown.
				sendRecordCommand((byte) 0x10);
				new AlertDialog.Builder(RecordActivity.this)
						.setTitle(R.string.hint)
						.setMessage(R.string.disconnected)
						.setCancelable(true)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}).show();
			}

			break;
		case R.id.record_back:
			finish();
			break;
		}
	}

	Runnable timeoutTask = new Runnable() {

		@Override
		public void run() {
			// Because it acts only while the dialog is still showing, it takes effect only when no
			// reply has been handled yet.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
				timedOut = true;
				// The detail screen opens with an empty list only if no records are held from an
				// earlier reply; otherwise nothing is shown.
				if (records != null && records.size() == 0 && !RecordDetailActivity.isExiting) {
					openingDetail = true;
					records = new ArrayList<RecordInfo>();
					Intent showDetailsIntent = new Intent();
					showDetailsIntent.setClass(RecordActivity.this,
							RecordDetailActivity.class);
					showDetailsIntent.putExtra("key", selectedKey);
					Bundle b = new Bundle();
					b.putSerializable("recordInfo", records);
					showDetailsIntent.putExtras(b);
					startActivity(showDetailsIntent);
				}
			}
		}

	};

	private Handler messageHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// The dialog is dismissed for every message, including ones that match no case.
			loadingDialog.dismiss();
			// 105: records received, 104: request failed
			switch (msg.what) {
			case 105:
				// CommandBuilder decides whether this reply is discarded; if it is, only the
				// dialog is dismissed.
				if (CommandBuilder.shouldIgnoreResponse()) {
					break;
				}
				// onRecordsLoaded replaced records before sending this message, so its size
				// reflects the latest reply.
				if (records.size() != 0) {
					openingDetail = true;
					Intent showDetailsIntent = new Intent();
					showDetailsIntent.setClass(RecordActivity.this,
							RecordDetailActivity.class);
					showDetailsIntent.putExtra("key", selectedKey);
					Bundle b = new Bundle();
					b.putSerializable("recordInfo", records);
					showDetailsIntent.putExtras(b);// 绑定额外的数据
					startActivity(showDetailsIntent);
				} else {
					new AlertDialog.Builder(RecordActivity.this)
							.setTitle(R.string.hint)
							.setMessage(R.string.get_record_null)
							.setCancelable(true)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									}).show();
				}
				break;
			case 104:
				if (CommandBuilder.shouldIgnoreResponse()) {
					break;
				}
				new AlertDialog.Builder(RecordActivity.this)
						.setTitle(R.string.hint)
						.setMessage(R.string.request_failed)
						.setCancelable(true)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}).show();
				break;
			}
		}

	};

	@Override
	public void onRecordsLoaded(int result, ArrayList<RecordInfo> records) {
		super.onRecordsLoaded(result, records);
		if (timedOut) {
			return;
		}
		// Posting to messageHandler moves the dialog and screen work onto the thread whose looper
		// the handler was created on.
		Message msg = new Message();
		// Result 202 becomes message 105 and stores the list, and 404 becomes 104. Any other
		// result sends a message with what 0, which only dismisses the loading dialog.
		if (result == 202) {
			msg.what = 105;
			this.records = records;
		} else if (result == 404) {
			AppLog.debug("RecordActivity", "record failed");
			msg.what = 104;
		}
		messageHandler.sendMessage(msg);
	}

	@Override
	public void onResult(String address) {
		// Unlike sendRecordCommand, this frame is always enqueued. Only an enabled key also gets
		// the ready flag, type and subtype.
		CommandFrame commands = new EncryptedCommand(this,
				76, address);
		if (selectedKey.isEnabled()) {
			commands.setReady(true);
			commands.setType((byte) 14);
			commands.setSubType((byte) 76);
		}
		commands.setAddress(address);
		commands.setData(CommandBuilder.buildDisconnectData());
		bleClient.enqueue(commands);
	}
}
