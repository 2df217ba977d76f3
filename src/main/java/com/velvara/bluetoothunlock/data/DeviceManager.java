package com.velvara.bluetoothunlock.data;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.velvara.bluetoothunlock.MyApplication;
import com.velvara.bluetoothunlock.beans.CardNumInfo;
import com.velvara.bluetoothunlock.beans.KeyBean;
import com.velvara.bluetoothunlock.callback.DeviceCallBack;
import com.google.gson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Two kinds of position are in play: most public methods take an index into the sorted keys list,
 * while the GATT arrays are indexed by the stored slot number, converted with
 * keys.get(index).position.
 */
public class DeviceManager {
	private static final String TAG = "DeviceManager";
	private BluetoothAdapter mAdapter;
	/**
	 * Receives bind, unbind, connect, listener and record results; it is called from inside the
	 * GATT callbacks as well as from the public methods.
	 */
	private DeviceCallBack mCallBack;
	private Context mContext;
	/**
	 * Built on the main looper in the constructor and used for every delayed step: the 4000 ms
	 * reply timeout, the 20 s bind timeout, the 100 ms multi-frame start, the 50 ms queued writes
	 * and the 500 ms gatt close; removeCallbacksAndMessages(null) in several methods drops all of
	 * these at once.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler;

	// States of mCurCmd, the operation that is currently running
	// 绑定
	private static final int CMD_BIND = 7;
	// 解绑
	private static final int CMD_UNBIND = 8;
	// 开门
	private static final int CMD_OPEN_DOOR = 9;
	// 获取开关门记录
	private static final int CMD_RECORD = 10;

	/**
	 * Set by requestNextUnlockRecord; parseData gathers its frames and hands them to
	 * resolveRecordsEncrypt, which then delivers the collected records without asking for another
	 * page.
	 */
	private static final int CMD_RECORD_NEXT = 29;
	// 蓝牙断开指令
	private static final int CMD_DISCONNECT = 30;

	private static final int CMD_OPEN_DOOR_NEW = 31;

	private static final int CMD_OPEN_DOOR_NEW_ENCRYPT = 32;

	private static final int CMD_RECORD_NEW = 33;

	private static final int CMD_RECORD_NEW_ENCRYPT = 34;

	/**
	 * Every command from here down has a value above CMD_RECORD_NEW_ENCRYPT (34), and parseData's
	 * inner default branch only forwards replies to parseDataNew for values above 34, so a new
	 * encrypted command must also get a value above 34 or its replies are dropped.
	 */
	private static final int CMD_VALID_PASSWORD = 35;

	private static final int CMD_REQUEST_USER_INFO = 36;

	private static final int CMD_ADD_USER_INFO = 37;

	private static final int CMD_DELETE_USER_INFO = 38;

	private static final int CMD_MODIFY_USER_INFO = 39;

	private static final int CMD_REQUEST_ABILITY = 40;

	private static final int CMD_REQUEST_BLE_VERSION = 41;

	private static final int CMD_REQUEST_ADD_CARD = 42;

	private static final int CMD_REQUEST_NEXT_USER_INFO = 43;

	private static final int CMD_REQUEST_ADD_FINGER = 44;

	private static final int CMD_QUIT_MANAGER = 45;

	private static final int CMD_REQUEST_ADD_PASSWORD = 46;

	/**
	 * Starts as CMD_BIND so that the first descriptor write after a connection, while
	 * MyApplication.isBind is set, triggers the bind frame in onDescriptorWrite.
	 */
	private int mCurCmd = CMD_BIND; // 当前正在执行的操作

	/**
	 * The encrypted builders pass literal opcodes to composeSendData (0x34, 0x33, 0x37, 0x38,
	 * 0x4A, 0x4f, 0x51, 0x53, 0x4c) that equal the COMMAND_ constants here, so a change to one of
	 * these values must be made at the call site as well.
	 */
	private static final int COMMAND_BLE_VERSION = 0x05;

	private static final int COMMAND_GROUP = 0x06;

	private static final int COMMAND_OPEN = 0x20;

	private static final int COMMAND_VALID_PASSWORD = 0x31;

	private static final int COMMAND_ADD_USER_INFO = 0x33;

	private static final int COMMAND_REQUEST_USER_INFO = 0x34;

	private static final int COMMAND_MODIFY_USER_INFO = 0x37;

	private static final int COMMAND_DELETE_USER_INFO = 0x38;

	private static final int COMMAND_QUIT_MANAGER = 0x4C;

	private static final int COMMAND_REQUEST_ABILITY = 0x4A;
	/**
	 * parseDataNew compares byte 3 of a decrypted ability reply with this value; any other opcode
	 * is reported through sendFailResponse.
	 */
	private static final int COMMAND_REQUEST_ABILITY_RETURN = 0x4B;

	/**
	 * A decrypted reply with this opcode in byte 3 is broadcast as "enter_admin" with byte 5,
	 * before and regardless of the mCurCmd dispatch.
	 */
	private static final int KEY_RETURN_ERROR = 0x25;

	/**
	 * Size of every outgoing wrapped frame: one marker byte, one mode byte and up to 16 payload
	 * bytes.
	 */
	private static final int DATA_MAX_LEN = 18;
	private static final int FRAMW_MAX_LEN = 20;
	private static final int FORCE_LOCK = 4;
	private static final int OPEN_DOOR_PERIOD = 5;
	private static final int RETURN_0x80_FAIL = 0;
	private static final int RETURN_0x80_SUCCESS = 1;
	private static final int SLAVE_ADDRESS = 0;


	private BluetoothDevice mCurrentDevice;
	private BluetoothDevice mRegisterDevice;
	private BluetoothDevice mLastDevice;

	/**
	 * Mode values for the second byte of an outgoing wrapped frame; sendFrameData always writes
	 * CIPHER_TEXT.
	 */
	private static final int PLAIN_TEXT = 13;
	private static final int CIPHER_TEXT = 14;
	private static final int FRAME_HEADER = 0xa6;
	private static final int SECRET_KEY_LENGTH = 16;
	/**
	 * Final-frame marker: the first byte of the last frame is payload length + 0x80 + 1, which
	 * becomes negative as a signed byte, and the receive paths test lastData[0] < 0 to find the
	 * end. For a 2-byte payload this is 131, stored as -125.
	 */
	private static final int TRANSLATE_END = 0x80;
	/**
	 * First byte of every non-final outgoing frame; it is positive, matching the receive side's
	 * lastData[0] > 0 test for more frames to come.
	 */
	private static final int TRANSLATE_BYTE = 0x51;

	/**
	 * Payload bytes per outgoing frame, and the minimum length of the fff1 value that
	 * onCharacteristicRead accepts before copying it into mLocal.
	 */
	private static final int FRAME_LENGTH = 16;

	/**
	 * Raw notification frames gathered for record and open-door replies; each command that uses it
	 * clears it before sending.
	 */
	private ArrayList<byte[]> mByteArrs = new ArrayList<byte[]>();

	private static final int VALID_PASSWORD_RETURN = 0x80;


	private static final int COMMAND_USER_INFO_RETURN_START = 0x35;
	private static final int COMMAND_USER_INFO_RETURN_END = 0x36;

	/**
	 * Result list of the CMD_RECORD flow; getRecord creates or clears it before each request.
	 */
	private ArrayList<RecordInfo> mRecordInfos;
	/**
	 * Result list of the newer record flows; getRecordNewEncrypt clears it,
	 * requestNextUnlockRecord does not, so follow-up pages are appended to earlier ones.
	 */
	private ArrayList<RecordInfo> mRecordInfosNew = new ArrayList<RecordInfo>();
	/**
	 * Stays null until openDoorNewEncrypt creates it, and parseData adds to it for both
	 * CMD_OPEN_DOOR_NEW cases.
	 */
	private ArrayList<byte[]> mOpenDoorNew;

	private static final int RETURN_QUIT_MANAGER = 0x4C;
	//查询开关门返回
	private static final int COMMAND_OPEN_RETURN = 0x21;
	//查询开关门记录
	private static final int COMMAND_RECORD = 0x22;
	//查询开关门记录第一次返回
	private static final int COMMAND_RECORD_RETURN_START = 0x23;
	//查询开关门记录最后一次返回
	private static final int COMMAND_RECORD_RETURN_END = 0x24;

	private static final int COMMAND_VALID = 0x4D;

	private static final int ADMIN_MODE = 0x04;

	private static final int COMMAND_REQUEST_ADD_CARD	=	0x4F;			//用户添加卡
	private static final int COMMAND_REQUEST_ADD_FINGER	=	0x51;			//用户添加指纹
	private static final int COMMAND_REQUEST_ADD_PASSWORD	=	0x53;			//用户添加密码


	public DeviceManager(Context context, DeviceCallBack callBack) {
		mContext = context;
		mCallBack = callBack;
		mHandler = new Handler(mContext.getMainLooper());
		// Slot table of bound locks: keys are slot numbers, values are "-1" or an address-first
		// comma list.
		preferences = context.getSharedPreferences("key",
				Context.MODE_PRIVATE);
		// Version text per slot number, written after a successful bind and read by getCurVersion.
		version = mContext.getSharedPreferences("version",
				Context.MODE_PRIVATE);
		manager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		keys = getExitsKeys();
		// Boolean per position, written after bind according to the connected device's name.
		oldVersionPreferences = context.getSharedPreferences("old_version",
                Context.MODE_PRIVATE);
	}

    // 获取当前所有的蓝牙
    private ArrayList<KeyBean> getExitsKeys() {
        ArrayList<KeyBean> keys = new ArrayList<KeyBean>();
        // The raw map is copied into a TreeMap so slots are visited in key text order.
        HashMap<String, String> map = (HashMap<String, String>) preferences.getAll();
        TreeMap<String, String> treeMap = new TreeMap<String, String>();
        treeMap.putAll(map);
        for (String key : treeMap.keySet()) {
            String value = map.get(key);
            // "-1" marks a freed slot, so it produces no KeyBean and later list indexes shift down
            // past it.
            if (!value.equals("-1")) {
                // The first comma part is the address (getKeyIndex compares against it); a value
                // without a comma makes val[1] throw, and a non-numeric key makes parseInt throw.
                String[] val = value.split(",");
                int position = Integer.parseInt(key);
                KeyBean bean = new KeyBean(val[1], val[0], position);
                keys.add(bean);
            }
        }
        // Orders beans by the text of their slot number, so list index i is the i-th used slot.
        // Example: {"0":"AA..,x","1":"-1","2":"BB..,y"} gives two beans, and list index 1 maps to
        // slot 2.
        Collections.sort(keys, new Comparator<KeyBean>() {
            @Override
            public int compare(KeyBean key1, KeyBean key2) {
                String index1 = key1.position + "";
                String index2 = key2.position + "";
                return index1.compareTo(index2);

            }
        });
        return keys;
    }

    /**
     * Reconnects the bound lock, or while binding scans for a new lock and connects the strongest one found.
     */
	public void scanDevice() {
		Log.d(TAG, "scanDevice");
		if (mAdapter != null) {
			// Drops the link held in mBluetoothGatt before reconnecting or scanning.
			if (mBluetoothGatt != null)
			{
				mBluetoothGatt.disconnect();
			}
			// Outside binding, this only reconnects the stored lock at mCurPosition; the scan
			// branch below runs only while binding.
			if (!MyApplication.isBind) {
				btReconnect(mCurPosition);
			} else {
				// Stopping before starting restarts the scan with this callback instead of
				// layering a second start on a running one.
				mAdapter.stopLeScan(mLeScanCallback);
				mAdapter.startLeScan(mLeScanCallback);
				if (MyApplication.isBind)
				{
					// Cancels any earlier window so only one SCANTIME decision task is pending.
					if (timer != null)
					{
						timer.cancel();
						timer = null;
					}
					if (task != null)
					{
						task.cancel();
						task = null;
					}
					// Runs on the Timer thread once SCANTIME (6000 ms) has passed; by then
					// mLeScanCallback has picked the strongest candidate of each name pattern.
					task = new TimerTask() {
						@Override
						public void run() {
							if (MyApplication.isBind)
							{
								// The candidate of the narrower name pattern wins over
								// mLastDevice; an address already in keys is not bound again, and
								// the "exists" broadcast and scan stop are posted to the main
								// thread instead.
								if (mRegisterDevice != null)
								{
									for (int i = 0; i < keys.size(); i++)
									{
										if (mRegisterDevice.getAddress().equals(keys.get(i).key))
										{
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													Log.d(TAG, "bluetooth exists");
													sendExitKeyRespond();
													mAdapter.stopLeScan(mLeScanCallback);
													mHandler.removeCallbacks(this);
												}
											});
											return;
										}
									}
									// reset clears all candidates and cancels this timer from
									// inside its own task, which java.util.Timer allows, so the
									// next scanDevice call starts from scratch.
									connectBluetooth(mRegisterDevice);
									reset();
									return;
								}
								// Only reached when no candidate of the narrower pattern was seen
								// in the window.
								if (mLastDevice != null) {
									for (int i = 0; i < keys.size(); i++)
									{
										if (mLastDevice.getAddress().equals(keys.get(i).key))
										{
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													Log.d(TAG, "bluetooth exists");
													sendExitKeyRespond();
													mAdapter.stopLeScan(mLeScanCallback);
													mHandler.removeCallbacks(this);
												}
											});
											return;
										}
									}
									connectBluetooth(mLastDevice);
									reset();
								}
							}
						}
					};
					timer = new Timer();
					// One-shot delay; scan callbacks keep updating the candidates until it fires.
					timer.schedule(task, SCANTIME);
				}
			}
		}
	}

	/**
	 * Uses the same broadcast action as sendRespond; receivers tell the cases apart by the
	 * "key.exist.key" extra instead of "state".
	 */
	private void sendExitKeyRespond() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putBoolean("key.exist.key", true);
		intent.putExtras(bundle);
		intent.setAction("android.intent.action.respond");
		mContext.sendBroadcast(intent);
	}

	/**
	 * Called after a bind connection has been started so stale candidates from this scan cannot be
	 * used by the next one.
	 */
	private void reset() {
		mRegisterDevice = null;
		mLastDevice = null;
		mCurrentDevice = null;
		cancelTimer();
	}

	/**
	 * Safe to call repeatedly: each part is checked for null and nulled after cancelling.
	 */
	public void cancelTimer() {
		if (timer != null)
		{
			timer.purge();
			timer.cancel();
			timer = null;
		}
		if (task != null)
		{
			task.cancel();
			task = null;
		}
	}

	public void stopScan() {
		if (mAdapter != null)
			mAdapter.stopLeScan(mLeScanCallback);
	}

	/**
	 * Slot-aware connect used by reconnection: it reuses a slot whose gatt is already connected to
	 * the same address, otherwise it closes that slot's old gatt and opens a new link whose
	 * MultiGattCallBack fills slot position. Returns false only without adapter, device or remote
	 * device.
	 */
	private boolean connnectDevice(BluetoothDevice bluetoothDevice,
			final int position) {
		Log.d(TAG,"connnectDevice by BluetoothDevice and position");
		if (mAdapter == null || bluetoothDevice == null) {
			return false;
		}
		// Resolves the address through the adapter to get the BluetoothDevice object used for the
		// state checks and connectGatt.
		final BluetoothDevice device = mAdapter.getRemoteDevice(bluetoothDevice
				.getAddress());
		if (device == null) {
			Log.w("DeviceManager", "Device not found.  Unable to connect.");
			return false;
		}
		// Closes mBluetoothGatt when BluetoothManager, asked under GATT_SERVER, reports its device
		// disconnected, so it is not reused below.
		if (mBluetoothGatt != null && manager.getConnectionState(mBluetoothGatt.getDevice(), BluetoothProfile.GATT_SERVER) == BluetoothProfile.STATE_DISCONNECTED)
		{
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
		}
		boolean isExits = false;
		// The connected and connecting list is only logged; the decision below uses mGatts.
		ArrayList<BluetoothDevice> bluetoothDevices = (ArrayList<BluetoothDevice>) manager.getDevicesMatchingConnectionStates(BluetoothProfile.GATT_SERVER, new int[]{BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING});
		for (int i = 0; i < bluetoothDevices.size() ; i++)
		{
			Log.d(TAG,"bluetoothDevices address " + bluetoothDevices.get(i).getAddress() + " state ");
		}
		// A slot holding a gatt for this address that is still connected is reused: state 20 is
		// broadcast with the slot, and the shared fields point at that slot instead of opening a
		// new link.
		for (int i = 0 ; i < mGatts.length; i++)
		{
			BluetoothGatt gatt = mGatts[i];
			if (gatt != null && gatt.getDevice().getAddress().equals(device.getAddress()) && manager.getConnectionState(device, BluetoothProfile.GATT_SERVER) == BluetoothProfile.STATE_CONNECTED)
			{
				Log.d(TAG, "connnectDevice gatt is exist");
				sendRespond(20, i);
				MyApplication.BleState = 20;
				mBluetoothGatt = gatt;
				writeCharacteristic = mWriteCharacteristics[i];
				mCurPosition = i;
				isExits = true;
			}
		}
		// No usable slot: the slot at position is closed with a state 21 broadcast and a new link
		// is opened whose callback is tied to position.
		if (isExits == false)
		{
			Log.d(TAG, "Open close Gatt before connect");
			if (mGatts[position] != null)
			{
				mGatts[position].close();
				sendRespond(21);
				MyApplication.BleState = 21;
			}
			MultiGattCallBack mMultiGattCallback = new MultiGattCallBack(position);
			// Only the first callback per slot is kept in multiGattCallBacks; the new link uses
			// mMultiGattCallback whether or not it was stored.
			if (multiGattCallBacks[position] == null) {
                multiGattCallBacks[position] = mMultiGattCallback;
            }
			// An open gatt to the same address in mBluetoothGatt is closed first so two links to
			// one lock are not held at once.
			if (mBluetoothGatt != null && mBluetoothGatt.getDevice().getAddress().equals(bluetoothDevice.getAddress()))
			{
				Log.d(TAG, "mBluetoothGatt and mBluetoothGatt equals device address close");
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
			}
			Log.d(TAG, "current Thread is " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
			// autoConnect is false, so this is a single direct attempt; a failure comes back
			// through onConnectionStateChange.
			mBluetoothGatt = device.connectGatt(mContext.getApplicationContext(), false,
					mMultiGattCallback);
			// Re-enables the automatic reconnect the callbacks perform when isStopScan is false.
			MyApplication.isStopScan = false;
		}
        return true;
	}

	/**
	 * Connect used by scanning and bind: the shared mGattCallback chooses the slot later, in
	 * onServicesDiscovered, through getKeyIndex.
	 */
	private boolean connnectDevice(BluetoothDevice bluetoothDevice) {
		Log.d(TAG,"connect Device by BluetoothDevice");
		if (mAdapter == null || bluetoothDevice == null) {
			return false;
		}
		final BluetoothDevice device = mAdapter.getRemoteDevice(bluetoothDevice.getAddress());
		if (device == null) {
			Log.w("DeviceManager", "Device not found.  Unable to connect.");
			return false;
		}
		boolean isExits = false;
		for (int i = 0 ; i < mGatts.length; i++)
		{
			BluetoothGatt gatt = mGatts[i];
			if (gatt != null && gatt.getDevice().getAddress().equals(device.getAddress()) && manager.getConnectionState(device, BluetoothProfile.GATT_SERVER) == BluetoothProfile.STATE_CONNECTED)
			{
				sendRespond(20, i);
				MyApplication.BleState = 20;
				mBluetoothGatt = gatt;
				writeCharacteristic = mWriteCharacteristics[i];
				mCurPosition = i;
				isExits = true;
			}
		}
		// A new link always broadcasts state 21 first, then 20 arrives from onCharacteristicWrite
		// once the lock replies to a write.
		if (isExits == false)
		{
			Log.d(TAG, "Open close Gatt before connect");
			sendRespond(21);
			MyApplication.BleState = 21;
			// Closes an existing link to the same address so connectGatt starts from a fresh
			// object.
			if (mBluetoothGatt != null && mBluetoothGatt.getDevice().getAddress().equals(device.getAddress()))
			{
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
			}
			Log.d(TAG, "current Thread is " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
			mBluetoothGatt = device.connectGatt(mContext.getApplicationContext(), false,
					mGattCallback);
		}
		return true;
	}

	public void setAdapter(BluetoothAdapter mAdapter) {
		this.mAdapter = mAdapter;
	}

	/**
	 * Sends the 8-byte bind frame directly to fff1 without the marker and mode wrapping; the reply
	 * with op 0x22 is handled by the CMD_BIND branch of parseData. Without a link it reconnects
	 * mCurPosition instead.
	 */
	public void bind() {
		Log.d(TAG, "bind");
		if (writeCharacteristic == null || mBluetoothGatt == null) {
			sendRespond(21);
			MyApplication.BleState = 21;
			btReconnect(mCurPosition);
			return;
		}
		Log.d(TAG, "bind door");
		mCurCmd = CMD_BIND;
		// Bytes 0 and 1 are the command, bytes 2 to 7 the app UID written by getByteArray.
		byte[] bindData = new byte[8];
		bindData[0] = (byte) 0x87;
		bindData[1] = 0x01;
		getByteArray(bindData);

		writeCharacteristic.setValue(bindData);
		mBluetoothGatt.writeCharacteristic(writeCharacteristic);

	}

	/**
	 * Sends the plain open-door frame to the lock at list index position; the reply is parsed by
	 * the CMD_OPEN_DOOR branch of parseData, which stores the share key.
	 */
	public void openDoor(int position) {
		Log.d(TAG, "open door:position:" + position + "mGatts size:" + mGatts.length);
		Log.d(TAG, "open door:");
		// Reloads the slot table so the list index maps to the current slots after binds or
		// unbinds.
		keys.clear();
		keys = getExitsKeys();
		// An index past the list returns with no broadcast or callback.
		if (position >= keys.size() )
		{
			return;
		}
		mCurPosition = position;
		// Converts the list index to the slot number that indexes the GATT arrays.
		int curPosition = keys.get(mCurPosition).position;
		writeCharacteristic = mWriteCharacteristics[curPosition];
		mBluetoothGatt = mGatts[curPosition];
		if (mBluetoothGatt == null) {
			btReconnect(mCurPosition);
			sendRespond(21);
			MyApplication.BleState = 21;
			return;
		}
		// A link that BluetoothManager reports as disconnected or disconnecting is not written to;
		// the caller gets state 21 and a reconnect is started.
		if (manager.getConnectionState(mBluetoothGatt.getDevice(), BluetoothProfile.GATT_SERVER) == BluetoothProfile.STATE_DISCONNECTED || manager.getConnectionState(mBluetoothGatt.getDevice(), BluetoothProfile.GATT_SERVER) == BluetoothProfile.STATE_DISCONNECTING) {
			sendRespond(21);
			MyApplication.BleState = 21;
			btReconnect(mCurPosition);
			return;
		}
		// A 20 ms pause on the calling thread before writing, like the other command methods.
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (writeCharacteristic != null && mBluetoothGatt != null) {
			Log.d(TAG, "open door:"+mBluetoothGatt.getDevice().getAddress());
			if (mByteArrs != null)
			{
				mByteArrs.clear();
			}
			else
			{
				mByteArrs = new ArrayList<byte[]>();
			}
			mCurCmd = CMD_OPEN_DOOR;
			// Seconds since the epoch; longToByteArray keeps the low 32 bits in big-endian order.
			long off = System.currentTimeMillis() / 1000;
			byte[] byteNum = longToByteArray(off);
			byte[] openData = new byte[14];
			openData[0] = (byte) 0x8d;
			openData[1] = (byte) 0x11;
			getByteArray(openData);

			// Characters 3 to 5 of the zone text are read as a signed hour; text such as GMT+08:00
			// gives "+08" and so 8, and GMT-05:00 gives -5.
			String timezone = Utils.getTimeZoneText(TimeZone.getDefault(), false).substring(3, 6);
			int timeZone = 0;
			if (timezone.contains("+"))
			{
				timeZone = Integer.valueOf(timezone.substring(1));
			}
			else
			{
				timeZone = Integer.valueOf(timezone);
			}
			Log.d(TAG, "timezone: " + timeZone);

			openData[8] = 0x05;

			// The hour goes in as one signed byte, followed by the time in little-endian order:
			// off = 0x5F5E1000 gives byteNum {5F,5E,10,00}, written to bytes 10 to 13 as
			// 00,10,5E,5F.
			openData[9] = (byte) timeZone;
			openData[10] = byteNum[3];
			openData[11] = byteNum[2];
			openData[12] = byteNum[1];
			openData[13] = byteNum[0];
			writeCharacteristic.setValue(openData);

			boolean isSuccess = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
			// A refused write empties the whole slot (gatt and both characteristics) so the
			// reconnect below builds a fresh link.
			if (isSuccess == false)
			{
				sendRespond(21);
				MyApplication.BleState = 21;
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
				mGatts[curPosition] = null;
				mWriteCharacteristics[curPosition] = null;
				mReadCharacteristics[curPosition] = null;
				btReconnect(mCurPosition);

			}

		} else {
			sendRespond(21);
			MyApplication.BleState = 21;
			btReconnect(mCurPosition);
		}
	}

	/**
	 * Requests the plain record list of the given type; replies are gathered and parsed by the
	 * CMD_RECORD branch of parseData into mRecordInfos. Unlike openDoor it does not check the
	 * connection state, only that the slot has a gatt and characteristic.
	 */
	public void getRecord(final byte type, int position) {
		keys.clear();
		keys = getExitsKeys();
		if (position >= keys.size())
		{
			return;
		}
		mCurPosition = position;
		int curPosition = keys.get(mCurPosition).position;
		writeCharacteristic = mWriteCharacteristics[curPosition];
		mBluetoothGatt = mGatts[curPosition];
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (writeCharacteristic != null && mBluetoothGatt != null) {

			Log.d(TAG, "get door record");
			mCurCmd = CMD_RECORD;
			if (mRecordInfos != null)
			{
				mRecordInfos.clear();
			}
			else
			{
				mRecordInfos = new ArrayList<RecordInfo>();

			}
			if (mByteArrs != null)
			{
				mByteArrs.clear();
			}
			else
			{
				mByteArrs = new ArrayList<byte[]>();
			}
			// Eight-byte command plus app UID, with the record type appended as byte 8.
			byte[] opendData = new byte[9];
			opendData[0] = (byte) 0x88;
			opendData[1] = (byte) 0x21;
			getByteArray(opendData);

			opendData[8] = type;
			writeCharacteristic.setValue(opendData);
			mBluetoothGatt.writeCharacteristic(writeCharacteristic);
		} else {
			sendRespond(21);
			MyApplication.BleState = 21;
			btReconnect(mCurPosition);
		}

	}

	/**
	 * Drops all pending handler work, including the reply timeout and the bind timeout, then
	 * disconnects every slot and closes them 500 ms later. The disconnect callbacks reconnect
	 * while MyApplication.isStopScan is false, so callers wanting the links to stay down must set
	 * it first.
	 */
	public void btDisconnect() {
		Log.d(TAG, "btDisconnect");
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Clearing first keeps an armed timeout or delayed send from running on links that are
		// going down.
		mHandler.removeCallbacksAndMessages(null);
		for (int i = 0; i < mGatts.length; i++)
		{
			if (mGatts[i] != null)
			{
				mGatts[i].disconnect();
			}
		}
		// Closing is delayed so the disconnect requests above can go out before the gatt objects
		// are released.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i < mGatts.length; i++)
				{
					if (mGatts[i] != null)
					{
						mGatts[i].close();
					}
				}
			}
		}, 500);

		// mBluetoothGatt is closed right away and may be one of the slot gatts closed again later
		// by the delayed task.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
		}
		sendRespond(21);
		MyApplication.BleState = 21;
	}

	/**
	 * Takes a slot number (parseData passes mCurPosition) and only disconnects; closing and array
	 * cleanup happen in the disconnect callback.
	 */
	public void btDisconnect(int position)
	{
		Log.d(TAG,"btDisconnect by position");
		mHandler.removeCallbacksAndMessages(null);
		if (mGatts[position] != null)
		{
			mGatts[position].disconnect();
		}
	}

	/**
	 * Asks every connected lock to drop the link by sending the 0x87 0x04 frame; slots without a
	 * link broadcast state 21 instead. Replies are handled by the CMD_DISCONNECT branch of
	 * parseData.
	 */
	public void disConnect() {
		for (int i = 0; i < mGatts.length; i++)
		{
			if (mWriteCharacteristics[i] == null || mGatts[i] == null) {
				sendRespond(21);
				MyApplication.BleState = 21;
				continue;
			}
			Log.d("DeviceManager", "disconnect by key disConnect");
			// All locks share this one mCurCmd, so every reply is read as a disconnect answer.
			mCurCmd = CMD_DISCONNECT;
			byte[] unbindData = new byte[8];
			unbindData[0] = (byte) 0x87;
			unbindData[1] = 0x04;
			getByteArray(unbindData);
			mWriteCharacteristics[i].setValue(unbindData);
			mGatts[i].writeCharacteristic(mWriteCharacteristics[i]);
		}

	}

	/**
	 * Broadcasts a link state on "android.intent.action.respond"; states used in this class are
	 * 20, 21 and 500, with the position-taking overload below adding a "position" extra.
	 */
	private void sendRespond(int state) {
		Log.d(TAG, "sendRespond state: " + state);
		if (20 == state)
		{
			Log.d(TAG, "open test is connected change to true send respond");
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("state", state);
		intent.putExtras(bundle);
		intent.setAction("android.intent.action.respond");
		mContext.sendBroadcast(intent);
	}
	private void sendRespond(int state, int position) {
		Log.d(TAG, "send respond state: " + state + " position: " + position);
		if (20 == state)
		{
			Log.d(TAG, "open test is connected change to true send respond");
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("state", state);
		bundle.putInt("position", position);
		intent.putExtras(bundle);
		intent.setAction("android.intent.action.respond");
		mContext.sendBroadcast(intent);
	}

	/**
	 * Reconnects the address stored as "defaultIndex" in the "settings" preferences; nothing
	 * happens when no lock is stored or the stored address is empty.
	 */
	public void btReconnect() {
		SharedPreferences settings = mContext.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		ArrayList<KeyBean> beans= getStoreKey();
		if (beans.size() == 0)
		{
			return;
		}
		// getStoreKey above is only used to check that at least one lock is stored.
		mCurMac = settings.getString("defaultIndex",
				"");
		if (!mCurMac.equals("")) {
			BluetoothDevice device = mAdapter.getRemoteDevice(mCurMac);

			if (device != null) {
				connectBluetooth(device);
			} else {
				Toast.makeText(mContext, "Device is null", Toast.LENGTH_LONG)
						.show();
			}

		}
	}

	/**
	 * Reconnects the lock at list index position through the slot-aware connnectDevice. Nothing
	 * happens while the app is in the background or the screen is off, which also stops the
	 * disconnect callbacks from looping.
	 */
	public void btReconnect(int position) {
		Log.d(TAG, "btReconnect position: " + position);
		// Reloads the slot table so the list index is read against current slots.
		keys = getExitsKeys();
		if (MyApplication.isBackground(mContext) || !MyApplication.isScreenOn(mContext))
		{
			Log.d(TAG, "btReconnect when in background and not in screnn on");
			return;
		}
		// Any user-management request still waiting is told it failed before the handler queue,
		// including its timeout, is cleared.
		sendFailResponse();
		mHandler.removeCallbacksAndMessages(null);
		// An index outside 0 to keys.size() - 1 is ignored silently.
		if (keys.size() > 0 && position < keys.size() && position >= 0)
		{
			String address = keys.get(position).key;
			if (address != null && !address.equals(""))
			{
				BluetoothDevice device = mAdapter.getRemoteDevice(address);
				if (device != null)
				{
					connectBluetooth(device, position);
				}
				else
				{
					Toast.makeText(mContext, "Device is null", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

    // 从本地获取所有的蓝牙
    private ArrayList<KeyBean> getStoreKey() {
        ArrayList<KeyBean> beans = new ArrayList<KeyBean>();
        HashMap<String, String> keys = (HashMap<String, String>) preferences.getAll();
        for (String key : keys.keySet()) {
            String value = keys.get(key);
            if (!value.equals("-1"))
            {
                String[] val = value.split(",");
                int position = Integer.parseInt(key);
                KeyBean bean = new KeyBean(val[1], val[0], position);
                beans.add(bean);
            }
        }
        Collections.sort(beans, new Comparator<KeyBean>() {
            @Override
            public int compare(KeyBean key1, KeyBean key2) {
                String index1 = String.valueOf(key1.position);
                String index2 = String.valueOf(key2.position);
                return index1.compareTo(index2);

            }
        });
        return  beans;
    }

    /**
     * Sends the 8-byte unbind frame to the lock at list index position; the CMD_UNBIND branch of
     * parseData handles the op 0x02 reply, compacts the slot arrays and reports through
     * onUnBindResult. A missing link only broadcasts state 21, without reconnecting.
     */
    public void unBind(int position) {
		keys.clear();
		keys = getExitsKeys();
		if (position >= keys.size())
		{
			return;
		}
		mCurPosition = position;
		int curPosition = keys.get(mCurPosition).position;
		writeCharacteristic = mWriteCharacteristics[curPosition];
		mBluetoothGatt = mGatts[curPosition];
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (writeCharacteristic == null || mBluetoothGatt == null) {
			sendRespond(21);
			MyApplication.BleState = 21;

			return;
		}
		Log.d(TAG, "unbind door");
		mCurCmd = CMD_UNBIND;
		byte[] unbindData = new byte[8];
		unbindData[0] = (byte) 0x87;
		unbindData[1] = 0x02;
		getByteArray(unbindData);
		writeCharacteristic.setValue(unbindData);
		mBluetoothGatt.writeCharacteristic(writeCharacteristic);
	}

	/**
	 * Sends the unbind frame to every slot with a link; the shared fields are overwritten on each
	 * pass, so afterwards they point at the last slot handled.
	 */
	public void unBindAll() {
		for (int i = 0; i < mGatts.length; i++)
		{
			writeCharacteristic = mWriteCharacteristics[i];
			mBluetoothGatt = mGatts[i];
			if (mBluetoothGatt == null)
			{
				continue;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (writeCharacteristic == null || mBluetoothGatt == null) {
				sendRespond(21);
				MyApplication.BleState = 21;
				continue;
			}
			Log.d(TAG, "unbind door all");
			mCurCmd = CMD_UNBIND;
			byte[] unbindData = new byte[8];
			unbindData[0] = (byte) 0x87;
			unbindData[1] = 0x02;
			getByteArray(unbindData);
			writeCharacteristic.setValue(unbindData);
			mBluetoothGatt.writeCharacteristic(writeCharacteristic);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void parseData(BluetoothGattCharacteristic characteristic) {
		Log.d(TAG, "parseData");
		// Byte 1 of every notification is treated as the op code, so a notification needs at least
		// two bytes.
		byte[] lastData = characteristic.getValue();
		byte op = lastData[1];
		SharedPreferences settings = mContext.getSharedPreferences("settings",
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		SharedPreferences.Editor versionEditor = version.edit();


		// When op 0x40 carries 2 in byte 2, the binding data in "settings" is cleared, binding
		// flags are reset, the slot at mCurPosition is disconnected and state 500 is broadcast
		// with the position, whatever command was running.
		switch (op) {
			case 0x40:
				if (lastData[2] == 2) {
					Log.d(TAG, "open door success ");
					editor.putBoolean("FirstBind", true);
					editor.putString("shareKey", "");
					editor.putString("macKey", "");
					editor.putString("version", "");
					editor.commit();
					MyApplication.isBind = false;
					MyApplication.isStopScan = false;
					keys= getExitsKeys();
					btDisconnect(mCurPosition);
					sendRespond(500, mCurPosition);
				}
				break;
			default:
				Log.d(TAG, "Open Door Parse Data");
				switch (mCurCmd) {
					// Only op 0x22 counts as a bind reply; other ops while binding are ignored.
					case CMD_BIND:
						switch (op) {
							case 0x22:
								Log.d(TAG, "bind success");
								mHandler.removeCallbacks(notFoundRunnable);
								mCallBack.onBindResult(15, mCurMac);
								MyApplication.isBindSuccess = true;
								// Version text is built from bytes 5 and 6, then 2000 plus byte
								// 11, then bytes 12 and 13 each padded to two digits, so a byte
								// value 7 becomes ".07".
								String version = "V"
										+ String.valueOf(lastData[5]) + "."
										+ String.valueOf(lastData[6]) + "."
										+ String.valueOf(2000 + Integer.valueOf(lastData[11]));

								if (Integer.valueOf(lastData[12]) < 10) {
									version += ".0" + Integer.valueOf(lastData[12]);
								} else {
									version += "." + Integer.valueOf(lastData[12]);
								}
								if (Integer.valueOf(lastData[13]) < 10) {

									version += ".0" + Integer.valueOf(lastData[13]);

								} else {

									version += "."
											+ Integer.valueOf(lastData[13]);

								}
								Log.d(TAG, "Open Door key Version:" + version);

								editor.putString("version", version);
								// The version is stored under the slot found by address, which
								// getKeyIndex gives as the matching or first free slot.
								int position = getKeyIndex(mBluetoothGatt.getDevice().getAddress());
								versionEditor.putString(position+"",version);
								versionEditor.apply();
								editor.putString("macKey", mCurMac);
								editor.commit();
								cancelTimer();
								// The lock's text version is requested 50 ms after the bind reply,
								// through requestBluetoothVersion at list index mCurPosition.
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										requestBluetoothVersion(mCurPosition);
									}
								}, 50);
                                Log.d(TAG, "current device name: " + mCurDeviceName);
								// Saves a per-position flag by device name: false when the name
								// contains the second model name accepted by mLeScanCallback, true
								// otherwise.
								if (mCurDeviceName.contains("DH-ASL81XXE"))
                                {
                                    SharedPreferences.Editor oldEditor = oldVersionPreferences.edit();
                                    oldEditor.putBoolean(mCurPosition + "", false);
                                    oldEditor.apply();
                                }
                                else
                                {
                                    SharedPreferences.Editor oldEditor = oldVersionPreferences.edit();
                                    oldEditor.putBoolean(mCurPosition + "", true);
                                    oldEditor.apply();
                                }
								break;
						}
						break;
					case CMD_UNBIND:
						Log.d(TAG, "\ufffd\ufffd\ufffd");
						// When Utils.isFastReceive() returns true the reply is ignored and nothing
						// is stored.
						if (Utils.isFastReceive())
						{
							Log.d(TAG, "\ufffd\ufffd\ufffd\u067d\ufffd\ufffd\ufffd\ufffd\ufffd=" + System.currentTimeMillis());
							return;
						}
						// Op 0x02 clears the binding in "settings" and compacts the slot arrays
						// before the result is reported; byte 2 equal to 1 is reported as 21 with
						// the slot table reloaded, anything else as 20. Both reset the scan flags
						// so the next bind scan selects candidates afresh.
						if (op == 0x02) {
							editor.putString("version", "");
							editor.putString("macKey", "");
							editor.commit();
							refreshGatts(mCurPosition);
							if (lastData[2] == 1) {
								Log.d(TAG, "\ufffd\ufffd\udb9a\ude33\u0279\ufffd");
								keys = getExitsKeys();
								mCallBack.onUnBindResult(21);
								isFirstScan = true;
								isRegisterScan = true;
							} else {
								Log.d(TAG, "\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd");
								mCallBack.onUnBindResult(20);
								isFirstScan = true;
								isRegisterScan = true;
							}
						}
						break;
					// Open-door replies other than op 0x40 are buffered; once the final frame
					// arrives, five little-endian 32-bit values are read, four from bytes 4 to 19
					// of the first frame and the fifth from bytes 2 to 5 of the last.
					case CMD_OPEN_DOOR:
						Log.d(TAG, "open door success " + Integer.toHexString(op));
						switch (op) {
							case 0x40:
								if (lastData[2] == 2) {
									Log.d(TAG, "open door success ");
									editor.putBoolean("FirstBind", true);
									editor.putString("shareKey", "");
									editor.putString("macKey", "");
									editor.putString("version", "");
									editor.commit();
									MyApplication.isBind = false;
									MyApplication.isStopScan = false;
									btDisconnect(mCurPosition);
									sendRespond(500, mCurPosition);
								}
								break;
							default:
								mByteArrs.add(lastData);
								// A negative first byte marks the final frame; all earlier frames
								// stay in mByteArrs until then.
								if (lastData[0] < 0) {
									ArrayList<byte[]> byteArr = new ArrayList<byte[]>();
									byte[] tem1 = new byte[4];
									tem1[0] = mByteArrs.get(0)[7];
									tem1[1] = mByteArrs.get(0)[6];
									tem1[2] = mByteArrs.get(0)[5];
									tem1[3] = mByteArrs.get(0)[4];
									byteArr.add(tem1);

									byte[] tem2 = new byte[4];
									tem2[0] = mByteArrs.get(0)[11];
									tem2[1] = mByteArrs.get(0)[10];
									tem2[2] = mByteArrs.get(0)[9];
									tem2[3] = mByteArrs.get(0)[8];
									byteArr.add(tem2);

									byte[] tem3 = new byte[4];
									tem3[0] = mByteArrs.get(0)[15];
									tem3[1] = mByteArrs.get(0)[14];
									tem3[2] = mByteArrs.get(0)[13];
									tem3[3] = mByteArrs.get(0)[12];
									byteArr.add(tem3);

									byte[] tem4 = new byte[4];
									tem4[0] = mByteArrs.get(0)[19];
									tem4[1] = mByteArrs.get(0)[18];
									tem4[2] = mByteArrs.get(0)[17];
									tem4[3] = mByteArrs.get(0)[16];
									byteArr.add(tem4);

									byte[] tem5 = new byte[4];
									tem5[0] = lastData[5];
									tem5[1] = lastData[4];
									tem5[2] = lastData[3];
									tem5[3] = lastData[2];
									for (int i = 0; i < tem5.length; i++)
                                    {
                                        Log.d(TAG, String.valueOf(Integer.toHexString(tem5[i])));
                                    }
									byteArr.add(tem5);
									// Each value is printed as unsigned decimal and cut or padded
									// to exactly 8 digits: 123 becomes "00000123" and 4294967295
									// becomes "94967295".
									ArrayList<String> strList = new ArrayList<String>();
									for (int i = 0; i < 5; i++) {
										byte[] tem6 = byteArr.get(i);
										String tem = String
												.valueOf(Utils.unsigned4BytesToInt(tem6, 0));
										if (tem.length() >= 8) {
											tem = tem.substring(tem.length() - 8, tem.length());
											strList.add(tem);
										} else {
											strList.add(String.format("%8s", tem)
													.replace(" ", "0"));
										}

									}
									Log.d(TAG, strList.get(4));
									Gson gson = new Gson();
									String jsonString = gson.toJson(strList);

									// The JSON list of the five strings goes to "shareKey" in
									// "settings" and, when mCurPosition is in range, to
									// "privatekey" under the slot number.
									editor.putString("shareKey", jsonString);
									editor.commit();
									if (mCurPosition < keys.size())
                                    {
                                        int position = keys.get(mCurPosition).position;
                                        SharedPreferences privateKey = mContext.getSharedPreferences("privatekey", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor privateEditor = privateKey.edit();
                                        privateEditor.putString(position + "", jsonString);
                                        privateEditor.apply();
                                    }

								}
								break;
						}
						break;
					// Plain record reply: frames are buffered until the final one, then each frame
					// yields one or two records laid out as type, 4-byte little-endian time and
					// 4-byte little-endian id.
					case CMD_RECORD: {
						Log.d(TAG, "open test is connected change to true cmd record");
						// A positive first byte is a non-final frame; parsing waits for the last
						// one.
						if (lastData[0] > 0) {
							mByteArrs.add(lastData);
							break;
						}
						// For the final frame, lastData[0] + 127 equals its payload length (marker
						// = length + 129 - 256), so a final frame with no payload is not buffered.
						if (lastData[0] + 128 - 1 != 0 && mByteArrs != null) {
							mByteArrs.add(lastData);
						}

						// First record of a frame: type at byte 2, time at bytes 3 to 6, id at
						// bytes 7 to 10.
						for (int i = 0; i < mByteArrs.size(); i++) {
							byte[] data2Temp = mByteArrs.get(i);
							byte[] typeDate = new byte[2];
							typeDate[0] = data2Temp[2];
							typeDate[1] = data2Temp[11];

							SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							RecordInfo recordInfo = new RecordInfo();
							byte[] timeDate = new byte[4];
							timeDate[0] = data2Temp[6];
							timeDate[1] = data2Temp[5];
							timeDate[2] = data2Temp[4];
							timeDate[3] = data2Temp[3];

							byte[] IdDate = new byte[4];
							IdDate[0] = data2Temp[10];
							IdDate[1] = data2Temp[9];
							IdDate[2] = data2Temp[8];
							IdDate[3] = data2Temp[7];
							long res = byteArrayToLong(timeDate);
							Date date1 = new Date(res * 1000);

							recordInfo.setDateStamp(date1.getTime());
							String time1 = mDateFormat.format(date1);
							Log.d(TAG, "time1\ufffd\ufffd\u046f\ufffd\u0279\ufffd=" + time1);
							// A record whose formatted time equals one already collected is
							// skipped, so two records in the same second keep only the first.
							boolean isRepeat =false;
							if (mRecordInfos != null)
							{
								for (RecordInfo info : mRecordInfos)
								{
									if (info.getDate().equals(time1))
									{
										isRepeat = true;
										break;
									}
								}
							}

							if (isRepeat)
							{
								Log.i("RecordCheck", "time1\ufffd\u0638\ufffd"+i);
								continue;
							}

							// The displayed id is the stored value plus one, left-padded to four
							// digits: stored 0 becomes "0001".
							String id = String.format("%4s",Long.toString(Utils.unsigned4BytesToInt(IdDate, 0) + 1)).replace(" ", "0");

							recordInfo.setDate(time1);

							recordInfo.setType(typeDate[0]);

							recordInfo.setUnLockID(id);
							if (mRecordInfos != null)
							{
								mRecordInfos.add(recordInfo);
							}
							// A frame carries a second record unless it is the last, partly filled frame
							if (lastData[0] + 128 - 1 == 18 || i != mByteArrs.size() - 1) {
								RecordInfo recordTemp = new RecordInfo();
								byte[] timeDate2 = new byte[4];
								timeDate2[0] = data2Temp[15];
								timeDate2[1] = data2Temp[14];
								timeDate2[2] = data2Temp[13];
								timeDate2[3] = data2Temp[12];

								byte[] IdDate2 = new byte[4];
								IdDate2[0] = data2Temp[19];
								IdDate2[1] = data2Temp[18];
								IdDate2[2] = data2Temp[17];
								IdDate2[3] = data2Temp[16];
								long res2 = byteArrayToLong(timeDate2);
								Date date2 = new Date(res2 * 1000);
								recordTemp.setDateStamp(date2.getTime());
								String time2 = mDateFormat.format(date2);
								Log.d(TAG, "time2\ufffd\ufffd\u046f\ufffd\u0279\ufffd=" + time2);
								if (mRecordInfos != null)
								{
									for (RecordInfo info : mRecordInfos)
									{
										if (info.getDate().equals(time2))
										{
											isRepeat = true;
											break;
										}
									}
								}

								if (isRepeat)
								{
									Log.i("RecordCheck", "time2\ufffd\u0638\ufffd"+i);
								}
								else
								{
									String id2 = String.format("%4s",Long.toString(Utils.unsigned4BytesToInt(IdDate2, 0) + 1)).replace(" ", "0");
									recordTemp.setDate(time2);

									recordTemp.setType(typeDate[1]);
									recordTemp.setUnLockID(id2);
									if (mRecordInfos != null)
									{
										mRecordInfos.add(recordTemp);
									}
								}
							}
						}
						// Orders by the decimal text of the timestamps with record2 compared
						// before record1, so larger text comes first.
						Collections.sort(mRecordInfos, new Comparator<RecordInfo>() {

							@Override
							public int compare(RecordInfo record1, RecordInfo record2) {
								return Long.toString(record2.getDateStamp()).compareTo(Long.toString(record1.getDateStamp()));
							}
						});
						mCallBack.onGetRecordResult(19,
								mRecordInfos);
						break;
					}
					// A follow-up page: frames are buffered and, on the final one, decrypted and
					// parsed, then the buffer is cleared for the next page.
					case CMD_RECORD_NEXT:
						Log.d(TAG, "CMD_RECORD_NEXT");
						if (lastData[0] > 0) {
							mByteArrs.add(lastData);
						} else {
							mByteArrs.add(lastData);
							resolveRecordsEncrypt(mByteArrs);
							mByteArrs.clear();
						}
						break;
					// Byte 2 equal to 1 is taken as the lock confirming the disconnect request and
					// broadcasts state 21; anything else is only logged.
					case CMD_DISCONNECT:
						if (lastData[2] == 1) {
							sendRespond(21);
							MyApplication.BleState = 21;
							Log.d(TAG, "open door success send cmd to key to disconnect success mCurCmd: " + mCurCmd + " lastData[2]:" + lastData[2]);
						} else {
							Log.d(TAG, "open door success send cmd to key to disconnect failed mCurCmd: " + mCurCmd + " lastData[2]:" + lastData[2]);

						}
						break;
					// Both new open-door variants buffer frames into mOpenDoorNew and resolve them
					// all once the final frame arrives.
					case CMD_OPEN_DOOR_NEW:
						if (lastData[0] > 0) {
							mOpenDoorNew.add(lastData);
						} else {
							mOpenDoorNew.add(lastData);
							resolveOpenData(mOpenDoorNew);
						}
						break;
					case CMD_OPEN_DOOR_NEW_ENCRYPT:
						if (lastData[0] > 0) {
							mOpenDoorNew.add(lastData);
						} else {
							mOpenDoorNew.add(lastData);
							resolveOpenDataEncrypt(mOpenDoorNew);
						}
						break;
					case CMD_RECORD_NEW:
						Log.d(TAG, "CMD_RECORD_NEW");
						if (lastData[0] > 0) {
							mByteArrs.add(lastData);
						} else {
							mByteArrs.add(lastData);
							resolveRecords(mByteArrs);
						}
						break;
					case CMD_RECORD_NEW_ENCRYPT:
						Log.d(TAG, "CMD_RECORD_NEW");
						if (lastData[0] > 0) {
							mByteArrs.add(lastData);
						} else {
							mByteArrs.add(lastData);
							resolveRecordsEncrypt(mByteArrs);
							mByteArrs.clear();
						}
						break;
					// Version replies are recognised by 0x05 in byte 1; frames gather in
					// versionByte, which requestBluetoothVersion clears, until the final frame.
					case CMD_REQUEST_BLE_VERSION:
						Log.d(TAG, "CMD_REUQEST_BLE_VERSION");
						if (lastData[1] == 0x05)
						{
							Utils.printFrame(lastData);
							versionByte.add(lastData);
							if (lastData[0] < 0)
							{
								Log.d(TAG, "versionByte size: " + versionByte.size());
								// Non-final frames count 18 data bytes; the final frame's count
								// comes from Utils.intToBinary of its first byte, the same value
								// that bounds the copy loop below.
								int len = 0;
								for (int i = 0; i < versionByte.size(); i++)
								{
									byte[] d4 = versionByte.get(i);
									if (d4[0] < 0)
									{
										len += Utils.intToBinary(d4[0]);
									}
									else
									{
										len += 18;
									}
								}
								byte[] data = new byte[len];

								int index = 0;
								for (int i = 0; i < versionByte.size(); i++)
								{
									byte[] d4 = versionByte.get(i);
									if (d4[0] < 0)
									{
										for (int j = 2; j < Utils.intToBinary(d4[0]) + 1; j++)
										{
											data[index] = d4[j];
											index++;
										}
									}
									else
									{
										for (int j = 2; j < d4.length; j++)
										{
											data[index] = d4[j];
											index++;
										}
									}
								}
								// The version text goes out as "response" on the user-manager
								// action and is saved in "ble_version" under mCurPosition.
								Intent intent = new Intent("android.intent.action.user_manager");
								Log.d(TAG, "version: " + Utils.byteArray2String(data));
								String bleVersion = Utils.byteArray2String(data);
								intent.putExtra("response", bleVersion);
								mContext.sendBroadcast(intent);
								SharedPreferences.Editor editor1 = mContext.getSharedPreferences("ble_version", Context.MODE_PRIVATE).edit();
								editor1.putString(mCurPosition + "", bleVersion);
								editor1.apply();
							}
						}
						break;
					default:
						// The user management commands answer with encrypted frames
						if (mCurCmd > CMD_RECORD_NEW_ENCRYPT) {
							parseDataNew(lastData);
						}
						break;
				}
				break;
		}
	}

	/**
	 * Reassembles one encrypted record message, decrypts it with a key built from the reversed
	 * device MAC and mLocal[mCurPosition], and appends it to mRecordDecryptData. Every block held
	 * there is then parsed into mRecordInfosNew, and the collected list is either delivered or the
	 * next page is requested.
	 */
	private void resolveRecordsEncrypt(ArrayList<byte[]> lastData) {
		Log.d(TAG, "resolveRecordsEncrypt");
		int len = lastData.size();

		// Frame payloads start at byte 2; the final frame's count comes from Utils.intToBinary of
		// its first byte, capped at the frame length.
		ArrayList<Byte> realDataList = new ArrayList<Byte>();
		for (int i = 0; i < len; i++) {
			byte[] d1 = lastData.get(i);
			if (d1[0] < 0) {
				// 计算出总共几次
				for (int j = 2; j < Utils.intToBinary(d1[0]) + 1; j++) {
					if (j < d1.length) {
						realDataList.add(d1[j]);
					}

				}
			} else {
				for (int j = 2; j < d1.length; j++) {
					realDataList.add(d1[j]);
				}
			}
		}
		Byte[] realDataByte = new Byte[realDataList.size()];
		realDataList.toArray(realDataByte);

		int length = realDataByte.length;
		try {
			byte[] realData = new byte[realDataByte.length];
			for (int i = 0; i < realDataByte.length; i++) {
				realData[i] = realDataByte[i];
			}
			// Incoming frames are decrypted with the reversed device MAC as one key input, while
			// outgoing frames are encrypted with the app UID instead.
			byte[] macByte = gennerateDeviceSecretKey();
			realData = Utils.Decrypt(realData, Utils.getKey(macByte, mLocal[mCurPosition]));
			mRecordDecryptData.add(realData);
			// A follow-up page whose decrypted byte 5 is zero is taken as empty, and the records
			// collected so far are delivered.
			if ((realData[5] == 0) && (mCurCmd == CMD_RECORD_NEXT)) {
				Log.d(TAG, "resolveRecordsEncrypt size 0 ");
				Collections.sort(mRecordInfosNew, new Comparator<RecordInfo>() {

					@Override
					public int compare(RecordInfo record1, RecordInfo record2) {
						return Long.toString(record2.getDateStamp()).compareTo(Long.toString(record1.getDateStamp()));
					}
				});
				mCallBack.onGetRecordResult(19,
						mRecordInfosNew);
				return;
			}
			// All decrypted blocks are parsed on each call; requestNextUnlockRecord clears
			// mRecordDecryptData, so a follow-up page starts with only its own block.
			for (int i = 0; i < mRecordDecryptData.size(); i++) {
				byte[] frameData = mRecordDecryptData.get(i);
				int length1 = frameData.length;
				Utils.printFrame(frameData);
				// A block that fails Utils.isFrameValid ends parsing and delivers what was
				// collected so far.
				if (!Utils.isFrameValid(frameData)) {
					Log.d(TAG, "resolveRecordsEncrypt frame invalid");
					mCallBack.onGetRecordResult(19,
							mRecordInfosNew);
					return;
				}
				// Byte 4 is the unsigned payload length and the payload starts at byte 5, so a
				// length beyond the block throws and is caught below.
				len = frameData[4] & 0XFF;
				byte[] resolveData = new byte[len];
				for (int j = 5; j < len + 5; j++)
				{
					resolveData[j - 5] = frameData[j];
				}
				byte[] data = resolveData;
				SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				RecordInfo recordInfo = new RecordInfo();
				byte[] timeDate = new byte[4];
				byte[] IdDate = new byte[4];
				int j = 1;

				// Each record takes 25 bytes: type, time, id and a 16 byte name
				while (j + 25 <= data.length) {

					// Payload byte 0 is skipped; each record holds type at j, time at j+1 to j+4,
					// id at j+5 to j+8 and a 16-byte name at j+9. A 51-byte payload yields records
					// at j = 1 and j = 26, then stops at j = 51. Types rejected by
					// Utils.isValidUserUnlock are skipped.
					byte typeDate = data[j];
					if (Utils.isValidUserUnlock(typeDate)) {
						RecordInfo recordTemp = new RecordInfo();
						recordTemp.setType(typeDate);
						timeDate[0] = data[j + 4];
						timeDate[1] = data[j + 3];
						timeDate[2] = data[j + 2];
						timeDate[3] = data[j + 1];
						long res = byteArrayToLong(timeDate);
						Date date2 = new Date(res * 1000);
						recordTemp.setDateStamp(date2.getTime());
						String time2 = mDateFormat.format(date2);
						recordTemp.setDate(time2);

						IdDate[0] = data[j + 8];
						IdDate[1] = data[j + 7];
						IdDate[2] = data[j + 6];
						IdDate[3] = data[j + 5];
						String id = String.format("%4s", Long.toString(Utils.unsigned4BytesToInt(IdDate, 0) + 1)).replace(" ", "0");
						recordTemp.setUnLockID(id);

						int startIndex = j + 9;
						String name = "";
						name = Utils.byte2String(data, startIndex, startIndex + 16);
						recordTemp.setRecordName(name);

						mRecordInfosNew.add(recordTemp);
					}
					j += 24 + 1;
				}
			}

			// Results are delivered when the lock marks the last page with
			// COMMAND_RECORD_RETURN_END, and also after every follow-up page; a first page without
			// that marker triggers a follow-up request instead.
			if (((realData[3] & 0xff) == COMMAND_RECORD_RETURN_END) || (mCurCmd == CMD_RECORD_NEXT)) {

				Collections.sort(mRecordInfosNew, new Comparator<RecordInfo>() {

					@Override
					public int compare(RecordInfo record1, RecordInfo record2) {
						return Long.toString(record2.getDateStamp()).compareTo(Long.toString(record1.getDateStamp()));
					}
				});
				mCallBack.onGetRecordResult(19,
						mRecordInfosNew);
			} else if (mCurCmd == CMD_RECORD_NEW_ENCRYPT) {

				requestNextUnlockRecord(mCurPosition);
			}
			// The end marker is also broadcast as "record_end" so the UI can stop asking for more
			// pages.
			if ((realData[3] & 0xff) == COMMAND_RECORD_RETURN_END) {
				Intent intent = new Intent("android.intent.action.user_manager");
				intent.putExtra("record_end", true);
				mContext.sendBroadcast(intent);
			}
		} catch (Exception e) {
			// A decryption or parsing exception is only printed; no record callback follows for
			// this message.
			e.printStackTrace();
		}


	}

	/**
	 * Parses plain record messages: frames are copied into 18-byte slots, split into blocks by the
	 * length byte at offset 4 of each block, and each block is read as 9-byte records of type,
	 * 4-byte time and 4-byte id starting at byte 1.
	 */
	private void resolveRecords(ArrayList<byte[]> lastData) {
		int len = lastData.size();
		// Each frame takes a fixed 18-byte slot, so a short final frame leaves zero bytes at the
		// end of the buffer.
		byte[] realData = new byte[len * 18];
		for (int i = 0; i < len; i++)
		{
			byte[] d = lastData.get(i);
			if (d[0] < 0)
			{
				// 计算出总共几次
				for (int j = 2; j < Utils.intToBinary(d[0]) + 1; j++)
				{
					realData[i * 18 + j - 2] = d[j];
				}
			}
			else
			{
				for (int j = 2; j < d.length; j++)
				{
					realData[i * 18 + j - 2] = d[j];
				}
			}
		}
		ArrayList<byte[]> dataList = new ArrayList<byte[]>();
		int index = 0;
		// Stops at a zero or negative length byte, or when a pass copies nothing, so the loop
		// cannot spin forever.
		while (index + 4 < realData.length && realData[index + 4] > 0) {

				byte[] b = new byte[realData[index+4]];
				int lenIndex = index+4;
				int startIndex = index;
				if(realData[lenIndex] > 0) {
					for (int i = index+5; i < realData[lenIndex] && i < realData.length; i++) {
						b[i-5] = realData[i];
						index++;
					}
					dataList.add(b);
				}
				if (index == startIndex) {
					break;
				}
		}
		RecordInfo recordInfo = new RecordInfo();
		for (int i = 0; i < dataList.size(); i++) {
			int j = 1;
			byte[] data = dataList.get(i);
			// Records are 9 bytes long and begin at byte 1 of each block.
			while (j + 9 < data.length) {

				byte typeDate = data[j];
				RecordInfo recordTemp = new RecordInfo();
				recordTemp.setType(typeDate);

				byte[] timeDate = new byte[4];
				timeDate[0] = data[j + 4];
				timeDate[1] = data[j + 3];
				timeDate[2] = data[j + 2];
				timeDate[3] = data[j + 1];
				long res = byteArrayToLong(timeDate);
				Date date2 = new Date(res * 1000);
				recordTemp.setDateStamp(date2.getTime());
				SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String time2 = mDateFormat.format(date2);
				recordTemp.setDate(time2);

				byte[] IdDate = new byte[4];
				IdDate[0] = data[j + 8];
				IdDate[1] = data[j + 7];
				IdDate[2] = data[j + 6];
				IdDate[3] = data[j + 5];
				String id = String.format("%4s", Long.toString(Utils.unsigned4BytesToInt(IdDate, 0) + 1)).replace(" ", "0");

				recordTemp.setUnLockID(id);

				mRecordInfosNew.add(recordTemp);

				j += 9;
			}
		}
		// 对集合里面的时间进行排序
		Collections.sort(mRecordInfosNew, new Comparator<RecordInfo>() {

			@Override
			public int compare(RecordInfo record1, RecordInfo record2) {
				return Long.toString(record2.getDateStamp()).compareTo(Long.toString(record1.getDateStamp()));
			}
		});
		mCallBack.onGetRecordResult(19,
				mRecordInfosNew);
	}

	/**
	 * Plain open-door parser: the payload (length at byte 4, data from byte 5, taken only when
	 * byte 3 is 0x21) starts with either op 0x40, which clears the binding as in parseData, or
	 * five little-endian 32-bit values at bytes 2 to 21 that become the share key.
	 */
	private void resolveOpenData(ArrayList<byte[]> lastData) {

		Log.d(TAG, "resolveOpenData");
		ArrayList<byte[]> byteArr = new ArrayList<byte[]>();
		SharedPreferences settings = mContext.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		int len = lastData.size();
		// Payloads are copied into fixed 18-byte slots, one per frame, as in resolveRecords.
		byte[] realData = new byte[len * 18];
		for (int i = 0; i < len; i++)
		{
			byte[] d1 = lastData.get(i);
			if (d1[0] < 0)
			{
				// 计算出总共几次
				for (int j = 2; j < Utils.intToBinary(d1[0]) + 1; j++)
				{
					realData[i * 18 + j - 2] = d1[j];
				}
			}
			else
			{
				for (int j = 2; j < d1.length; j++)
				{
					realData[i * 18 + j - 2] = d1[j];
				}
			}
		}
		// A length byte that is zero, negative or runs past the buffer ends parsing with nothing
		// stored.
		if (realData[4] <= 0 || realData[4] + 5 > realData.length)
		{
			Log.d(TAG, "resolveOpenData invalid length");
			return;
		}
		byte[] resolveData = new byte[realData[4]];
		if (realData[3] == 0x21 && realData[4] > 0)
		{
			for (int j = 5; j < realData[4] + 5; j++)
			{
				resolveData[j - 5] = realData[j];
			}
		}
		switch (resolveData[0]) {
			case 0x40:
				if (resolveData.length > 2 && resolveData[2] == 2) {
					Log.d(TAG, "open door success ");
					editor.putBoolean("FirstBind", true);
					editor.putString("shareKey", "");
					editor.putString("macKey", "");
					editor.putString("version", "");
					editor.commit();
					MyApplication.isBind = false;
					MyApplication.isStopScan = false;
					btDisconnect(mCurPosition);
					sendRespond(500, mCurPosition);
				}
				break;
			default:
				// Fewer than 22 payload bytes cannot hold the five values at bytes 2 to 21, so
				// nothing is stored.
				if (resolveData.length < 22) {
					break;
				}
				byteArr = new ArrayList<byte[]>();
					Log.d(TAG, "battery: " + resolveData[1]);
					byte[] tem1 = new byte[4];
					tem1[0] = resolveData[5];
					tem1[1] = resolveData[4];
					tem1[2] = resolveData[3];
					tem1[3] = resolveData[2];
					byteArr.add(tem1);
					byte[] tem2 = new byte[4];
					tem2[0] = resolveData[9];
					tem2[1] = resolveData[8];
					tem2[2] = resolveData[7];
					tem2[3] = resolveData[6];
					byteArr.add(tem2);
					byte[] tem3 = new byte[4];
					tem3[0] = resolveData[13];
					tem3[1] = resolveData[12];
					tem3[2] = resolveData[11];
					tem3[3] = resolveData[10];
					byteArr.add(tem3);
					byte[] tem4 = new byte[4];
					tem4[0] = resolveData[17];
					tem4[1] = resolveData[16];
					tem4[2] = resolveData[15];
					tem4[3] = resolveData[14];
					byteArr.add(tem4);
					byte[] tem5 = new byte[4];
					tem5[0] = resolveData[21];
					tem5[1] = resolveData[20];
					tem5[2] = resolveData[19];
					tem5[3] = resolveData[18];
					for (int i = 0; i < tem5.length; i++)
					{
						Log.d(TAG, String.valueOf(Integer.toHexString(tem5[i])));
					}
					byteArr.add(tem5);

					// Same 8-digit formatting and storage as the CMD_OPEN_DOOR branch of
					// parseData.
					ArrayList<String> strList = new ArrayList<String>();
					for (int i = 0; i < 5; i++) {
						byte[] tem6 = byteArr.get(i);

						String tem = String.valueOf(Utils
								.unsigned4BytesToInt(tem6, 0));
						if (tem.length() >= 8) {
							tem = tem
									.substring(tem.length() - 8, tem.length());
							strList.add(tem);
						} else {
							strList.add(String.format("%8s", tem).replace(" ",
									"0"));
						}

					}
					Gson gson = new Gson();
					String jsonString = gson.toJson(strList);

					editor.putString("shareKey", jsonString);
					editor.commit();
                    if (mCurPosition < keys.size())
                    {
                        int position = keys.get(mCurPosition).position;
                        SharedPreferences privateKey = mContext.getSharedPreferences("privatekey", Context.MODE_PRIVATE);
                        SharedPreferences.Editor privateEditor = privateKey.edit();
                        privateEditor.putString(position + "", jsonString);
                        privateEditor.apply();
                    }
					break;
		}
	}

	/**
	 * Encrypted open-door parser: joins the frames, decrypts them, then handles op 0x40 as a
	 * binding reset, or stores the five share-key values and broadcasts a battery reading taken
	 * from payload bytes 22 and 23.
	 */
	private void resolveOpenDataEncrypt(ArrayList<byte[]> lastData) {

		Log.d(TAG, "resolveOpenDataEncrypt");
		SharedPreferences settings = mContext.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		int len = lastData.size();
		for (int i = 0; i < len; i++)
		{
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < lastData.get(i).length; j++)
			{
				sb.append(Integer.toHexString(lastData.get(i)[j] & 0xFF) + " ");
			}
			Log.d(TAG, "key i: " + i + " content: " + sb.toString());
		}
		// Payload bytes go into fixed 18-byte slots per frame before decryption.
		byte[] realData = new byte[len * 18];
		for (int i = 0; i < len; i++)
		{
			byte[] d1 = lastData.get(i);
			if (d1[0] < 0)
			{
				// 计算出总共几次
				for (int j = 2; j < Utils.intToBinary(d1[0]) + 1; j++)
				{
					realData[i * 18 + j - 2] = d1[j];
				}
			}
			else
			{
				for (int j = 2; j < d1.length; j++)
				{
					realData[i * 18 + j - 2] = d1[j];
				}
			}
		}
		try {
			byte[] macByte = gennerateDeviceSecretKey();
			// The key is built from the reversed device MAC and the material read into mLocal when
			// this lock connected.
			byte[] realDataDecrypt = Utils.Decrypt(realData, Utils.getKey(macByte, mLocal[mCurPosition]));
			Log.d(TAG, "resolveOpenDataEncrypt");
			Utils.printFrame(realDataDecrypt);
			len = realDataDecrypt.length;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < len; i++)
			{
				sb.append(Integer.toHexString(realDataDecrypt[i] & 0xFF)).append(" ");
			}
			Log.d(TAG, "realDataDecrypt i:  content: " + sb.toString());
			// Byte 4 is read unsigned as the payload length; the payload is copied only when byte
			// 3 is 0x21.
			byte[] resolveData = new byte[realDataDecrypt[4] & 0xFF];
			if (realDataDecrypt[3] == 0x21 && realDataDecrypt[4] > 0)
			{
				for (int j = 5; j < realDataDecrypt[4] + 5; j++)
				{
					resolveData[j - 5] = realDataDecrypt[j];
				}
			}
			switch (resolveData[0]) {
				case 0x40:
					if (resolveData[2] == 2) {
						Log.d(TAG, "open door success ");
						editor.putBoolean("FirstBind", true);
						editor.putString("shareKey", "");
						editor.putString("macKey", "");
						editor.putString("version", "");
						editor.apply();
						MyApplication.isBind = false;
						MyApplication.isStopScan = false;
						btDisconnect(mCurPosition);
						sendRespond(500, mCurPosition);
					}
					break;
				default:
					ArrayList<byte[]> byteArr = new ArrayList<byte[]>();
					byte[] tem1 = new byte[4];
					tem1[0] = resolveData[5];
					tem1[1] = resolveData[4];
					tem1[2] = resolveData[3];
					tem1[3] = resolveData[2];
					byteArr.add(tem1);
					byte[] tem2 = new byte[4];
					tem2[0] = resolveData[9];
					tem2[1] = resolveData[8];
					tem2[2] = resolveData[7];
					tem2[3] = resolveData[6];
					byteArr.add(tem2);
					byte[] tem3 = new byte[4];
					tem3[0] = resolveData[13];
					tem3[1] = resolveData[12];
					tem3[2] = resolveData[11];
					tem3[3] = resolveData[10];
					byteArr.add(tem3);
					byte[] tem4 = new byte[4];
					tem4[0] = resolveData[17];
					tem4[1] = resolveData[16];
					tem4[2] = resolveData[15];
					tem4[3] = resolveData[14];
					byteArr.add(tem4);
					byte[] tem5 = new byte[4];
					tem5[0] = resolveData[21];
					tem5[1] = resolveData[20];
					tem5[2] = resolveData[19];
					tem5[3] = resolveData[18];
					for (int i = 0; i < tem5.length; i++)
					{
						Log.d(TAG, String.valueOf(Integer.toHexString(tem5[i])));
					}
					byteArr.add(tem5);

					// Bytes 22 and 23 are read as a big-endian value: 0x00 and 0x5A give 0 * 256 +
					// 90 = 90, broadcast as "battery_percentage" with the position.
					StringBuffer sbBattery = new StringBuffer();
					sbBattery.append(String.format("%02x", resolveData[22] & 0xff));
					sbBattery.append(String.format("%02x", resolveData[23] & 0xff));
					int battery0 = resolveData[22] & 0xff;
					int battery1 = resolveData[23] & 0xff;
					Intent intent = new Intent("android.intent.action.user_manager");
					intent.putExtra("battery_percentage", battery0 * 256 + battery1);
					Log.d(TAG, "battery: " + (battery0 * 256 + battery1) + " battery0: " + battery0 + " battery1: " + battery1);
					intent.putExtra("position", mCurPosition);
					mContext.sendBroadcast(intent);

					ArrayList<String> strList = new ArrayList<String>();
					for (int i = 0; i < 5; i++) {
						String tem = String.valueOf(Utils
								.unsigned4BytesToInt(byteArr.get(i), 0));
						if (tem.length() >= 8) {
							tem = tem
									.substring(tem.length() - 8, tem.length());
							strList.add(tem);
						} else {
							strList.add(String.format("%8s", tem).replace(" ",
									"0"));
						}
					}
					Log.d(TAG, strList.get(4));
					Gson gson = new Gson();
					String jsonString = gson.toJson(strList);

					editor.putString("shareKey", jsonString);
					editor.commit();
					if (mCurPosition < keys.size())
					{
						int position = keys.get(mCurPosition).position;
						SharedPreferences privateKey = mContext.getSharedPreferences("privatekey", Context.MODE_PRIVATE);
						SharedPreferences.Editor privateEditor = privateKey.edit();
						privateEditor.putString(position + "", jsonString);
						privateEditor.apply();
					}
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blanks the stored share key of the lock at list index curPosition; an index out of range
	 * changes nothing.
	 */
	private void refreshPrivateKey(int curPosition) {
        if (curPosition < keys.size()) {
            int position = keys.get(curPosition).position;
            SharedPreferences privateKey = mContext.getSharedPreferences("privatekey", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = privateKey.edit();
			editor.putString(position + "", "");
            editor.apply();
        }
    }

    /**
     * Blanks the stored version of the lock at list index curPosition.
     */
    private void refreshVersion(int curPosition) {
        if (curPosition < keys.size()) {
            int position = keys.get(curPosition).position;
            SharedPreferences.Editor editor = version.edit();
			editor.putString(position + "", "");
            editor.apply();
        }
    }

    /**
     * Marks the slot free with "-1", which getExitsKeys skips and getKeyIndex offers as the first
     * free slot.
     */
    private void refreshKey(int curPosition) {
        if (curPosition < keys.size()) {
            int position = keys.get(curPosition).position;
            SharedPreferences.Editor edKey = preferences.edit();
            edKey.putString(position + "", "-1");
            edKey.apply();
        }
    }

    /**
     * Removes slot curPosition from mGatts by shifting later slots down one place and nulling the
     * tail. oldGatt is the same array as mGatts, and index never passes i, so the in-place copy
     * works. Example with curPosition 1: [A,B,C,D,E] becomes [A,C,D,E,null].
     */
    public void refreshGatts(int curPosition) {
		BluetoothGatt[] oldGatt = mGatts;
		BluetoothGattCharacteristic[] oldWrite = mWriteCharacteristics;
		BluetoothGattCharacteristic[] oldRead = mReadCharacteristics;
		int index = 0;
		for (int i = 0; i < MAX_COUNT; i++)
		{

			if (i != curPosition)
			{
				mGatts[index] = oldGatt[i];
				mWriteCharacteristics[index] = oldWrite[i];
				mReadCharacteristics[index] = oldRead[i];
				index++;
			}
		}
		for (int i = index; i < MAX_COUNT; i++)
		{
			mGatts[i] = null;
			mWriteCharacteristics[index] = null;
			mReadCharacteristics[index] = null;
		}
	}

	/**
	 * Connect used by scanning: it resets mCurPosition to -1 so the slot is chosen after service
	 * discovery, and while binding arms notFoundRunnable, which reports bind failure 14 after 20 s
	 * unless a bind reply removes it first. onConnnectResult gets 13 when connnectDevice accepts
	 * the device and 12 otherwise.
	 */
	public boolean connectBluetooth(BluetoothDevice device) {
		mCurMac = device.getAddress();
		mCurDeviceName = device.getName();
		mCurPosition = -1;
		Log.d(TAG, "open connect Bluetooth not position");
		if (MyApplication.isBind) {
			mDevice = device;
			mAdapter.stopLeScan(mLeScanCallback);
			mHandler.postDelayed(notFoundRunnable, 20000);
			if (connnectDevice(mDevice)) {
				mCallBack.onConnnectResult(13);
			} else {
				mCallBack.onConnnectResult(12);
			}
		} else {
			mDevice = device;
			mAdapter.stopLeScan(mLeScanCallback);

			if (connnectDevice(mDevice)) {
				mCallBack.onConnnectResult(13);
			} else {
				mCallBack.onConnnectResult(12);
			}
		}
		return true;
	}

	/**
	 * Connect used by reconnection: position is the list index, passed on to connnectDevice, whose
	 * MultiGattCallBack stores the link in that array slot.
	 */
	public boolean connectBluetooth(BluetoothDevice device, int position)
	{
		keys.clear();
		keys = getExitsKeys();
		mCurPosition = position;
		mCurMac = device.getAddress();
		Log.d(TAG, "Open Door Connect Bluetooth:"+mCurMac);
		mDevice = device;
		mAdapter.stopLeScan(mLeScanCallback);
		if (connnectDevice(mDevice, position)) {
			mCallBack.onConnnectResult(13);
		} else {
			mCallBack.onConnnectResult(12);
		}
		return true;
	}

	/**
	 * Calls a no-argument method named refresh found by reflection on the gatt's class and returns
	 * its result; any reflection failure is printed and gives false.
	 */
	private boolean refreshDeviceCache(BluetoothGatt gatt) {
		BluetoothGatt localBluetoothGatt = gatt;
		try {
			Method localMethod = localBluetoothGatt.getClass().getMethod(
					"refresh", new Class[0]);
			if (localMethod != null) {
				boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt,
						new Object[0])).booleanValue();

				return bool;
			}
		} catch (NoSuchMethodException e) {

			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Returns false whether or not gatt is null.
		return gatt == null?false:false;
	}

	/**
	 * Enables notifications on the read characteristic and writes the enable value to each of its
	 * descriptors; the resulting onDescriptorWrite sends the bind frame while binding. If the
	 * local enable fails, the slot is emptied and the link closed. The parameters shadow the
	 * fields of the same names.
	 */
	private void setNotificationEnable(BluetoothGattCharacteristic readCharacteristic, BluetoothGatt mBluetoothGatt,
								  int mCurPosition) {

		try {
			// A 50 ms pause on the callback thread before the notification setup.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (readCharacteristic != null && mBluetoothGatt != null) {

			try {
				boolean isSuccess = mBluetoothGatt.setCharacteristicNotification(readCharacteristic, true);
				Log.d(TAG, "setCharacteristicNotification isSuccess = " + isSuccess);
                List<BluetoothGattDescriptor> descriptors = readCharacteristic.getDescriptors();
                for (BluetoothGattDescriptor dp : descriptors) {
                    Log.d(TAG, "open descriptor uuid = " + dp.getUuid());
                    dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    boolean isWriteDescriptorSuccess = mBluetoothGatt.writeDescriptor(dp);
                    Log.d(TAG, "isWriteDescriptorSuccess: " + isWriteDescriptorSuccess);
                }
				if (isSuccess == false)
				{
					mBluetoothGatt.disconnect();
					mBluetoothGatt.close();
					mGatts[mCurPosition] = null;
					mWriteCharacteristics[mCurPosition] = null;
					mReadCharacteristics[mCurPosition] = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true after disconnecting when the app is in the background or the screen is off; the
	 * callbacks stop their connection steps then.
	 */
	private boolean checkDisconnect(BluetoothGatt gatt)
	{
		if (MyApplication.isBackground(mContext) || !MyApplication.isScreenOn(mContext))
		{
			Log.d(TAG, "btReconnect when in background and not in screnn on");
			gatt.disconnect();
			return true;
		}
		return false;
	}

	/**
	 * Returns the slot whose address matches, otherwise the first free "-1" slot in key order,
	 * otherwise -1. Example: {"0":"-1","1":"AA..,x"} gives 1 for address AA and 0 for any other
	 * address.
	 */
	public int getKeyIndex(String address)
	{
		int position = -1;
		HashMap<String, String> map = (HashMap<String, String>) preferences.getAll();
		TreeMap<String, String> treeMap = new TreeMap<String, String>();
		treeMap.putAll(map);
		for (String key: treeMap.keySet())
		{
			String value = map.get(key);
			if (value.equals("-1"))
			{
				if (position == -1)
				{
					position = Integer.parseInt(key);
				}
				continue;
			}
			// A match overrides any free slot remembered earlier and ends the search.
			if (address.equals(value.split(",")[0]))
			{
				position = Integer.parseInt(key);
				break;
			}
		}
		return position;
	}

	/**
	 * Copies the app UID into bytes 2 to 7 of the frame.
	 */
	private void getByteArray(byte[] array) {
		// setAppUID creates and stores the UID on its first call, so arr is a six-byte array from
		// then on.
		byte[] arr = setAppUID();
		for (int i = 2; i < 8; i++) {
			if (arr!= null) {
				array[i] = arr[i - 2];
			}
		}
	}

	/**
	 * Callback tied to one array slot, position, created for each slot-aware connect. Its steps
	 * run in order: connect, service discovery, read of fff1 into mLocal, notification enable,
	 * descriptor write (which sends the bind frame while binding), and then every characteristic
	 * write drains the next queued frame from mSendData.
	 */
	private class MultiGattCallBack extends BluetoothGattCallback {
		/**
		 * Array slot this link writes into when it is not already found by address.
		 */
		private int position = 0;
		private boolean isSearchComplete = false;

		public MultiGattCallBack(int position) {
			this.position = position;
		}

		public boolean isSearchComplete() {
			return isSearchComplete;
		}

		/**
		 * On a successful connect, services are discovered; on a disconnect or an error status,
		 * every slot holding this gatt is cleared, state 21 is broadcast for position, and a
		 * reconnect follows while MyApplication.isStopScan is false.
		 */
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
											int newState) {

			Log.d(TAG, "MultiGattCallBack onConnectionStateChange device address: " + gatt.getDevice().getAddress());
			isSearchComplete = false;
			Log.d(TAG, "onConnectionStateChange change state:"
					+ (newState == BluetoothProfile.STATE_CONNECTED) + " status: " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					Log.d(TAG, "Open door Connection state change:"+gatt.getDevice().getAddress());
					// A link that comes up in the background or with the screen off is dropped at
					// once.
					if (checkDisconnect(gatt))
					{
						return;
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					gatt.discoverServices();
					Log.i(TAG, "Connected to GATT server.");
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// Clears every slot that still refers to this gatt, then closes it, so
					// commands cannot write to a dead link.
					if (gatt != null) {
						try {
							for (int i = 0 ; i < mGatts.length; i++)
							{
								if (mGatts[i] == gatt)
								{
									Log.d(TAG, "open set gatt to null");
									mGatts[i].close();
									mGatts[i] = null;
									mReadCharacteristics[i] = null;
									mWriteCharacteristics[i] = null;
								}
							}
							gatt.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					Log.d(TAG, "send disconnect in onConnectionStateChange(");
					sendRespond(21, position);
					MyApplication.BleState = 21;
					Log.d(TAG, "open door is stop scan:"
							+ MyApplication.isStopScan
							+ " and mCur position is:" + mCurPosition
							+ " position:");
					// Automatic reconnect for this slot unless a caller has set isStopScan.
					if (!MyApplication.isStopScan) {
						Log.d(TAG, "onConnectionStateChange reconnect");
						if (mGatts[position] != null)
						{
							mGatts[position].close();
						}
						btReconnect(position);
					}
					Log.i(TAG, "Disconnected from GATT server.");
				}
			} else {
				// Any non-success status clears the cached services by reflection and closes the
				// gatt before reconnecting.
				Log.i(TAG, "status != GATT_SUCCESS and disconnect");
				refreshDeviceCache(gatt);
				gatt.close();
				if (MyApplication.isStopScan == false)
				{
					btReconnect(position);
				}

				sendRespond(21, position);
				MyApplication.BleState = 21;
			}
		}

		/**
		 * Needs the fff0 service with fff1 as the write characteristic and fff2 as the read
		 * characteristic; if any is missing the link is dropped. The new gatt replaces a slot
		 * already holding the same address, or otherwise goes into this callback's slot.
		 */
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			isSearchComplete = true;
			if (status == BluetoothGatt.GATT_SUCCESS) {
                if (checkDisconnect(gatt))
                {
                    return;
                }
				Log.d(TAG, "Open door ServicesDiscovered Gatt Success:"+gatt.getDevice().getAddress());
				mBluetoothGatt = gatt;

				Log.d(TAG, "open mGatts Add");
				Log.e(TAG,"---->mBluetoothGatt getDevice:" + mBluetoothGatt.getDevice().toString());
				BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));

				if (service == null) {
					gatt.disconnect();
					return;
				}

				Log.e(TAG, "---->open service uuid:" + service.getUuid());
				writeCharacteristic = service.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
				if (writeCharacteristic == null) {
					Log.d(TAG, "writeCharacteristic == null");
					gatt.disconnect();
					return;
				}
				readCharacteristic = service.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
				if (readCharacteristic == null) {
					gatt.disconnect();
					return;
				}
				if (readCharacteristic != null && writeCharacteristic != null) {
					// Reads fff1 itself; onCharacteristicRead copies the value into mLocal before
					// enabling notifications, so the key material is in place before any encrypted
					// reply arrives.
					mBluetoothGatt.readCharacteristic(writeCharacteristic);
					Log.e(TAG, "---->open write uuid:"
							+ writeCharacteristic.getUuid());
					Log.e(TAG, "---->open read uuid:"
							+ readCharacteristic.getUuid());
					// Replacing by address keeps one slot per lock when a link is rebuilt.
					boolean isExits = false;
					for (int i = 0; i < mGatts.length ; i++)
					{
						BluetoothGatt gat = mGatts[i];
						if (gat != null && gat.getDevice().getAddress().equals(gatt.getDevice().getAddress()))
						{
							Log.d(TAG, "Open door ServicesDiscovered replace:"+gatt.getDevice().getAddress() + "position:" + i);
							if (mGatts[i] != null)
							{
								mGatts[i].close();
								mGatts[i] = null;
							}
							mGatts[i] = mBluetoothGatt;
							mWriteCharacteristics[i] = writeCharacteristic;
							mReadCharacteristics[i] = readCharacteristic;
							isExits = true;
						}
					}
					// mCurPosition is set to getKeyIndex's slot for this address, while the arrays
					// are filled at this callback's position.
					if (isExits == false)
					{
						mCurPosition = getKeyIndex(mBluetoothGatt.getDevice().getAddress());
						Log.d(TAG, "Open door ServicesDiscovered add:"+gatt.getDevice().getAddress() + "position:" + mCurPosition);
						mGatts[position] = mBluetoothGatt;
						mWriteCharacteristics[position] = writeCharacteristic;
						mReadCharacteristics[position] = readCharacteristic;
					}

				} else {
					Log.d(TAG, "writeCharacteristic == null");
					mCallBack.onBindResult(14, mCurMac);
					MyApplication.isBindSuccess = false;
				}
			} else {
				Log.d(TAG,"send disconnect in onServicesDiscovered(");
				sendRespond(21);
				MyApplication.BleState = 21;
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}

		}

		/**
		 * On success the first 16 bytes of the read value go into mLocal[mCurPosition] and
		 * notifications are enabled; on failure the link is dropped while isStopScan is false and
		 * state 21 is broadcast for position.
		 */
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic, int status) {
			Log.d(TAG, "onCharacteristicRead status: " + status);
			byte[] data = characteristic.getValue();
			if (status == 0) {
				if (mGatts[position] != null)
				{
					Log.d(TAG, "onListenerResult mGatts position is null");
					mCallBack.onListenerResult(21, position);
				}

				Log.e(TAG, "Open --------->onCharacteristicRead position == mCurPosition: "+ (position == mCurPosition));
				Utils.printFrame(data);

				SharedPreferences.Editor editor = oldVersionPreferences.edit();

				if (data != null) {
					// A value shorter than FRAME_LENGTH leaves the earlier key material for this
					// position unchanged.
					if (data.length >= FRAME_LENGTH) {
						System.arraycopy(data, 0, mLocal[mCurPosition], 0,
								mLocal[mCurPosition].length);
					}
					editor.apply();

				}

				Log.d(TAG, "onCharacteristicRead mCurPosition: " + mCurPosition);
				Utils.printFrame(mLocal[mCurPosition]);

				setNotificationEnable(readCharacteristic, mBluetoothGatt, mCurPosition);
			} else {
				if (MyApplication.isStopScan == false)
				{
					gatt.disconnect();
				}
				sendRespond(21, position);
				MyApplication.BleState = 21;

			}
		}

		/**
		 * Counts notifications for the log line only.
		 */
		int flag = 1;
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
											BluetoothGattCharacteristic characteristic) {
			Log.e(TAG, "Open --------->onCharacteristicChanged mCurCmd :"
					+ mCurCmd);
			// Parsing happens first, then the reply timeout is cancelled; so the 4000 ms timeout
			// only covers the wait for the first frame of a reply.
			parseData(characteristic);
			mHandler.removeCallbacks(mTimeOutRunnable);
			byte[] lastData = characteristic.getValue();
			String string = "" + (flag) + " [";
			for (int i = 0; i < lastData.length; i++) {

				if (i == lastData.length - 1) {
					string += Integer.toHexString(lastData[i]) + "]";
				} else {
					string += Integer.toHexString(lastData[i]) + "],[";
				}

			}
			flag++;

			Log.i(TAG, string);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
									 BluetoothGattDescriptor descriptor, int status) {
			Log.e(TAG, "Open --------->onDescriptorRead");

		}

		/**
		 * The end of the connection steps: while binding and mCurCmd is still CMD_BIND, the bind
		 * frame is written here. Each written descriptor brings one call.
		 */
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
									  BluetoothGattDescriptor descriptor, int status) {
			Log.e(TAG, "Open --------->onDescriptorWrite position:" + position + " status: " + status);
			if (mCurCmd == CMD_BIND && MyApplication.isBind) {
				Log.d(TAG, "bind after onServicesDiscovered");
				byte[] bindData = new byte[8];
				bindData[0] = (byte) 0x87;
				bindData[1] = 0x01;
				getByteArray(bindData);
				try {
					if (writeCharacteristic != null && mBluetoothGatt != null) {
						boolean isSetValue = writeCharacteristic.setValue(bindData);
						boolean isSuccess = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
						Log.d(TAG, "send bind cmd isSuccess: " + isSuccess + " isSetValueSuccess： " + isSetValue);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Leaves automatic reconnect enabled for this link.
			MyApplication.isStopScan = false;
		}

		/**
		 * A failed write broadcasts state 21; a successful one schedules the next queued frame 50
		 * ms later and, except for the plain open-door command, broadcasts state 20 for position.
		 */
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
										  BluetoothGattCharacteristic characteristic, int status) {
			Log.e(TAG, "Open --------->onCharacteristicWrite Status:" + status + " position:" + position);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				sendRespond(21, position);
				MyApplication.BleState = 21;
			} else {
				// mSendData holds the remaining frames of a multi-frame message; each completed
				// write pulls one, so frames go out one after another.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						byte[] openData = mSendData.poll();
						Log.d(TAG, "mSendData size: " + mSendData.size());
						if (openData != null) {
							Utils.printFrame(openData);
							writeCharacteristic.setValue(openData);
							writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
							boolean isSuccess = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
							Log.d(TAG, "mBluetoothGatt.writeCharacteristic1 isSuccess:" + isSuccess);
						}
				}}, 50);
				if (mCurCmd != CMD_OPEN_DOOR) {
					sendRespond(20, position);
					MyApplication.BleState = 20;
				}

			}
		}

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.d(TAG, "onReliableWriteCompleted: " + (status == BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.d(TAG, "onMtuChanged: " + (status == BluetoothGatt.GATT_SUCCESS) + " mtu: " + mtu);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.d(TAG, "onReadRemoteRssi: " + (status == BluetoothGatt.GATT_SUCCESS) + " rssi: " + rssi);
        }
    }

    /**
     * Link the next command writes to; overwritten by every command method and by each
     * onServicesDiscovered.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mDevice;
    /**
     * Write characteristic of the currently selected link, changed together with mBluetoothGatt.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;
    /**
     * Address of the last device passed to connectBluetooth; also reported with bind results.
     */
    private String mCurMac;
    /**
     * Name of the device last passed to connectBluetooth(device); the bind branch of parseData
     * checks it.
     */
    private String mCurDeviceName = "";
    private Timer timer;
    private TimerTask task;
    /**
     * Length in milliseconds of the bind scan window in scanDevice.
     */
    public final int SCANTIME = 6000;
	/**
	 * While true, the next matching scan hit becomes mLastDevice whatever its RSSI; an unbind
	 * reply sets it back to true.
	 */
	private boolean isFirstScan = true;
	/**
	 * The first hit of each pattern is taken without comparing against this starting value; later
	 * hits replace it only with a higher RSSI.
	 */
	private int mRegisterRSSI = 1;
	private boolean isRegisterScan = true;
	private int mLastRSSI = 1;
    /**
     * "key" preferences, the slot table read by getExitsKeys, getStoreKey and getKeyIndex.
     */
    private SharedPreferences preferences;
    private SharedPreferences version;
    private BluetoothManager manager;
    /**
     * In most methods this is the caller's list index; connnectDevice and onServicesDiscovered set
     * it to an array slot, and connectBluetooth(device) sets it to -1.
     */
    private int mCurPosition = 0;
    /**
     * Number of array slots, and so the most locks held at once.
     */
    private static final int MAX_COUNT = 5;
    /**
     * Parallel arrays indexed by slot: the gatt, its write characteristic and its read
     * characteristic are filled and cleared together.
     */
    private BluetoothGatt[] mGatts = new BluetoothGatt[MAX_COUNT];
    private BluetoothGattCharacteristic[] mWriteCharacteristics = new BluetoothGattCharacteristic[MAX_COUNT];
    private BluetoothGattCharacteristic[] mReadCharacteristics = new BluetoothGattCharacteristic[MAX_COUNT];
    private boolean isSearchComplete = false;
    /**
     * First MultiGattCallBack stored per slot.
     */
    private MultiGattCallBack[] multiGattCallBacks = new MultiGattCallBack[MAX_COUNT];
    private ArrayList<KeyBean> keys = new ArrayList<KeyBean>();
    /**
     * Frames waiting to be written; setMultiFrame clears and refills it, and each
     * onCharacteristicWrite takes the next one.
     */
    private LinkedBlockingQueue<byte[]> mSendData = new LinkedBlockingQueue<byte[]>();
    // Key material read from each lock when it connects
    private byte[][] mLocal = new byte[MAX_COUNT][SECRET_KEY_LENGTH];
    /**
     * How long sendFrameData waits for the first reply frame before reporting failure.
     */
    private final static int TIME_OUT_TIMEMILL = 4000;
    private boolean isBleVersionEnd = false;
    /**
     * Version frames gathered until the final one; requestBluetoothVersion clears it.
     */
    private ArrayList<byte[]> versionByte = new ArrayList<byte[]>();
    /**
     * "old_version" preferences holding the per-position flag saved after bind.
     */
    private SharedPreferences oldVersionPreferences;

    /**
     * Ignores devices without a name or whose name contains neither accepted model name. Outside
     * binding it connects the device whose address equals the stored "macKey"; while binding it
     * only records the strongest device of each name pattern, for the task in scanDevice to choose
     * from.
     */
    public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi,
                             byte[] scanRecord) {

            Log.d(TAG, "mLeScanCallback address is ");
            if (device != null && device.getName() != null) {
                if (!(device.getName().contains("DH-ASL81XXX-B") || device.getName().contains("DH-ASL81XXE"))) {
                    return;
                }
            }else{
                return;
            }
            Log.d(TAG, "mLeScanCallback address is " + device.getAddress() + " " + device.getName());
            SharedPreferences settings = mContext.getSharedPreferences("settings",
                    Context.MODE_PRIVATE);
            String macKey = settings.getString("macKey", "");

            if (!MyApplication.isBind) {
                if (macKey.equals(device.getAddress())) {

                    mCurrentDevice = device;
                    connectBluetooth(mCurrentDevice);
                }
            }else {
                // The narrower pattern feeds mRegisterDevice, which scanDevice's task prefers over
                // mLastDevice.
                if(device.getName() != null && (device.getName().contains("DH-ASL81XXX-B1") || (device.getName().contains("DH-ASL81XXE") && device.getName().equals("DH-ASL81XXE-B1")))) {
                    Log.d(TAG, "scan the DH-ASL81XXX-B1");
                    // The first hit after a reset is taken whatever its RSSI; later hits replace
                    // it only when stronger, so -55 replaces -70.
                    if(isRegisterScan) {
                        mRegisterDevice = device;
                        mRegisterRSSI = rssi;
                        isRegisterScan = false;
                    }else{
                        if(mRegisterRSSI < rssi){
                            mRegisterDevice = device;
                            mRegisterRSSI = rssi;
                        }
                    }
                }else if(device.getName() != null && device.getName().contains("DH-ASL81XXX-B")){
                    // Devices matching only the broader pattern feed mLastDevice with the same
                    // strongest-first rule.
                    if(isFirstScan) {
                        mLastDevice = device;
                        mLastRSSI = rssi;
                        isFirstScan = false;
                    }else{
                        if(mLastRSSI < rssi){
                            mLastDevice = device;
                            mLastRSSI = rssi;
                        }
                    }
                }
            }
        }

    };

    /**
     * Posted for 20 s by connectBluetooth while binding; a bind reply in parseData removes it,
     * otherwise it reports bind failure 14.
     */
    private Runnable notFoundRunnable = new Runnable() {

        @Override
        public void run() {
            mCallBack.onBindResult(14, mCurMac);
            MyApplication.isBindSuccess = false;
            mHandler.removeCallbacks(this);
        }

    };

    /**
     * Shared callback for the non-slot connect. Its steps are the same as MultiGattCallBack's, but
     * the slot comes from getKeyIndex, reconnects use mCurPosition, an error status always
     * reconnects, and the read result is used whatever its status.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        int flag = 1;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "MultiGattCallBack onConnectionStateChange device address: " + gatt.getDevice().getAddress());
            Log.d(TAG, "onConnectionStateChange status: " + status + " newState: " + newState);
            Log.d(TAG, "Open door Connection state change state:" + (newState == BluetoothProfile.STATE_CONNECTED));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d(TAG, "Open door Connection state change:" + gatt.getDevice().getAddress());
                    if (checkDisconnect(gatt)) {
                        return;
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    gatt.discoverServices();
                    Log.i(TAG, "Connected to GATT server.");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (gatt != null) {
                        try {
                            for (int i = 0; i < mGatts.length; i++) {
                                if (mGatts[i] == gatt) {
                                    Log.d(TAG, "open set gatt to null");
                                    mGatts[i].close();
                                    mGatts[i] = null;
                                    mReadCharacteristics[i] = null;
                                    mWriteCharacteristics[i] = null;
                                }
                            }
                            gatt.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d(TAG, "send disconnect in onConnectionStateChange(");
                    sendRespond(21);
                    MyApplication.BleState = 21;
                    // Reconnects the list index held in mCurPosition unless a caller set
                    // isStopScan.
                    if (!MyApplication.isStopScan) {
                        Log.d(TAG, "onConnectionStateChange reconnect");
                        btReconnect(mCurPosition);
                    }
                }
            }
            // An error status reconnects at the slot found for this address whatever isStopScan
            // holds, then broadcasts state 21 for it.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCurPosition = getKeyIndex(gatt.getDevice().getAddress());
                refreshDeviceCache(gatt);
                gatt.close();
                btReconnect(mCurPosition);
                sendRespond(21, mCurPosition);
                MyApplication.BleState = 21;
            }
        }

        // Same service and characteristic checks as MultiGattCallBack, except that a missing
        // characteristic reports bind failure 14 instead of disconnecting.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Open door ServicesDiscovered Gatt Success:" + gatt.getDevice().getAddress());
                if (checkDisconnect(gatt)) {
                    return;
                }
                mBluetoothGatt = gatt;
                Log.d(TAG, "open mGatts Add");
                Log.e(TAG, "---->mBluetoothGatt getDevice:" + mBluetoothGatt.getDevice().toString());
                BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                if (service == null) {
                    gatt.disconnect();
                    return;
                }
                Log.e(TAG, "---->open service uuid:" + service.getUuid());
                writeCharacteristic = service.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                readCharacteristic = service.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
                if (readCharacteristic != null && writeCharacteristic != null) {
                    mBluetoothGatt.readCharacteristic(writeCharacteristic);
                    Log.e(TAG, "---->open read uuid:" + readCharacteristic.getUuid());
                    boolean isExits = false;
                    for (int i = 0; i < mGatts.length; i++) {
                        BluetoothGatt gat = mGatts[i];
                        if (gat != null && gat.getDevice().getAddress().equals(gatt.getDevice().getAddress())) {
                            Log.d(TAG, "Open door ServicesDiscovered replace:" + gatt.getDevice().getAddress() + "position:" + i);
                            if (mGatts[i] != null) {
                                mGatts[i].close();
                                mGatts[i] = null;
                            }
                            mGatts[i] = mBluetoothGatt;
                            mWriteCharacteristics[i] = writeCharacteristic;
                            mReadCharacteristics[i] = readCharacteristic;
                            isExits = true;
                        }
                    }
                    // A new link goes into the slot getKeyIndex returns, the matching or first
                    // free one.
                    if (isExits == false) {
                        mCurPosition = getKeyIndex(mBluetoothGatt.getDevice().getAddress());
                        Log.d(TAG, "Open door ServicesDiscovered add:" + gatt.getDevice().getAddress() + "position:" + mCurPosition);
                        mGatts[mCurPosition] = mBluetoothGatt;
                        mWriteCharacteristics[mCurPosition] = writeCharacteristic;
                        mReadCharacteristics[mCurPosition] = readCharacteristic;
                    }
                } else {
                    mCallBack.onBindResult(14, mCurMac);
                    MyApplication.isBindSuccess = false;
                }
            } else {
                sendRespond(21);
                MyApplication.BleState = 21;
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        // Copies the read value into mLocal and enables notifications regardless of status, then
        // reports onListenerResult(21) when the slot holds a gatt.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e(TAG, "onCharacteristicRead staus: " + status);
            byte[] data = characteristic.getValue();
            SharedPreferences.Editor editor = oldVersionPreferences.edit();
            if (data != null) {
                if (data.length >= FRAME_LENGTH) {
                    System.arraycopy(data, 0, mLocal[mCurPosition], 0,
                            mLocal[mCurPosition].length);
                }
                editor.apply();
            }
            Log.d(TAG, "onCharacteristicRead mCurPosition: " + mCurPosition);
            Utils.printFrame(mLocal[mCurPosition]);
            // Notifications must be on before commands are sent, or replies never reach parseData.
            setNotificationEnable(readCharacteristic, mBluetoothGatt, mCurPosition);
            if (mGatts[mCurPosition] != null) {
                mCallBack.onListenerResult(21, mCurPosition);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.e(TAG, "onCharacteristicChanged mCurCmd :" + mCurCmd);
            parseData(characteristic);
            mHandler.removeCallbacks(mTimeOutRunnable);
            byte[] lastData = characteristic.getValue();
            String string = "" + (flag) + " [";
            for (int i = 0; i < lastData.length; i++) {
                if (i == lastData.length - 1) {
                    string += Integer.toHexString(lastData[i]) + "]";
                } else {
                    string += Integer.toHexString(lastData[i]) + "],[";
                }
            }
            flag++;
            Log.i(TAG, string);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.e(TAG, "onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.e(TAG, "onDescriptorWrite:  " + status);
            if (mCurCmd == CMD_BIND && MyApplication.isBind) {
                Log.d(TAG, "Open door Write Characteristic");
                byte[] bindData = new byte[8];
                bindData[0] = (byte) 0x87;
                bindData[1] = 0x01;
                getByteArray(bindData);
                try {
                    if (writeCharacteristic != null && mBluetoothGatt != null) {
                        boolean isSetValue = writeCharacteristic.setValue(bindData);
                        boolean isSuccess = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
                        Log.d(TAG, "send bind cmd isSuccess: " + isSuccess + " isSetValueSuccess： " + isSetValue);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            MyApplication.isStopScan = false;
        }

        // Unlike MultiGattCallBack, the next queued frame is written at once, and state 20 is
        // broadcast only after a successful write that is not an open-door command.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e(TAG, "onCharacteristicWrite Status:" + status + " cmd: " + (mCurCmd == CMD_BIND));
            // Each completed write takes the next queued frame, so a multi-frame message goes out
            // in order.
            byte[] openData = mSendData.poll();
            if (openData != null) {
                writeCharacteristic.setValue(openData);
                writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                boolean isSuccess = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
                Log.d(TAG, "mBluetoothGatt.writeCharacteristic1 isSuccess:" + isSuccess);
            }
            if (mCurCmd != CMD_OPEN_DOOR && mCurCmd != CMD_OPEN_DOOR_NEW_ENCRYPT && status == BluetoothGatt.GATT_SUCCESS) {
                sendRespond(20, mCurPosition);
                MyApplication.BleState = 20;
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.d(TAG, "onReliableWriteCompleted: " + (status == BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.d(TAG, "onMtuChanged: " + (status == BluetoothGatt.GATT_SUCCESS) + " mtu: " + mtu);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.d(TAG, "onReadRemoteRssi: " + (status == BluetoothGatt.GATT_SUCCESS) + " rssi: " + rssi);
        }
    };

    /**
     * 地址转换成byte类型
     */
    private byte[] setAppUID() {
		// Returns the six-byte app UID, making and saving a random one on first use; it is written
		// back to "settings" with commit on every call.
		Log.d(TAG, "setAppUID");
        byte[] macByte;
		SharedPreferences settings = mContext.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		String address = settings.getString("uid",
				null);
		if (address == null) {
			long time = System.currentTimeMillis();
			// The current millisecond count followed by two random digits from 0 to 7 forms a
			// 15-digit decimal number of at least 10^14, whose hex form has 12 digits, so the
			// last-12 cut below always has enough characters.
			address = Long.toHexString(Long.parseLong(time + "" + new Random().nextInt(8) + "" + new Random().nextInt(8)));
			address = address.substring(address.length() - 12, address.length());
		}
        // Six hex pairs become six bytes: "0123456789ab" gives 01 23 45 67 89 ab.
        String[] substring = new String[6];
        for (int i = 0; i < 6; i++) {
            substring[i] = address.substring(2 * i, 2 * (i + 1));
        }
        macByte = new byte[6];
        for (int i = 0; i < substring.length; i++) {
            int value = Integer.parseInt(substring[i], 16);
            macByte[i] = (byte) value;
        }
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("uid", address);
		editor.commit();
        return macByte;
    }


    /**
     * Low 32 bits of s, most significant byte first: 0x12345678 gives {12,34,56,78}.
     */
    private byte[] longToByteArray(long s) {
        byte[] targets = new byte[4];
        for (int i = 0; i < 4; i++) {
            int offset = (targets.length - 1 - i) * 8;
            targets[i] = (byte) ((s >>> offset) & 0xff);
        }
        return targets;

    }

    /**
     * Inverse of longToByteArray, reading each byte unsigned so the result is never negative.
     */
    private long byteArrayToLong(byte[] data) {
        long res = 0;
        for (int i = 0; i < 4; i++) {
            res = res << 8;
            long temp = data[i] & 0xff;
            res = res | temp;
        }

        return res;
    }


    /**
     * Needs a current link; returns the version saved for its slot, or "V1.0" when none is saved
     * or the entry is "-1".
     */
    public String getCurVersion() {
        Log.d(TAG, "Open door version position" + mCurPosition);
		int position = getKeyIndex(mBluetoothGatt.getDevice().getAddress());
		return version.getString(position + "", "V1.0").equals("-1") ? "V1.0" : version.getString(position + "", "V1.0");

    }

    public int getCurPosition() {
        return mCurPosition;
    }

    /**
     * Encrypted open-door request: the plain frame from composeOpenData is encrypted with the app
     * UID and this lock's mLocal entry and sent through sendFrameData; the reply is resolved by
     * resolveOpenDataEncrypt.
     */
    public void openDoorNewEncrypt(int position) {
        Log.d(TAG, "opendoorNewEncrypt position: " + position);
        boolean isSuccess = initCharacteristic(position);
        if (!isSuccess) {
            return;
        }
        if (writeCharacteristic == null || mBluetoothGatt == null) {
            sendFailAndReconnect(mCurPosition);
            return;
        }
        Log.d(TAG, "open door:" + mBluetoothGatt.getDevice().getAddress());
        if (mOpenDoorNew != null) {
            mOpenDoorNew.clear();
        } else {
            mOpenDoorNew = new ArrayList<byte[]>();
        }
        mCurCmd = CMD_OPEN_DOOR_NEW_ENCRYPT;
        // Frame before encryption: A6 00 06 20, length, six UID bytes, 0x05, zone hour, four
        // little-endian time bytes, checksum.
        Byte[] composeData = composeOpenData();
        try {
            byte[] encript = Utils.Encrypt(composeData, Utils.getKey(setAppUID(), mLocal[mCurPosition]));
            sendFrameData(encript);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Byte[] composeOpenData() {
        ArrayList<Byte> datas = new ArrayList<Byte>();
        datas.add((byte) 0xA6);
        datas.add((byte) 0x00);
        datas.add((byte) 0x06);
        datas.add((byte) 0x20);
        // Marks where the length byte will be inserted once the payload size is known.
        int len = datas.size();
        datas.addAll(getByteArray());
        datas.add((byte) 0x05);
        Log.d(TAG, "timezone: " + Utils.getTimeZoneText(TimeZone.getDefault(), false));
        String timezone = Utils.getTimeZoneText(TimeZone.getDefault(), false).substring(3, 6);
        int timeZone = 0;
        if (timezone.contains("+"))
        {
            timeZone = Integer.valueOf(timezone.substring(1));
        }
        else
        {
            timeZone = Integer.valueOf(timezone);
        }
        datas.add((byte) timeZone);
        long off = System.currentTimeMillis() / 1000;
        Log.d(TAG, "timezone off: " + off);
        byte[] byteNum = longToByteArray(off);
        datas.add(byteNum[3]);
        datas.add(byteNum[2]);
        datas.add(byteNum[1]);
        datas.add(byteNum[0]);

        // The length counts payload bytes only: 6 + 1 + 1 + 4 = 12 goes in at index 4, for 18
        // bytes after the checksum.
        datas.add(4, (byte) (datas.size() - len));


        // Checksum is the low byte of the sum of all earlier bytes; summing them as signed bytes
        // gives the same low 8 bits.
        int check = 0x00;
        for (int i = 0; i < datas.size(); i++) {
            check += datas.get(i);
        }
        datas.add((byte) check);
        return datas.toArray(new Byte[datas.size()]);
    }

    /**
     * Same UID bytes as getByteArray(byte[]), as a list for the frame builders.
     */
    private ArrayList<Byte> getByteArray() {
        byte[] arr = setAppUID();
        ArrayList<Byte> data = new ArrayList<Byte>();
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            data.add(arr[i]);
        }
        return data;
    }

    /**
     * Starts an encrypted record download: clears all record buffers, sends the type request, and
     * lets resolveRecordsEncrypt request further pages until the lock marks the end.
     */
    public void getRecordNewEncrypt(final byte type, int position) {
        keys.clear();
        keys = getExitsKeys();
        if (position >= keys.size()) {
            return;
        }
        mCurPosition = position;
        int curPosition = keys.get(mCurPosition).position;
        writeCharacteristic = mWriteCharacteristics[curPosition];
        mBluetoothGatt = mGatts[curPosition];
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (writeCharacteristic == null || mBluetoothGatt == null) {
            sendFailAndReconnect(mCurPosition);
            return;
        }
        Log.d(TAG, "get door record");
        mCurCmd = CMD_RECORD_NEW_ENCRYPT;
        if (mRecordInfosNew != null) {
            mRecordInfosNew.clear();
        } else {
            mRecordInfosNew = new ArrayList<RecordInfo>();

        }
        // Cleared here so the first page is parsed alone.
        mRecordDecryptData.clear();
        if (mByteArrs != null) {
            mByteArrs.clear();
        } else {
            mByteArrs = new ArrayList<byte[]>();
        }
        // Built as A6 00 06 22, length 9, type, eight zero bytes, checksum.
        byte[] commondData = composeRecordCommandData(type);
        try {
            commondData = Utils.Encrypt(commondData, Utils.getKey(setAppUID(), mLocal[mCurPosition]));
            sendFrameData(commondData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the multi-frame send 100 ms later on the main thread.
     */
    private void sendMulitFrameDelay(final byte[] composeData, final int encrypt) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setMultiFrame(composeData, encrypt);
            }
        }, 100);
    }

    /**
     * Splits a message into 16-byte chunks, each wrapped into an 18-byte frame, queues them in
     * mSendData, and writes the first; the write callbacks send the rest. Example for 18 bytes:
     * two frames, the first marked 0x51 with 16 bytes, the second marked 2 + 129 = 131 with the
     * last 2 bytes and zero fill.
     */
    private void setMultiFrame(byte[] composeData, int encrypt) {
        Log.d(TAG, "setMultiFrame");
        mSendData.clear();
        int len = composeData.length;
        int frameCount = 0;
        // Ceiling division: 32 bytes give 2 frames, 33 give 3.
        if (len % FRAME_LENGTH == 0) {
            frameCount = len / FRAME_LENGTH;
        } else {
            frameCount = len / FRAME_LENGTH + 1;
        }
        for (int i = 0; i < frameCount; i++) {
            int startIndex = i * FRAME_LENGTH;
            if (i < frameCount - 1) {
                byte[] openData = new byte[DATA_MAX_LEN];
                openData[0] = TRANSLATE_BYTE;
                openData[1] = (byte) encrypt;
                for (int j = startIndex; j < startIndex + FRAME_LENGTH; j++) {
                    openData[j - startIndex + 2] = composeData[j];
                }
                mSendData.add(openData);
            } else {
                byte[] openData = new byte[DATA_MAX_LEN];
                // Final-frame marker: remaining byte count + 0x80 + 1, negative as a signed byte.
                openData[0] = (byte) ((len - (frameCount - 1) * FRAME_LENGTH) + TRANSLATE_END + 1);
                openData[1] = (byte) encrypt;
                for (int j = startIndex; j < len; j++) {
                    openData[j - startIndex + 2] = composeData[j];
                }
                mSendData.add(openData);
            }
        }
        // The rest of the queue is drained by onCharacteristicWrite, one frame per completed
        // write.
        byte[] openData = mSendData.poll();
        if (openData != null) {
            writeCharacteristic.setValue(openData);
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            boolean isSuccess = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
            // A refused first write closes the link and every slot with the same address, then
            // broadcasts state 21.
            if (!isSuccess) {
                Log.d(TAG, "setMultiFrame writeCharacteristic return false");
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                for (int i = 0 ; i < mGatts.length; i++)
                {
                    BluetoothGatt gatt = mGatts[i];
					if (gatt != null && gatt.getDevice().getAddress().equals(mBluetoothGatt.getDevice().getAddress()))
					{
						gatt.close();
						mGatts[i] = null;
					}
                }
                sendRespond(21, mCurPosition);
                MyApplication.BleState = 21;
            }
        }
    }

    /**
     * Record request before encryption; the type is the first of nine payload bytes.
     */
    private byte[] composeRecordCommandData(int type) {
        ArrayList<Byte> dataList = new ArrayList<Byte>();
        dataList.add((byte) 0xA6);
        dataList.add((byte) 0x00);
        dataList.add((byte) 0x06);
        dataList.add((byte) 0x22);
        int len = dataList.size();
        dataList.add((byte) type);
        dataList.add((byte) 0x00);
        dataList.add((byte) 0x00);
        dataList.add((byte) 0x00);
        dataList.add((byte) 0x00);
        dataList.add((byte) 0x00);
        dataList.add((byte) 0x00);
        dataList.add((byte) 0x00);
        dataList.add((byte) 0x00);
        // dataLen is 9: the type plus eight zero bytes.
        int dataLen = dataList.size() - len;
        dataList.add(len, (byte) dataLen);
        int sum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            sum += dataList.get(i);
        }
        dataList.add((byte) sum);
        byte[] data = new byte[dataList.size()];
        for (int i = 0; i < dataList.size(); i++) {
            data[i] = dataList.get(i);
        }
        return data;
    }

    /**
     * Device side of the key input: the MAC pairs are reversed, so AA:BB:CC:DD:EE:FF gives FF EE
     * DD CC BB AA.
     */
    private byte[] gennerateDeviceSecretKey() {
        byte[] macByte;
        if (mBluetoothGatt == null) {
            macByte = new byte[8];
        } else {
            String[] macAddress = mBluetoothGatt.getDevice().getAddress().split(":");
            macByte = new byte[macAddress.length];
            for (int i = 0; i < macAddress.length; i++) {
                int macInt = Integer.parseInt(macAddress[i], 16);
                macByte[macAddress.length - i - 1] = (byte) macInt;
            }
        }
        return macByte;
    }

    /**
     * Sends the encrypted password check; the reply is read by resolve0x80 and broadcast as a
     * boolean "response".
     */
    public void validPassword(String password, int position) {
        Log.d(TAG, "validPassword position: " + position);
        boolean isSuccess = initCharacteristic(position);
        if (!isSuccess) {
            return;
        }
        if (writeCharacteristic == null || mBluetoothGatt == null) {
            Log.d(TAG, "writeCharacteristic is null");
            sendFailAndReconnect(mCurPosition);
            return;
        }
        Log.d(TAG, "open door:" + mBluetoothGatt.getDevice().getAddress());
        mCurCmd = CMD_VALID_PASSWORD;
        // The password goes in as its byte length followed by its bytes, with the length byte
        // counted inside the frame length.
        byte[] composeData = composeValidPassword(password);
        Utils.printFrame(composeData);
        try {
            composeData = Utils.Encrypt(composeData, Utils.getKey(setAppUID(), mLocal[mCurPosition]));
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendFrameData(composeData);
    }

    private byte[] composeValidPassword(String password) {
        // getBytes uses the platform default charset, which is UTF-8 on Android, so non-ASCII
        // digits take more than one byte.
        byte[] pwdData = password.getBytes();
		ArrayList<Byte> dataList = new ArrayList<Byte>();
		dataList.add((byte) 0xA6);
		dataList.add((byte) 0x00);
		dataList.add((byte) 0x06);
		dataList.add((byte) 0x31);
		int len = dataList.size();
		dataList.add((byte) pwdData.length);
		for (int i = 0; i < pwdData.length; i++)
        {
            dataList.add(pwdData[i]);
        }
        // For "1234" the frame length is 5: one password-length byte plus four bytes.
        int dataLen = dataList.size() - len;
        dataList.add(len, (byte) dataLen);
        int sum = 0;
        for (int i = 0; i < dataList.size(); i++)
        {
            sum += dataList.get(i);
        }
        dataList.add((byte) sum);
        byte[] data = new byte[dataList.size()];
        for (int i = 0; i < dataList.size(); i++) {
            data[i] = dataList.get(i);
        }
        return data;
    }

	/**
	 * Decrypted user-list blocks for the current request; every block held here is parsed on each
	 * resoloveUserInfo call.
	 */
	private ArrayList<byte[]> mMultiFrameData = new ArrayList<byte[]>();
	/**
	 * Cleared by requestUserInfo; resoloveUserInfo only logs its size.
	 */
	private ArrayList<UserInfo> mUserInfos = new ArrayList<UserInfo>();
	/**
	 * User list sent in each broadcast; requestUserInfo and requestNextRecord clear it.
	 */
	private ArrayList<UserInfo> mNextUserInfos = new ArrayList<UserInfo>();

	/**
	 * Handles replies to the encrypted user-management commands: frames are gathered in originData
	 * until the final one, then decrypted as one message, checked, and routed by mCurCmd after the
	 * quit and error opcodes are tested.
	 */
	private void parseDataNew(byte[] lastData) {
        Log.d(TAG, "parseDataNew cmd: " + mCurCmd);
        Intent intent = new Intent("android.intent.action.user_manager");
        // originData is cleared by sendFrameData, so only frames that arrive after the last send
        // are joined here.
        originData.add(lastData);

        // Nothing happens until the final frame (negative first byte) arrives.
        if (lastData[0] < 0) {
            byte[] decroptData = resolveData(originData);
            originData.clear();
            Utils.printFrame(decroptData);
            if (decroptData == null || !Utils.isFrameValid(decroptData)) {
                Log.d(TAG, "frame valid");
                sendFailResponse();
                return;
            }
            if (decroptData != null) {
				// A quit reply is broadcast as "quit_manager" whatever command was running.
				if (decroptData[3]==RETURN_QUIT_MANAGER) {
					Log.d(TAG, "key return exit");
					Utils.printFrame(decroptData);
					Log.d(TAG, "quit");
					intent.putExtra("quit_manager", true);
					mContext.sendBroadcast(intent);
					return;
				}

				if (decroptData[3] == KEY_RETURN_ERROR) {
					intent.putExtra("enter_admin", decroptData[5]);
					mContext.sendBroadcast(intent);
					return;
				}
			}

            // Each case broadcasts on "android.intent.action.user_manager"; what goes in
            // "response" depends on the command.
            switch (mCurCmd) {
                case CMD_VALID_PASSWORD:
                    Log.d(TAG, "CMD_VALID_PASSWORD");
                    boolean isSuccess = resolve0x80(decroptData);
                    intent.putExtra("response", isSuccess);
                    mContext.sendBroadcast(intent);
                    break;
                case CMD_REQUEST_USER_INFO:
                case CMD_REQUEST_NEXT_USER_INFO:
                    resoloveUserInfo(decroptData);
                    break;
                case CMD_ADD_USER_INFO:
                case CMD_DELETE_USER_INFO:

                case CMD_MODIFY_USER_INFO:
                    isSuccess = resolve0x80(decroptData);
                    intent.putExtra("response", isSuccess);
                    mContext.sendBroadcast(intent);
                    break;
                case CMD_REQUEST_ABILITY:
                    Log.d(TAG, "CMD_REUQEST_ABLITY");
					// Only a reply with the ability opcode is accepted; its byte 5 is broadcast as
					// a byte.
					if ((decroptData[3]&0xFF) == COMMAND_REQUEST_ABILITY_RETURN) {
						byte re = resolveAblity(decroptData);
						intent.putExtra("response", re);
						mContext.sendBroadcast(intent);
						return;
					}else{
						sendFailResponse();
					}
                    break;
                case CMD_QUIT_MANAGER:
                    Log.d(TAG, "parseData quitLogin");
                    break;
                case CMD_REQUEST_ADD_CARD:
                    Log.d(TAG, "CMD_REUQEST_ADD_CARD");
                    byte[] data = resolveRequestAddCard(decroptData);
                    Utils.printFrame(data);
                    // Clears all pending handler work, including any timeout armed for this
                    // request.
                    mHandler.removeCallbacksAndMessages(null);
                    if (data != null && data.length > 6) {
                        int response = data[5]&0xFF;
                        intent.putExtra("response_flag", response);
                        StringBuffer sb = new StringBuffer();
                        CardNumInfo info = new CardNumInfo();
                        // Byte 5 is the status flag, byte 6 the card length, and the card number
                        // is that many bytes from byte 7 in hex: a length of 4 gives 8 hex
                        // characters.
                        info.setLength(data[6]);
                        for (int i = 7; i < data[6] + 7 && i < data.length; i ++)
                        {
                            sb.append(String.format("%02x", data[i]&0xff));
                        }
                        Log.d(TAG, "card id: " + sb.toString());
                        info.setCardNum(sb.toString());
                        intent.putExtra("response_data", info);
                        mContext.sendBroadcast(intent);
                    }
                    break;
                // Finger replies carry the status in byte 5 and a four-byte id in bytes 6 to 9,
                // sent as 8 hex characters.
                case CMD_REQUEST_ADD_FINGER:
                    byte[] fingerData = resolveRequestAddFinger(decroptData);
                    if (fingerData != null) {
                        int response = fingerData[5]&0xFF;
                        intent.putExtra("response_flag", response);
                        StringBuffer sb = new StringBuffer();
                        for (int i = 6; i < 10; i ++)
                        {
                            sb.append(String.format("%02x", fingerData[i]&0xff));
                        }
                        Log.d(TAG, "finger id: " + sb.toString());
                        intent.putExtra("response_data", sb.toString());
                        mContext.sendBroadcast(intent);
                    }
                    break;
                // Only the status byte 5 is sent, read as a signed byte, unlike the card and
                // finger cases.
                case CMD_REQUEST_ADD_PASSWORD:
                    byte[] passwordData = resolveRequestAddPassword(decroptData);
                    if (passwordData != null) {
                        int response = passwordData[5];
                        intent.putExtra("response_flag", response);
                        mContext.sendBroadcast(intent);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Frames of the current reply; sendFrameData clears it before each send.
     */
    private ArrayList<byte[]> originData = new ArrayList<>();

    /**
     * Decrypts one frame's payload with the device-side key; reading byte 4 of the result makes a
     * result shorter than five bytes throw, giving null.
     */
    private byte[] resoloveData(byte[] lastData) {
        Log.d(TAG, "resoloveData");
        byte[] bs;
        try {
            Utils.printFrame(lastData);
            byte[] realData = new byte[18];
            byte[] d1 = lastData;
            if (d1[0]<0) {

                // 计算出总共几次
                for (int j = 2; j < Utils.intToBinary(d1[0])+1; j++) {
                    realData[j - 2] = d1[j];
                }
            } else {
                for (int j = 2; j < d1.length; j++) {
                    realData[j - 2] = d1[j];
                }
            }
            Utils.printFrame(realData);
            bs = Utils.Decrypt(realData, Utils.getKey(gennerateDeviceSecretKey(), mLocal[mCurPosition]));
            Utils.printFrame(bs);
            Log.d(TAG, "length: " + lastData.length);
            byte paload = bs[4];
        } catch (Exception e) {
            e.printStackTrace();
            bs = null;
        }
        return bs;
    }

    /**
     * Joins the payloads of all gathered frames and decrypts them with the device-side key; any
     * exception gives null, which parseDataNew reports as a failure.
     */
    private byte[] resolveData(ArrayList<byte[]> lastData)
    {
        int len = lastData.size();
        ArrayList<Byte> realDataList = new ArrayList<Byte>();
        for (int i = 0; i < len; i++) {
            byte[] d = lastData.get(i);
            if (d[0] < 0) {
                // 计算出总共几次
                for (int j = 2; j < Utils.intToBinary(d[0]) + 1; j++) {
                    realDataList.add(d[j]);
                }
            } else {
                for (int j = 2; j < d.length; j++) {
                    realDataList.add(d[j]);
                }
            }
        }
        Byte[] realDataByte = new Byte[realDataList.size()];
        realDataList.toArray(realDataByte);

        int length = realDataByte.length;
        byte[] bs;
		try {
			byte[] realData = new byte[realDataByte.length];
			for (int i = 0; i < realDataByte.length; i++) {
				realData[i] = realDataByte[i];
			}
			byte[] macByte = gennerateDeviceSecretKey();
			bs = Utils.Decrypt(realData, Utils.getKey(macByte, mLocal[mCurPosition]));
		} catch (Exception e) {
			e.printStackTrace();
			bs = null;
		}
        return bs;
	}

    /**
     * Decrypted record blocks for the current page set; getRecordNewEncrypt and
     * requestNextUnlockRecord clear it.
     */
    private ArrayList<byte[]> mRecordDecryptData = new ArrayList<>();

	/**
	 * Success when byte 6 equals RETURN_0x80_SUCCESS (1); a frame too short for byte 6 throws and
	 * gives false.
	 */
	private boolean resolve0x80(byte[] lastData) {
		Log.d(TAG, "resolve0x80");
		try {
            Utils.printFrame(lastData);
			Log.d(TAG, "length: " + lastData.length);
			byte paload = lastData[4];
            return lastData[6] == RETURN_0x80_SUCCESS;
        } catch (Exception e) {
			e.printStackTrace();
            return false;
        }
	}

	/**
	 * Starts an encrypted user-list request of the given type, clearing all list buffers first;
	 * replies go through parseDataNew to resoloveUserInfo, and later pages come from
	 * requestNextRecord.
	 */
	public void requestUserInfo(int type, int position)
	{
		Log.d(TAG, "requestUserInfo");
		boolean isSuccess = initCharacteristic(position);
        if (!isSuccess) {
            return;
        }
		if (writeCharacteristic == null || mBluetoothGatt == null) {
			sendFailAndReconnect(mCurPosition);
			return;
		}
		mMultiFrameData.clear();
		mByteArrs.clear();
		mUserInfos.clear();
		mNextUserInfos.clear();
		mCurCmd = CMD_REQUEST_USER_INFO;
		byte[] composeData = composeRequstUserInfo(type);
		Utils.printFrame(composeData);
		try {
			composeData = Utils.Encrypt(composeData, Utils.getKey(setAppUID(), mLocal[mCurPosition]));
		} catch (Exception e) {
			e.printStackTrace();
		}
		sendFrameData(composeData);
	}

    /**
     * One-byte payload with opcode 0x34.
     */
    private byte[] composeRequstUserInfo(int type) {
        byte[] data = new byte[1];
        data[0] = (byte) type;
        return composeSendData(0x34, data);

    }

    /**
     * Parses each user block in mMultiFrameData into UserInfo entries and broadcasts the whole
     * list, with "record_end" true when the newest block carries opcode 0x36.
     */
    private void resoloveUserInfo(byte[] lastData) {
        try {

            Utils.printFrame(lastData);
            mMultiFrameData.add(lastData);

            Log.d(TAG, "return end: " + lastData[3]);
            for (int i = 0; i < mMultiFrameData.size(); i++) {
                byte[] frameData = mMultiFrameData.get(i);
                Utils.printFrame(frameData);
                int command = frameData[3]&0xff;
                // A block with any other opcode ends parsing without a broadcast.
                if (command != 0x35 && command != 0x36) {
                    return;
                }
                // Byte 4 is the unsigned payload length and the payload starts at byte 5.
                int len = frameData[4]&0xFF;
                Log.d(TAG, "resoloveUserInfo data len: " + len);
                byte[] resolveData = new byte[len];
                for (int j = 5; j < len + 5; j ++)
                {
                    resolveData[j - 5] = frameData[j];
                }
                byte[] data = resolveData;
                Utils.printFrame(data);
                // A payload starting with 0 adds no users from this block.
                if (data[0] == 0) {
                    continue;
                }
                String name = "";
                UserInfo info = new UserInfo();
                // Each user entry takes 27 bytes from j: type at j, id in j+2 and j+3, name length
                // at j+4, name from j+5 and six address bytes at j+21 to j+26.
                for (int j = 1; j <= len - 1; ) {
                    info = new UserInfo();
                    info.setType(data[j]);
                    byte[] IdDate = new byte[2];
                    IdDate[0] = data[j + 2];
                    IdDate[1] = data[j + 3];

                    String id = String.format("%4s",
                            Long.toString(Utils
                                    .unsigned2BytesToInt(
                                            IdDate, 0)))
                            .replace(" ", "0");
                    info.setUserId(id);

                    int nameLen = data[j + 4];
                    int startIndex = j + 5;
                    // A negative name length or a name running past the payload stops parsing this
                    // block.
                    if (nameLen < 0 || startIndex + nameLen > data.length) {
                        break;
                    }
                    name = Utils.byte2String(data, startIndex, startIndex + nameLen);
                    Log.d(TAG, "resoloveUserInfo name: " + name);
                    info.setUserName(name);

                    StringBuilder sb = new StringBuilder();
                    // The six bytes are turned into a 12-character hex string.
                    for (int index = j + 21; index < j + 21 + 6; index++)
                    {
                        sb.append(String.format("%02x", data[index]&0xff));
                    }
                    info.setMacAddress(sb.toString());
                    // The numeric id is the displayed id plus one.
                    info.setId(Integer.parseInt(id) + 1);

                    mNextUserInfos.add(info);
                    j += 26;
					j += 1;
				}
			}

			int c = lastData[3] & 0xFF;
			Log.d(TAG, "user length： " + mUserInfos.size());
			Intent intent = new Intent("android.intent.action.user_manager");

			// Only the 0x36 opcode marks the last page.
			if (c == COMMAND_USER_INFO_RETURN_END)
			{
				intent.putExtra("record_end", true);
			}
			else
			{
				intent.putExtra("record_end", false);
			}
			// Sends the whole list collected so far, which grows across blocks of the same
			// request.
			intent.putExtra("response", mNextUserInfos);
			mContext.sendBroadcast(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a user with a name and a secret: type 0 sends the password as text, type 2 as hex
	 * pairs; the reply is read by resolve0x80.
	 */
	public void addUserInfo(int type, String lockName, String password, int position)
	{
		Log.d(TAG, "addUserInfo type: " + type + " name: " + lockName + " position: " + position);

        boolean isSuccess = initCharacteristic(position);
        if (!isSuccess) {
            return;
        }
        if (writeCharacteristic == null || mBluetoothGatt == null) {
            sendFailAndReconnect(mCurPosition);
            return;
        }
        mCurCmd = CMD_ADD_USER_INFO;
        byte[] composeData = composeAddUserInfo(type, lockName, password);
        Utils.printFrame(composeData);
        try {
            composeData = Utils.Encrypt(composeData, Utils.getKey(setAppUID(), mLocal[mCurPosition]));
            Log.d(TAG, "En");
            Utils.printFrame(composeData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendFrameData(composeData);
    }

    /**
     * Adds a card user from a CardNumInfo; only type 1 carries the card bytes.
     */
    public void addUserInfo(int type, String lockName, CardNumInfo info, int position)
    {
        Log.d(TAG, "addUserInfo type: " + type + " name: " + lockName + " passwrod: " + info.getCardNum() + " position: " + position);

        boolean isSuccess = initCharacteristic(position);
        if (!isSuccess) {
            return;
        }
        if (writeCharacteristic == null || mBluetoothGatt == null) {
            sendFailAndReconnect(mCurPosition);
            return;
        }
        mCurCmd = CMD_ADD_USER_INFO;
        byte[] composeData = composeAddUserInfo(type, lockName, info);
        Utils.printFrame(composeData);
        try {
            composeData = Utils.Encrypt(composeData, Utils.getKey(setAppUID(), mLocal[mCurPosition]));
            Log.d(TAG, "En");
            Utils.printFrame(composeData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendFrameData(composeData);
    }

	/**
	 * Payload: type, 0x00, name length, the name padded with zeros to 16 bytes, then the type's
	 * secret. A name longer than 16 bytes is sent whole with no padding.
	 */
	private byte[] composeAddUserInfo(int type, String lockName, String password)
	{
        Log.d(TAG, "composeAddUserInfo type" + type + " lockName: " + lockName);
		ArrayList<Byte> dataList = new ArrayList<Byte>();
		dataList.add((byte) type);
		dataList.add((byte) 0x00);
        byte[] lockByte = lockName.getBytes();
		dataList.add((byte) lockByte.length);
        int lockNameLen = lockByte.length;
		for (int i = 0; i < lockByte.length; i++)
		{
		    dataList.add(lockByte[i]);
		}
		// Pads the name field to 16 bytes, so for a 5-byte name eleven zeros follow.
		for (int i = 0; i < 16 - lockNameLen; i++)
        {
            dataList.add((byte) 0x00);
        }
        byte[] passwordByte = password.getBytes();
        // Type 0: password length, password bytes and zero padding to 12 bytes.
        if (type == 0x00)
        {
            dataList.add((byte) passwordByte.length);
            for (int i = 0; i < passwordByte.length; i++)
            {
                dataList.add(passwordByte[i]);
            }
            for (int i = 0; i < 12 - passwordByte.length; i++)
            {
                dataList.add((byte) 0x00);
            }
        }
        else if (type == 0x02)
        {
            // Type 2: the password string is read as hex pairs, so "0a1b" becomes 0A 1B; any other
            // type adds nothing after the name.
            for (int i = 0; i < password.length(); i += 2)
            {
                Log.d(TAG, "index : " + i + " byte: " + (int) (byte) Integer.parseInt(password.substring(i, i + 2), 16));
                dataList.add((byte) Integer.parseInt(password.substring(i, i + 2), 16));
            }
        }
		byte[] data = new byte[dataList.size()];
		for (int i = 0; i < dataList.size(); i ++)
		{
			data[i] = dataList.get(i);
		}
		return composeSendData(0x33, data);
	}

    /**
     * Card variant: length byte, that many bytes parsed from hex pairs of the card number, zero
     * padding to 8 bytes.
     */
    private byte[] composeAddUserInfo(int type, String lockName, CardNumInfo info)
    {
        String password = info.getCardNum();
        int length = info.getLength();
        Log.d(TAG, "composeAddUserInfo type" + type + " lockName: " + lockName + " password: " + password);
        ArrayList<Byte> dataList = new ArrayList<Byte>();
        dataList.add((byte) type);
        dataList.add((byte) 0x00);
        byte[] lockByte = lockName.getBytes();
        dataList.add((byte) lockByte.length);
        int lockNameLen = lockByte.length;
        for (int i = 0; i < lockByte.length; i++)
        {
            dataList.add(lockByte[i]);
        }
        for (int i = 0; i < 16 - lockNameLen; i++)
        {
            dataList.add((byte) 0x00);
        }
        byte[] passwordByte = password.getBytes();
        // Only type 1 adds the card field; other types end after the name.
        if (type == 0x01)
        {
            dataList.add((byte) length);
            for (int i = 0; i < length; i ++)
            {
                int d1 = Integer.parseInt(password.substring(i * 2, (i+1) * 2), 16);
                Log.d(TAG, "d1:"+d1);
                dataList.add((byte) d1);
            }
            for (int i = 0; i < 8 - length; i++)
            {
                dataList.add((byte) 0x00);
            }
        }
        byte[] data = new byte[dataList.size()];
        for (int i = 0; i < dataList.size(); i ++)
        {
            data[i] = dataList.get(i);
        }
        return composeSendData(0x33, data);
    }

    /**
     * Deletes the user with a four-digit id; the reply is read by resolve0x80.
     */
    public void deleteUserInfo(int type, String id, int position)
	{
		Log.d(TAG, "deleteUserInfo id: " + id + " type: " + type + " position:" + position);
        boolean isSuccess = initCharacteristic(position);
        if (!isSuccess) {
            return;
        }

        if (writeCharacteristic == null || mBluetoothGatt == null) {
            sendFailAndReconnect(mCurPosition);
            return;
        }
        Log.d(TAG, "open door:"+mBluetoothGatt.getDevice().getAddress());
        mCurCmd = CMD_DELETE_USER_INFO;
        byte[] composeData = composeDeleteUserInfo(type, id);
        Utils.printFrame(composeData);
        try {
            composeData = Utils.Encrypt(composeData, Utils.getKey(setAppUID(), mLocal[mCurPosition]));
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendFrameData(composeData);
    }

    /**
     * Payload: type, 0x00, 0x01, then the id as two bytes.
     */
    private byte[] composeDeleteUserInfo(int type, String id) {
        Log.d(TAG, "composeDeleteUserInfo: " + id);
        ArrayList<Byte> dataList = new ArrayList<Byte>();
        dataList.add((byte) type);
        dataList.add((byte) 0x00);
        dataList.add((byte) 0x01);
        // Each half of the id is read as a decimal number: "0105" gives bytes 1 and 5.
        int id0 = Integer.valueOf(id.substring(0, 2));
        int id1 = Integer.valueOf(id.substring(2, 4));
		dataList.add((byte) id0);
		dataList.add((byte) id1);
		byte[] data = new byte[dataList.size()];
        for (int i = 0; i < dataList.size(); i++) {
            data[i] = dataList.get(i);
        }
        return composeSendData(0x38, data);
    }

    /**
     * Renames the user with a four-digit id; the reply is read by resolve0x80.
     */
    public void modifyUserInfo(int type, String id, String name, int position)
	{
		Log.d(TAG, "modifyUserInfo type： " + type + " id: " + id + " name: " + name + " position: " + position + " cmd: 39");
        boolean isSuccess = initCharacteristic(position);
        if (!isSuccess) {
            return;
        }
        if (writeCharacteristic == null || mBluetoothGatt == null) {
            sendFailAndReconnect(mCurPosition);
            return;
        }
        Log.d(TAG, "open door:"+mBluetoothGatt.getDevice().getAddress());
        mCurCmd = CMD_MODIFY_USER_INFO;
        byte[] composeData = composeModifyUserInfo(type, id, name);
        Utils.printFrame(composeData);
        try {
            composeData = Utils.Encrypt(composeData, Utils.getKey(setAppUID(), mLocal[mCurPosition]));
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendFrameData(composeData);
    }

    /**
     * Payload: type, 0x00, the two decimal halves of the id, name length and the name padded to 16
     * bytes, with opcode 0x37.
     */
    private byte[] composeModifyUserInfo(int type, String id, String name) {
        ArrayList<Byte> dataList = new ArrayList<Byte>();
        dataList.add((byte) type);
        dataList.add((byte) 0x00);
        dataList.add((byte) Long.parseLong(id.substring(0, 2)));
        dataList.add((byte) Long.parseLong(id.substring(2, 4)));
        byte[] nameByte = name.getBytes();
        int nameLen = nameByte.length;
        dataList.add((byte) nameLen);
        for (int i = 0; i < nameLen; i++) {
            dataList.add(nameByte[i]);
        }
        for (int i = 0; i < 16 - nameLen; i++) {
            dataList.add((byte) 0x00);
        }

        byte[] data = new byte[dataList.size()];
        for (int i = 0; i < dataList.size(); i++) {
            data[i] = dataList.get(i);
        }
        return composeSendData(0x37, data);
    }

    /**
     * Asks the lock for its ability byte; the reply goes to parseDataNew, which broadcasts byte 5
     * of it.
     */
    public void requestAblity(int reserved, int position) {
        Log.d(TAG, "requestAblity reserverd: " + reserved + " position: " + position);
        boolean isSuccess = initCharacteristic(position);
        if (!isSuccess) {
            return;
        }

        if (writeCharacteristic == null || mBluetoothGatt == null) {
            sendFailAndReconnect(position);
            return;
        }
        Log.d(TAG, "open door:" + mBluetoothGatt.getDevice().getAddress());
        mCurCmd = CMD_REQUEST_ABILITY;
        byte[] composeData = composeAbility(reserved);
        Utils.printFrame(composeData);
        try {
			composeData = Utils.Encrypt(composeData, Utils.getKey(setAppUID(), mLocal[mCurPosition]));
		} catch (Exception e) {
            e.printStackTrace();
        }
        sendFrameData(composeData);
    }


    /**
     * One-byte payload with opcode 0x4A: for 0 the frame is A6 00 06 4A 01 00 with checksum 0xF7.
     */
    private byte[] composeAbility(int reserved)
	{
		byte[] data = new byte[1];
		data[0] = (byte) reserved;
		return composeSendData(0x4A, data);
	}

	/**
	 * Returns byte 5 of the decrypted reply, or 0 if the frame is too short.
	 */
	private byte resolveAblity(byte[] lastData) {
		Log.d(TAG, "resolveAblity");
		byte[] decryptData = lastData;
		try {
            Utils.printFrame(decryptData);
			byte reserved = decryptData[5];
			return reserved;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Asks for the lock's text version with one plain 18-byte frame; replies are gathered by the
	 * CMD_REQUEST_BLE_VERSION branch of parseData.
	 */
	public void requestBluetoothVersion(int position)
	{
        boolean isSuccess = initCharacteristic(position);
        if (!isSuccess) {
            return;
        }
		if (writeCharacteristic == null || mBluetoothGatt == null) {
			sendFailAndReconnect(position);
		}
		else {
			Log.d(TAG, "open door:" + mBluetoothGatt.getDevice().getAddress());
			mCurCmd = CMD_REQUEST_BLE_VERSION;
			versionByte.clear();
			// First byte 0x81 is the final-frame marker for an empty payload (0 + 0x80 + 1),
			// followed by 0x05, the value parseData checks in byte 1 of the replies.
			byte[] openData = new byte[18];
			openData[0] = (byte) 0x81;
			openData[1] = (byte) 0x05;
			Utils.printFrame(openData);
			writeCharacteristic.setValue(openData);
			mBluetoothGatt.writeCharacteristic(writeCharacteristic);
		}
	}

	/**
	 * Starts adding a card; the reply is read in parseDataNew.
	 */
	public void requestAddCard(byte reserved, int position)
	{
		Log.d(TAG, "requestAddCard");
		boolean isSuccess = initCharacteristic(position);
		if (!isSuccess) {
			return;
		}

		if (writeCharacteristic == null || mBluetoothGatt == null) {
			sendFailAndReconnect(position);
			return;
		}
		else {
			mCurCmd = CMD_REQUEST_ADD_CARD;
			byte[] data = new byte[1];
			data[0] = reserved;
			byte[] composeData = composeSendData(0x4f, data);
			try {
				composeData = Utils.Encrypt(composeData, Utils.getKey(setAppUID(), mLocal[mCurPosition]));
				sendFrameData(composeData);
				// Removes the timeout just armed by sendFrameData, so this request waits without
				// the 4000 ms limit.
				mHandler.removeCallbacks(mTimeOutRunnable);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Returns the decrypted frame unchanged after logging it.
	 */
	private byte[] resolveRequestAddCard(byte[] lastData)
	{
		Log.d(TAG, "resolveRequestAddCard");
		byte[] decryptData = lastData;
		try {
            Utils.printFrame(decryptData);
		} catch (Exception e) {
			e.printStackTrace();
			decryptData = null;
		}
		return decryptData;
	}

	/**
	 * Starts adding a fingerprint with opcode 0x51; unlike requestAddCard, the reply timeout stays
	 * armed.
	 */
	public void requestAddFinger(byte reserved, int position)
	{
		Log.d(TAG, "requestAddCard");
		boolean isSuccess = initCharacteristic(position);
		if (!isSuccess) {
			return;
		}

		if (writeCharacteristic == null || mBluetoothGatt == null) {
			sendFailAndReconnect(position);
		}
		else {
			mCurCmd = CMD_REQUEST_ADD_FINGER;
			byte[] data = new byte[1];
			data[0] = reserved;
			byte[] composeData = composeSendData(0x51, data);
			try {
				composeData = Utils.Encrypt(composeData, Utils.getKey(setAppUID(), mLocal[mCurPosition]));
				sendFrameData(composeData);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private byte[] resolveRequestAddFinger(byte[] lastData)
	{
		Log.d(TAG, "resolveRequestAddFinger");
		byte[] decryptData = lastData;
		try {
            Utils.printFrame(decryptData);
		} catch (Exception e) {
			e.printStackTrace();
			decryptData = null;
		}
		return decryptData;
	}

	/**
	 * Starts adding a password with opcode 0x53; the reply status is broadcast by parseDataNew.
	 */
	public void requestAddPassword(byte reserved, int position)
	{
		Log.d(TAG, "requestAddCard");
		boolean isSuccess = initCharacteristic(position);
		if (!isSuccess) {
			return;
		}

		if (writeCharacteristic == null || mBluetoothGatt == null) {
			sendFailAndReconnect(position);
		}
		else {
			mCurCmd = CMD_REQUEST_ADD_PASSWORD;
			byte[] data = new byte[1];
			data[0] = reserved;
			byte[] composeData = composeSendData(0x53, data);
			try {
				composeData = Utils.Encrypt(composeData, Utils.getKey(setAppUID(), mLocal[mCurPosition]));
				sendFrameData(composeData);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private byte[] resolveRequestAddPassword(byte[] lastData)
	{
		Log.d(TAG, "resolveRequestAddPassword");
		byte[] decryptData = lastData;
		try {
            Utils.printFrame(decryptData);
		} catch (Exception e) {
			e.printStackTrace();
			decryptData = null;
		}
		return decryptData;
	}

	/**
	 * Leaves user management: the flag is cleared before the link check, so it is false even when
	 * the quit frame cannot be sent.
	 */
	public void quitLogin(int position) {
        Log.d(TAG, "quitLogin");
        boolean isSuccess = initCharacteristic(position);
        if (!isSuccess) {
            return;
        }
        // Cleared first, so the app leaves user-management mode whether or not the lock gets the
        // message.
        MyApplication.isInUserManager = false;
        if (writeCharacteristic == null || mBluetoothGatt == null) {
            sendFailAndReconnect(position);
		} else {
			byte[] data = new byte[1];
			data[0] = 0x02;
			byte[] composeData = composeSendData(0x4c, data);

			Utils.printFrame(composeData);
			mCurCmd = CMD_QUIT_MANAGER;
			try {
				byte[] decryptData = Utils.Encrypt(composeData, Utils.getKey(setAppUID(), mLocal[mCurPosition]));
                Utils.printFrame(decryptData);
                sendFrameData(decryptData);
			} catch (Exception e) {
                e.printStackTrace();
            }
		}
	}

	/**
	 * Requests the next page of the user list with a prebuilt frame, clearing the list buffers
	 * first.
	 */
	public void requestNextRecord(int position) {
		Log.d(TAG, "requestNextRecord : " + position);
		boolean isSuccess = initCharacteristic(position);
		if (!isSuccess)
		{
			return;
		}
		if (writeCharacteristic == null || mBluetoothGatt == null) {
            return;
        }
		// The last byte is already the checksum: -90 + 0 + 6 - 128 + 2 + 53 + 1 = -156, whose low
		// byte is 0x64.
		byte[] nextRecrodData = new byte[8];
		nextRecrodData[0] = (byte) 0xA6;
		nextRecrodData[1] = 0x00;
		nextRecrodData[2] = 0x06;
		nextRecrodData[3] = (byte) 0x80;
		nextRecrodData[4] = 0x02;
		nextRecrodData[5] = 0x35;
		nextRecrodData[6] = 0x01;
		nextRecrodData[7] = 0x64;
		Utils.printFrame(nextRecrodData);
		mMultiFrameData.clear();
		mNextUserInfos.clear();
		mByteArrs.clear();
		mCurCmd = CMD_REQUEST_NEXT_USER_INFO;
		try {
			byte[] decryptData = Utils.Encrypt(nextRecrodData, Utils.getKey(setAppUID(), mLocal[mCurPosition]));
            Utils.printFrame(decryptData);
			sendFrameData(decryptData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests the next page of unlock records; resolveRecordsEncrypt appends it to
	 * mRecordInfosNew and delivers the whole list.
	 */
	public void requestNextUnlockRecord(int position) {
		Log.d(TAG, "requestNextRecord : " + position);
		boolean isSuccess = initCharacteristic(position);
		if (!isSuccess)
		{
			return;
		}
		if (writeCharacteristic == null || mBluetoothGatt == null) {
			return;
		}
		// Same layout as requestNextRecord with 0x23 in byte 5; the checksum -90 + 6 - 128 + 2 +
		// 35 + 1 = -174 has low byte 0x52.
		byte[] nextRecrodData = new byte[8];
		nextRecrodData[0] = (byte) 0xA6;
		nextRecrodData[1] = 0x00;
		nextRecrodData[2] = 0x06;
		nextRecrodData[3] = (byte) 0x80;
		nextRecrodData[4] = 0x02;
		nextRecrodData[5] = 0x23;
		nextRecrodData[6] = 0x01;
		nextRecrodData[7] = 0x52;
		Utils.printFrame(nextRecrodData);
		mRecordDecryptData.clear();
		mMultiFrameData.clear();
		mByteArrs.clear();
		mCurCmd = CMD_RECORD_NEXT;
		try {
			byte[] decryptData = Utils.Encrypt(nextRecrodData, Utils.getKey(setAppUID(), mLocal[mCurPosition]));
			Utils.printFrame(decryptData);
			sendFrameData(decryptData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Common start of the encrypted commands: maps the list index to a slot and points the shared
	 * fields at it. Returns false without sending when the index is out of range, when the slot
	 * has no gatt, or when BluetoothManager reports the link disconnected or disconnecting; the
	 * last two also broadcast state 21 and reconnect.
	 */
	private boolean initCharacteristic(int position)
    {
        Log.d(TAG, "initCharacteristic by position");
        keys.clear();
        keys = getExitsKeys();
		if (position >= keys.size() )
		{
			return false;
		}
		mCurPosition = position;
		// Converts the list index to the slot number that indexes the arrays.
		int curPosition = keys.get(mCurPosition).position;
		writeCharacteristic = mWriteCharacteristics[curPosition];
		mBluetoothGatt = mGatts[curPosition];

		if (mBluetoothGatt == null) {
            Log.d(TAG, "initCharacteristic position: " + position + " mBluetoothGatt is null and btReconnect");
			btReconnect(mCurPosition);
			sendRespond(21);
			MyApplication.BleState = 21;
			return false;
		}
		// This check asks under BluetoothProfile.GATT, where openDoor and connnectDevice ask under
		// GATT_SERVER.
		if (manager.getConnectionState(mBluetoothGatt.getDevice(), BluetoothProfile.GATT) == BluetoothProfile.STATE_DISCONNECTED || manager.getConnectionState(mBluetoothGatt.getDevice(), BluetoothProfile.GATT) == BluetoothProfile.STATE_DISCONNECTING) {
            Log.d(TAG, "initCharacteristic position: " + position + " device is disconnect and btReconnect");
            sendRespond(21, position);
			MyApplication.BleState = 21;
			btReconnect(mCurPosition);
			return false;
		}
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        return true;
	}

    /**
     * Wraps a payload as A6 00 06, cmd, length, payload, checksum; the length byte is inserted at
     * index 4 and counts only the payload bytes.
     */
    private byte[] composeSendData(int cmd, byte[] sendData)
    {
		ArrayList<Byte> dataList = new ArrayList<Byte>();
		dataList.add((byte) 0xA6);
		dataList.add((byte) 0x00);
		dataList.add((byte) 0x06);
		dataList.add((byte) cmd);
        int len = dataList.size();
		for (int i = 0; i < sendData.length; i ++)
		{
			dataList.add(sendData[i]);
		}
        int dataLen = dataList.size() - len;
        // The length counts only the payload: a 1-byte payload gives 1.
        dataList.add(len, (byte) dataLen);
		// Sum of all bytes so far, keeping only the low byte when added.
		int sum = 0;
		for (int i = 0; i < dataList.size(); i++)
		{
			sum += dataList.get(i);
		}
        Log.d(TAG, "composeSendData cmd: " + cmd +  " sum: " + sum);
		dataList.add((byte) sum);
		byte[] data = new byte[dataList.size()];
		for (int i = 0; i < dataList.size(); i ++)
		{
			data[i] = dataList.get(i);
		}
		return data;
	}

    /**
     * Sends an encrypted message: up to 16 bytes go as one 18-byte frame now, longer messages go
     * through setMultiFrame 100 ms later. Either way the reply timeout is armed.
     */
    private void sendFrameData(byte[] composeData) {

        // Reply assembly starts empty for each message sent.
        originData.clear();
        Log.d(TAG, "sendFrameData");
        int len = composeData.length;
        byte[] openData = new byte[DATA_MAX_LEN];
        // Longer messages must be split, because one frame holds only FRAME_LENGTH payload bytes.
        if (len > FRAME_LENGTH) {

            sendMulitFrameDelay(composeData, CIPHER_TEXT);

        } else {
            // A 16-byte message gets the marker 16 + 129 = 145, stored as -111, followed by
            // CIPHER_TEXT and the 16 bytes.
            openData[0] = (byte) (len + TRANSLATE_END + 1);
            openData[1] = (byte) CIPHER_TEXT;
            for (int i = 0; i < len; i++) {
                openData[i + 2] = composeData[i];
            }
            Utils.printFrame(openData);
            writeCharacteristic.setValue(openData);
            boolean isSuccess = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
            Log.d(TAG, "send single frame isSuccess: " + isSuccess);
        }
        // Re-arms the reply timeout; the first notification frame cancels it in
        // onCharacteristicChanged.
        mHandler.removeCallbacks(mTimeOutRunnable);
        mHandler.postDelayed(mTimeOutRunnable, TIME_OUT_TIMEMILL);
    }

    /**
     * Fires when no reply frame arrives within TIME_OUT_TIMEMILL and reports a timed-out failure.
     */
    private Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "mTimeOutRunnable");
			sendFailResponse();
			mHandler.removeCallbacks(this);
		}
	};

    /**
     * Broadcasts "response" false with "time_out" true on the user-manager action; btReconnect,
     * parseDataNew and the timeout all use it.
     */
    private void sendFailResponse() {
        Log.d(TAG, "sendFailResponse: ");
        Intent intent = new Intent("android.intent.action.user_manager");
        intent.putExtra("response", false);
        intent.putExtra("time_out", true);
        mContext.sendBroadcast(intent);
    }

    /**
     * Used when a command finds no usable link: broadcasts state 21 and a failed response, then
     * reconnects the given list index.
     */
    private void sendFailAndReconnect(int position) {
        Log.d(TAG, "disconnect");
        sendRespond(21);
        MyApplication.BleState = 21;
        sendFailResponse();
        btReconnect(position);
    }
}
