/*
 * Runs one BLE GATT link to a lock through a single client field. It either scans for the
 * strongest lock by name or connects to a given MAC address, then finds service fff0, reads a
 * 16-byte value from fff1, enables fff2 notifications and hands the link to ThirdLockManager or
 * OldDeviceManager. Outgoing packets queue in mSendData and are written one per
 * onCharacteristicWrite, while incoming packets gather in datas until a negative first byte ends
 * the frame. Commands made before the link is ready wait in commandQueue. Results go out as
 * broadcasts, and every timeout and retry runs on one main-thread Handler.
 */
package com.velvara.bluetoothunlock.Manager.Lock;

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
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.Main.Comand.CommandUtils;
import com.velvara.bluetoothunlock.Main.Comand.CommonCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDB;
import com.velvara.bluetoothunlock.Manager.Interfaces.BaseCommand;
import com.velvara.bluetoothunlock.Manager.Interfaces.IBluetoothManager;
import com.velvara.bluetoothunlock.Utils.LogUtil;
import com.velvara.bluetoothunlock.Utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * GATT callbacks and posted runnables serialize on the class monitor, public synchronized methods
 * use the instance monitor, and datas is guarded by its own monitor.
 */
public class BluetoothLockManager implements IBluetoothManager {
    static {
        // Runs once when the class loads. Assigning a static field that is declared further down
        // is legal here because the block only writes it. The literal yields 16 bytes, one per
        // character.
        String encryptCodeString = "0123456789ABCDEF";
        ENCRYPT_CODE = encryptCodeString.getBytes();
    }

    /**
     * Delays in milliseconds for Handler.postDelayed. TIME_OUT guards service discovery, queued
     * sends and parse failures, and TIME_OUT3 guards connects, MTU changes and multi-packet
     * writes.
     */
    public static final int TIME_OUT = 5000;
    public static final int TIME_OUT2 = 6000;
    public static final int TIME_OUT3 = 10000;
    public static final int TIME_OUT4 = 20000;
    public static final int TIME_OUT5 = 8000;
    /**
     * Sent as the succeeded_info extra by sendMtuChangedResultMessage: success from onMtuChanged,
     * failure from timeOutRunnable.
     */
    public static int MTU_CHANGED_SUCCEEDED = 45454;
    public static int MTU_CHANGED_FAILED = 452454;
    public static byte[] ENCRYPT_CODE;
    /**
     * Per-address link states kept in mConnectedState; an address with no entry reads as
     * DISCONNECTED.
     */
    private static final int CONNECTED = 1;
    private static final int CONNECTING = 2;
    private static final int DISCONNECTED = 3;
    private static final int TIME_OUT_NEXT_COMMAND = 5000;

    /**
     * retryConnect allows this many reconnect attempts. retryCount returns to 0 only after a
     * successful descriptor write or once the limit is hit.
     */
    private static final int MAX_RETRY_COUNT = 10;
    private static final String TAG = "BluetoothLockManager";
    /**
     * Static and set only by init, so every broadcast and connectGatt call depends on init having
     * run first.
     */
    private static Context mContext;
    private static BluetoothAdapter adapter;
    private static BluetoothLockManager manager;
    private static BluetoothManager bluetoothManager;
    /**
     * Commands waiting for a link. connect(BaseCommand) adds them, and onDescriptorWrite,
     * onConnectionStateChange and timeOutToNextCommand drop or send the head.
     */
    private final Queue<BaseCommand> commandQueue = new LinkedBlockingQueue<>();
    /**
     * The one active GATT client. connectDevice, connect(String) and onCharacteristicRead set it,
     * and the disconnect paths null it so that writes check it first.
     */
    private volatile BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic writeCharacteristic, readCharacteristic;
    private boolean isConnecting = false;
    private boolean isConnectByMacAddress = false;
    private BluetoothDevice mCurrentDevice;
    /**
     * Holds the 16 bytes read from the write characteristic after discovery. It feeds key
     * derivation in sendCmd and onCharacteristicChanged and is handed to ThirdLockManager. A
     * shorter read leaves the previous contents in place.
     */
    private byte[] characteristicValue = new byte[16];
    /**
     * Notification packets of the frame still being assembled. Every access locks on the list
     * itself, and each send clears it so that a new reply starts empty.
     */
    private ArrayList<byte[]> datas = new ArrayList<byte[]>();
    /**
     * Session key derived in onDescriptorWrite on the MAC path; sendCmd(BaseCommand) refuses
     * device type 3 commands while it is null.
     */
    private byte[] aesKey;
    /**
     * Packets of the message being written. The head goes out at once, and onCharacteristicWrite
     * writes the next one after each successful write, so only one write is outstanding.
     */
    private LinkedBlockingQueue<byte[]> mSendData = new LinkedBlockingQueue<>();
    /**
     * When true, a clean disconnect in onConnectionStateChange calls retryConnect. The connect
     * path sets it, the disconnect paths clear it, and failed GATT steps set it again.
     */
    private volatile boolean isReconnect = false;
    private volatile int retryCount = 0;
    /**
     * All timeouts, delayed connects and delayed sends post here on the main thread.
     * removeCallbacksAndMessages(null) cancels every one of them at once, including a pending 100
     * ms connect.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean isConnected = false;
    /**
     * Maps a MAC address to CONNECTED, CONNECTING or DISCONNECTED; disconnectAll swaps in a new
     * empty map rather than clearing this one.
     */
    private volatile HashMap<String, Integer> mConnectedState = new HashMap<>();
    /**
     * Strongest valid lock seen in the current scan; startScan resets both fields and
     * mScheduleTimer connects to the winner.
     */
    private BluetoothDevice bestDevice;
    private int bestRssi;
    private boolean isRetryToConnect = false;
    /**
     * Set by setEnableMtuChange and cleared once a result is reported, so each request yields at
     * most one success or failure broadcast.
     */
    private boolean EnableMtuChange = false;
    /**
     * Fires when a GATT step gets no answer in time. It drops queued commands and then retries:
     * during a connect the address is read before disconnect() nulls mBluetoothGatt, otherwise the
     * current device is retried. A pending MTU request is reported as failed. The error broadcast
     * carries key_error 3 and an address that stays empty when no connect was in progress.
     */
    private Runnable timeOutRunnable = new Runnable() {

        @Override
        public void run() {
            mHandler.removeCallbacks(this);
            commandQueue.clear();
            LogUtil.d(TAG, "timeOutRunnable");
            String address = "";
            if (isConnecting && mBluetoothGatt != null) {
                address = mBluetoothGatt.getDevice().getAddress();
                try {
                    disconnect();
                    retryConnect(address);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (mCurrentDevice != null) {
                    retryConnect(mCurrentDevice.getAddress());
                }
            }
            if (EnableMtuChange) {
                EnableMtuChange = false;
                sendMtuChangedResultMessage("", MTU_CHANGED_FAILED);
            }
            Intent intent = new Intent("com.velvara.bluetoothunlock.action.BLEERROR");
            intent.putExtra("key_error", 3);
            intent.putExtra("return_data", address);
            mContext.sendBroadcast(intent);
        }
    };
    /**
     * Fires 10 s after connect(String) opens a link, or 5 s after sendCmds, unless a callback
     * cancelled it first. It cancels all pending Handler work, turns a CONNECTING entry into
     * DISCONNECTED and tears down a connect that is still in progress.
     */
    private Runnable timeOutToNextCommand = new Runnable() {

        @Override
        public void run() {
            LogUtil.d(TAG, "timeOutToNextCommand time mill: " + System.currentTimeMillis());
            mHandler.removeCallbacksAndMessages(null);
            String address = "";
            if (mBluetoothGatt != null) {
                address = mBluetoothGatt.getDevice().getAddress();
            }

            if (getDeviceConnectionState(address) == CONNECTING) {
                updateDeviceConnectionState(address, DISCONNECTED);
            }

            if (isConnecting && mBluetoothGatt != null) {
                try {
                    disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The error broadcast is sent only when isConnecting is false, so a connect still in
            // progress is torn down without one.
            mHandler.removeCallbacks(this);
            // from connect to time out
            if (!isConnecting) {
                Intent intent = new Intent("com.velvara.bluetoothunlock.action.BLEERROR");
                intent.putExtra("key_error", 3);
                intent.putExtra("return_data", address);
                mContext.sendBroadcast(intent);
            }
            // A queued connect command (type 2) re-arms this runnable for 5 s and connects to its
            // address. For any other type, nextCommand polls and sends the entry after it. With an
            // empty queue the current device is connected again.
            BaseCommand command = commandQueue.poll();
            if (command != null) {
                if (command.getType() == 2) {
                    mHandler.postDelayed(this, 5000);
                    connect(command.getMacAddress());
                } else {
                    nextCommand();
                }
            } else if (mCurrentDevice != null) {
                if (mCurrentDevice.getAddress() != null) {
                    connect(mCurrentDevice.getAddress());
                }
            }
        }
    };
    /**
     * Receives every GATT event on a Binder thread, and each handler serializes on the class
     * monitor. Each step starts the next one: connect, discover, read, descriptor write, then
     * writes and notifications.
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            LogUtil.d(TAG, "onConnectionStateChange time mill: " + System.currentTimeMillis()
                    + " mac Address: " + gatt.getDevice().getAddress());
            synchronized (BluetoothLockManager.class) {
                LogUtil.d(TAG, "onConnectionStateChange gatt device name" + gatt.getDevice().getName() + "status: " + status + " new State: " +
                        newState + " isConnected: " + isConnected(gatt.getDevice()));

                // While a bind is in progress, a device already stored in DeviceDB drops every
                // link before this event is handled.
                disconnectInBinding(gatt);

                // A set finish flag swallows this one event and is reset, so the next state change
                // is handled normally.
                if (Ble4thApplication.isFinishFlag) {
                    Ble4thApplication.isFinishFlag = false;
                    return;
                }

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        LogUtil.d(TAG, "onConnectionStateChange GATT_SUCCESS is retry to connect: " + isRetryToConnect);
                        // Waits 50 ms on the callback thread before discovery. It then cancels all
                        // pending Handler work, including the connect timeout, because the
                        // discovery answer now drives progress.
                        sleep(50);
                        gatt.discoverServices();
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler.removeCallbacks(timeOutRunnable);
                    } else {
                        // Connected but with a non-success status: the scan path reports command 1
                        // reason 10, the MAC path reports command 2 reason 11, and the GATT is
                        // closed.
                        if (!isConnectByMacAddress) {
                            sendFailMessage(gatt.getDevice().getAddress(), 1, 10);
                        } else {
                            sendFailMessage(gatt.getDevice().getAddress(), 2, 11);
                        }
                        disconnect(gatt);
                    }
                } else {
                    // Any state other than connected counts as a disconnect. The address is marked
                    // DISCONNECTED and command 3 is broadcast with result true before the status
                    // picks the follow-up.
                    updateDeviceConnectionState(gatt.getDevice().getAddress(), DISCONNECTED);
                    Intent intent = new Intent("action_ble_return_data");
                    intent.putExtra("command", 3);
                    intent.putExtra("return_data", gatt.getDevice().getAddress());
                    intent.putExtra("result_boolean", true);
                    mContext.sendBroadcast(intent);
                    // Clean disconnect: the GATT is released and pending timeouts cancelled. With
                    // isReconnect set the same address is retried; otherwise the head of
                    // commandQueue is removed unsent.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        gatt.close();
                        mBluetoothGatt = null;
                        LogUtil.d(TAG, "onConnectionStateChange disconnect command queue size: " + commandQueue.size() + " is main thread " +
                                (Looper.getMainLooper() == Looper.myLooper()) + " is reconnect: " + isReconnect);
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler.removeCallbacks(timeOutToNextCommand);
                        if (isReconnect) {
                            LogUtil.d(TAG, "onConnectionStateChange isReconnect " + isReconnect);
                            retryConnect(gatt.getDevice().getAddress());
                        } else {
                            LogUtil.d(TAG, "onConnectionStateChange isReconnect: " + isReconnect);
                            commandQueue.poll();
                        }
                    } else if (status == BluetoothGatt.GATT_FAILURE) {
                        // 257: GATT failure
                        disconnect(gatt);
                    } else if (status == 133) {
                        // Status 133 on the scan path only reports command 1 reason 10. On the MAC
                        // path, timeOutRunnable runs after 1 s and retries the address.
                        disconnect(gatt);
                        mHandler.removeCallbacksAndMessages(null);
                        if (!isConnectByMacAddress) {
                            sendFailMessage(gatt.getDevice().getAddress(), 1, 10);
                        } else {
                            mHandler.postDelayed(timeOutRunnable, 1000);
                        }
                    } else if (status == 8) {
                        // Status 8 retries the address at once and also reports command 2 reason
                        // 11, whichever path made the link.
                        disconnect(gatt);
                        mHandler.removeCallbacksAndMessages(null);
                        retryConnect(gatt.getDevice().getAddress());
                        sendFailMessage(gatt.getDevice().getAddress(), 2, 11);
                    } else {
                        // Any other status closes the GATT, blocks the callback thread for 1 s and
                        // connects again; connect itself waits another 100 ms on the Handler.
                        disconnect(gatt);
                        sleep(1000);
                        connect(gatt.getDevice().getAddress());
                    }
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Only an MTU above 100 while a request is pending counts as success. Example: asking
            // for 185 and getting 185 broadcasts MTU_CHANGED_SUCCEEDED at once. Getting 23 leaves
            // the flag set, so the 10 s timeOutRunnable armed below reports failure.
            super.onMtuChanged(gatt, mtu, status);
            LogUtil.d(TAG, "onMtuChanged mtu = " + mtu);
            synchronized (BluetoothLockManager.class) {
                if (mtu > 100 && EnableMtuChange) {
                    EnableMtuChange = false;
                    sendMtuChangedResultMessage(gatt.getDevice().getAddress(), MTU_CHANGED_SUCCEEDED);
                }
                mHandler.removeCallbacksAndMessages(null);
                mHandler.removeCallbacks(timeOutRunnable);
                mHandler.postDelayed(timeOutRunnable, TIME_OUT3 * 1);
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            LogUtil.d(TAG, "onServicesDiscovered");
            synchronized (BluetoothLockManager.class) {
                LogUtil.d(TAG, "onServicesDiscovered time mill: " + System.currentTimeMillis() + " service size: " +
                        gatt.getServices().size());
                disconnectInBinding(gatt);
                // Arms the 5 s timeout before looking up service fff0. Finding both
                // characteristics cancels it again and starts the read of the write
                // characteristic, whose answer continues the chain in onCharacteristicRead.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    LogUtil.d(TAG, "onServicesDiscovered GATT_SUCCESS");
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.removeCallbacks(timeOutRunnable);
                    mHandler.postDelayed(timeOutRunnable, TIME_OUT);
                    // The UUIDs are the 16-bit short ids fff0, fff1 and fff2 on the Bluetooth base
                    // UUID.
                    BluetoothGattService service = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                    if (null != service) {
                        writeCharacteristic = service.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                        readCharacteristic = service.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
                        // With either characteristic missing the link is closed; the 5 s timeout
                        // armed above stays pending and retries when it fires.
                        if (null == writeCharacteristic || null == readCharacteristic) {
                            disconnect(gatt);
                        } else {
                            mHandler.removeCallbacks(timeOutRunnable);
                            gatt.readCharacteristic(writeCharacteristic);
                        }
                    } else {
                        // Without the service the address is retried, taken from the GATT or,
                        // failing that, from mCurrentDevice.
                        if (gatt != null && gatt.getDevice() != null && gatt.getDevice().getAddress() != null) {
                            retryConnect(gatt.getDevice().getAddress());
                        } else {
                            if (mCurrentDevice != null) {
                                retryConnect(mCurrentDevice.getAddress());
                            }
                        }
                    }
                } else {
                    // A failed discovery reports by path, closes the link and sets isReconnect.
                    if (!isConnectByMacAddress) {
                        sendFailMessage(gatt.getDevice().getAddress(), 1, 10);
                    } else {
                        sendFailMessage(gatt.getDevice().getAddress(), 2, 11);
                    }
                    disconnect(gatt);
                    isReconnect = true;
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            LogUtil.d(TAG, "onCharacteristicRead");
            synchronized (BluetoothLockManager.class) {
                // Stores this GATT as the active one, which matters on the scan path where only
                // connectDevice had set it. The first 16 bytes of the read value replace
                // characteristicValue; a null or shorter value keeps the old bytes.
                mHandler.removeCallbacks(timeOutRunnable);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mBluetoothGatt = gatt;
                    byte[] temp = characteristic.getValue();
                    if (temp != null && temp.length >= 16) {
                        System.arraycopy(temp, 0, characteristicValue,
                                0, characteristicValue.length);
                    }
                    LogUtil.d(TAG, "onCharacteristicRead printframe");
                    Util.printFrame(characteristicValue);
                    if (null != readCharacteristic) {
                        // Turns on local delivery for the fff2 characteristic and writes
                        // ENABLE_NOTIFICATION_VALUE to each of its descriptors. onDescriptorWrite
                        // continues once a write is answered, and with no descriptors nothing
                        // further happens here.
                        gatt.setCharacteristicNotification(readCharacteristic, true);
                        List<BluetoothGattDescriptor> descriptors = readCharacteristic
                                .getDescriptors();
                        for (BluetoothGattDescriptor descriptor : descriptors) {
                            descriptor
                                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    } else {
                        if (!isConnectByMacAddress) {
                            sendFailMessage(gatt.getDevice().getAddress(), 1, 10);
                        } else {
                            sendFailMessage(gatt.getDevice().getAddress(), 2, 11);
                        }
                    }
                } else {
                    if (!isConnectByMacAddress) {
                        sendFailMessage(gatt.getDevice().getAddress(), 1, 10);
                    } else {
                        sendFailMessage(gatt.getDevice().getAddress(), 2, 11);
                    }
                    disconnect(gatt);
                    isReconnect = true;
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            LogUtil.d(TAG, "onDescriptorWrite status: " + status + " is connected by mac address: " + isConnectByMacAddress);
            synchronized (BluetoothLockManager.class) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // A successful descriptor write marks the address CONNECTED, resets retryCount
                    // and cancels both timeouts.
                    updateDeviceConnectionState(gatt.getDevice().getAddress(), CONNECTED);
                    retryCount = 0;
                    mHandler.removeCallbacks(timeOutToNextCommand);
                    mHandler.removeCallbacks(timeOutRunnable);
                    // On the scan path, the device type chosen from the device decides which
                    // manager's binding command goes out raw through sendCmd(byte[]). The MAC path
                    // continues in the else branch.
                    if (!isConnectByMacAddress) {
                        int deviceType = Util.getLockDeviceType(mCurrentDevice);
                        Object manager = Ble4thApplication.getInstance().getManager(deviceType);
                        if (manager instanceof ThirdLockManager) {
                            ThirdLockManager thirdLockManager = ((ThirdLockManager) manager);
                            byte[] originKeyCmd = thirdLockManager.getOriginKeyCmd();
                            sendCmd(originKeyCmd);
                        } else if (manager instanceof OldDeviceManager) {
                            byte[] cmd = ((OldDeviceManager) manager).bindLock();
                            sendCmd(cmd);
                        }
                    } else {
                        LogUtil.d(TAG, "onDescriptorWrite time mill: " + System.currentTimeMillis());
                        // On the MAC path, command 2 with result true is broadcast before the
                        // session setup.
                        Intent intent = new Intent("action_ble_return_data");
                        intent.putExtra("command", 2);
                        intent.putExtra("return_data", gatt.getDevice().getAddress());
                        intent.putExtra("result_boolean", true);
                        mContext.sendBroadcast(intent);

                        int deviceType = Util.getLockDeviceType(mCurrentDevice);
                        Object manager = Ble4thApplication.getInstance().getManager(deviceType);
                        if (manager instanceof ThirdLockManager) {
                            ThirdLockManager thirdLockManager = ((ThirdLockManager) manager);
                            thirdLockManager.setBluetoothManager(BluetoothLockManager.this);
                            LogUtil.d(TAG, "onDescriptorWrite printframe");
                            Util.printFrame(characteristicValue);
                            thirdLockManager.setCharacteristicValue(characteristicValue);
                            // For a ThirdLockManager device that is not finishing, the session key
                            // is characteristicValue decrypted with the origin key saved for this
                            // address. Command 148, carrying the app-connect data, is sent 500 ms
                            // later. A missing saved key, or an exception during decryption, arms
                            // the 5 s timeOutRunnable instead.
                            if (!Ble4thApplication.isFinishFlag) {
                                CommonCommand command = new CommonCommand(mContext, 148, mCurrentDevice.getAddress());
                                command.setEncryption(true);
                                command.setBluetoothFormat((byte) 14);
                                command.setKeyFormat((byte) -108);
                                command.setMacAddress(mCurrentDevice.getAddress());
                                try {
                                    byte[] originKey = thirdLockManager.getSavedOriginKey(gatt.getDevice().getAddress());
                                    if (originKey != null && originKey.length > 0) {
                                        aesKey = Util.Decrypt(characteristicValue, originKey);
                                        byte[] data = CommandUtils.composeSendAppConnectCmd(mContext);
                                        command.setData(data);
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                thirdLockManager.sendCommand(command);
                                            }
                                        }, 500);

                                    } else {
                                        LogUtil.d(TAG, "originkey == null");
                                        mHandler.removeCallbacks(timeOutRunnable);
                                        mHandler.postDelayed(timeOutRunnable, TIME_OUT * 1);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    mHandler.removeCallbacks(timeOutRunnable);
                                    mHandler.postDelayed(timeOutRunnable, TIME_OUT * 1);
                                }
                            }
                        } else {
                            // Other device types are only flagged as connected.
                            setIsConnected(true);
                        }
                        LogUtil.d(TAG, "isConnectByMacAddress is false commandQueue: " + commandQueue.size());
                        // Removes the head of commandQueue; nextCommand then sends the entry after
                        // it, if there is one.
                        commandQueue.poll();
                        nextCommand();
                    }
                } else {
                    if (!isConnectByMacAddress) {
                        sendFailMessage(gatt.getDevice().getAddress(), 1, 10);
                    } else {
                        sendFailMessage(gatt.getDevice().getAddress(), 2, 11);
                    }
                    disconnect(gatt);
                    isReconnect = true;
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            LogUtil.d(TAG, "onCharacteristicWrite");
            synchronized (BluetoothLockManager.class) {
                // Each write answer cancels both timeouts, and while binding a 10 s
                // timeOutRunnable is re-armed after every write.
                mHandler.removeCallbacks(timeOutToNextCommand);
                mHandler.removeCallbacks(timeOutRunnable);
                if (Ble4thApplication.getInstance().isBinding) {
                    LogUtil.d(TAG, "onCharacteristicWrite Binding");
                    mHandler.postDelayed(timeOutRunnable, TIME_OUT3);
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // With packets still pending, the next one is written and, unless the finish
                    // flag is set, another 10 s timeout is armed. With none left, the next queued
                    // command is sent.
                    if (mSendData.size() > 0) {
                        byte[] data = mSendData.poll();
                        writeCharacteristic.setValue(data);
                        mBluetoothGatt.writeCharacteristic(writeCharacteristic);
                        if (!Ble4thApplication.isFinishFlag) {
                            LogUtil.d(TAG, "onCharacteristicWrite isFinishFlag = false");
                            mHandler.postDelayed(timeOutRunnable, TIME_OUT3);
                        } else {
                            Ble4thApplication.isFinishFlag = false;
                        }
                    } else {
                        nextCommand();
                    }
                } else {
                    if (!isConnectByMacAddress) {
                        sendFailMessage(gatt.getDevice().getAddress(), 1, 10);
                    } else {
                        sendFailMessage(gatt.getDevice().getAddress(), 2, 11);
                    }
                    disconnect(gatt);
                    isReconnect = true;
                }
                // The finish flag is reset after every write answer, so it covers only the write
                // it was set for.
                Ble4thApplication.isFinishFlag = false;
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LogUtil.d(TAG, "onCharacteristicChanged");
            synchronized (BluetoothLockManager.class) {
                // Any notification, even a middle packet, cancels all pending Handler work. The
                // packet is appended to datas, and nothing else happens until a packet with a
                // negative first byte arrives.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.removeCallbacks(timeOutToNextCommand);
                mHandler.removeCallbacks(timeOutRunnable);
                byte[] data = characteristic.getValue();
                synchronized (datas) {
                    datas.add(data);
                }
                // a negative first byte marks the last package of a frame
                if (data[0] < 0) {
                    // Example: packets 0x43 0x07 a b and 0x82 0x07 c give lengths 3 and 2, so
                    // combineAndValid returns a, b, c. The early return below for a bad frame
                    // still clears datas through finally.
                    try {
                        byte[] bytes;
                        synchronized (datas) {
                            bytes = combineAndValid(datas);
                        }
                        if (bytes == null || bytes.length == 0) {
                            // When merging fails, only a single packet of more than two bytes
                            // starting 0x81 0x21 is passed on whole; anything else is dropped.
                            if (data.length > 2 && (data[0] & 0xff) == 0x81 && data[1] == 0x21) {
                                bytes = data;
                            } else {
                                return;
                            }
                        }
                        // The second byte of the last packet serves as the reply code. Code 64
                        // deletes this device from DeviceDB, disconnects and broadcasts command 64
                        // with no address.
                        if (data[1] == 64) {
                            DeviceBean deviceByMacAddress = DeviceDB.getInstance().getDeviceByMacAddress(gatt.getDevice().getAddress());
                            DeviceDB.getInstance().deleteDevice(deviceByMacAddress);
                            gatt.disconnect();
                            Intent intent = new Intent("action_ble_return_data");
                            intent.putExtra("command", 64);
                            mContext.sendBroadcast(intent);
                        } else {
                            // The device type comes from the advertised name when it is known,
                            // otherwise from the DeviceDB record for the current address.
                            int deviceType;
                            if (mCurrentDevice != null && mCurrentDevice.getName() != null) {
                                deviceType = Util.getLockDeviceType(mCurrentDevice);
                            } else {
                                DeviceBean dbDevice = DeviceDB.getInstance().getDeviceByMacAddress(mCurrentDevice.getAddress());
                                deviceType = dbDevice.getDeviceType();
                            }
                            Object manager = Ble4thApplication.getInstance().getManager(deviceType);
                            if (manager instanceof ThirdLockManager) {
                                ThirdLockManager thirdLockManager = ((ThirdLockManager) manager);
                                thirdLockManager.setBluetoothManager(BluetoothLockManager.this);
                                thirdLockManager.setCharacteristicValue(characteristicValue);
                                thirdLockManager.parseData(bytes, data[1], mCurrentDevice);
                            } else if (manager instanceof OldDeviceManager) {
                                // Old-style replies with code 14 are decrypted with a key built
                                // from the reversed MAC bytes and characteristicValue, and the
                                // frame's fourth byte becomes the code. Other codes pass the
                                // merged bytes unchanged.
                                if (data[1] == 14) {
                                    byte[] key = Util.getKey(gennerateDeviceSecretKey(mCurrentDevice), characteristicValue);
                                    byte[] decryptedValue = Util.Decrypt(bytes, key);
                                    if (decryptedValue != null) {
                                        byte[] decryptFrame = Util.getDecryptFrame(decryptedValue);
                                        ((OldDeviceManager) manager).parseData(decryptFrame, decryptFrame[3], mCurrentDevice);
                                    }
                                } else {
                                    ((OldDeviceManager) manager).parseData(bytes, data[1], mCurrentDevice);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception during parsing arms the 5 s timeOutRunnable, which retries
                        // the link.
                        mHandler.postDelayed(timeOutRunnable, TIME_OUT);
                    } finally {
                        synchronized (datas) {
                            datas.clear();
                        }
                    }


                }
            }
        }
    };
    /**
     * Runs 10 s after startScan and ends the scan. It acts only while the app is in the foreground
     * with the screen on. A winner already in DeviceDB gives a command 1 failure with reason 1. A
     * new winner becomes the current device and is connected by the scan path. No winner gives
     * reason 2.
     */
    private Runnable mScheduleTimer = new Runnable() {
        @Override
        public void run() {
            if (bestDevice != null) {
                LogUtil.d(TAG, "mScheduleTimer name: " + bestDevice.getName());
            }
            mHandler.removeCallbacks(this);
            adapter.stopLeScan(leScanCallback);
            if (!Ble4thApplication.isBackground(mContext) && Ble4thApplication.isScreenOn(mContext)) {
                LogUtil.d(TAG, "bestDevice == null: " + (bestDevice == null));
                Intent intent = new Intent("action_ble_return_data");
                intent.putExtra("command", 1);
                if (bestDevice != null) {
                    LogUtil.d(TAG, "bestDevice: " + bestDevice.getName());
                    if (DeviceDB.getInstance().isDeviceExists(bestDevice.getAddress())) {
                        intent.putExtra("fail_reason", 1);
                        intent.putExtra("result_boolean", false);
                        mContext.sendBroadcast(intent);
                        return;
                    }
                    mCurrentDevice = bestDevice;
                    connectDevice(bestDevice);
                } else {
                    intent.putExtra("result_boolean", false);
                    intent.putExtra("fail_reason", 2);
                    mContext.sendBroadcast(intent);
                }
            }
        }
    };
    /**
     * Keeps the highest RSSI among devices whose name passes Util.isLockDeviceNameValid, and
     * unnamed devices are ignored. The first valid device is always taken. Example: -70 then -55
     * picks the second because -70 < -55, and a later -80 changes nothing.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device != null) {
                LogUtil.d(TAG, "device name: " + device.getName() + " rssi: " + rssi);
            }
            if (device != null) {
                if (device.getName() != null) {
                    if (Util.isLockDeviceNameValid(device.getName())) {
                        if (bestDevice == null) {
                            bestDevice = device;
                            bestRssi = rssi;
                        } else {
                            if (bestRssi < rssi) {
                                bestDevice = device;
                                bestRssi = rssi;
                            }
                        }
                    }
                }
            }
        }
    };

    private BluetoothLockManager() {
    }

    @Override
    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    @Override
    public boolean getIsConnected(String address) {
        return getDeviceConnectionState(address) == CONNECTED;
    }

    @Override
    public BluetoothDevice getCurrentDevice() {
        return mCurrentDevice;
    }

    @Override
    public void clearConnectionStatus(String address) {
        updateDeviceConnectionState(address, DISCONNECTED);
    }

    @Override
    public void disconnectCurrentDevice() {
        // Clears isReconnect first so that the resulting disconnect is not retried.
        isReconnect = false;
        disconnect();
    }

    // remove all record
    private void clearAllConnectionState() {
        // Replaces the map, so every address reads as DISCONNECTED afterwards.
        mConnectedState = new HashMap<>();
    }

    /**
     * Lazily creates the singleton. A static synchronized method already holds the class monitor,
     * so the inner block re-enters the same lock. init must still be called to set the static
     * context and adapter.
     */
    public static synchronized IBluetoothManager getInstance() {
        if (manager == null) {
            synchronized (BluetoothLockManager.class) {
                if (manager == null) {
                    manager = new BluetoothLockManager();
                }
            }
        }
        return manager;
    }

    /**
     * Stores the context and fetches the default adapter through the system BluetoothManager;
     * getAdapter returns null on hardware without Bluetooth.
     */
    public static void init(Context mContext) {
        BluetoothLockManager.mContext = mContext;
        bluetoothManager = (BluetoothManager)
                BluetoothLockManager.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
    }

    /**
     * Returns without acting while the app is in the background or a bind is running. Otherwise
     * calls 1 to 10 each connect again. The 11th call without a successful descriptor write in
     * between resets the count, broadcasts key_error 3 and cancels timeOutRunnable.
     */
    private void retryConnect(final String address) {
        LogUtil.d(TAG, "retryConnect macAddress: " + address + " isReconnect: " + isReconnect);

        if (Ble4thApplication.isBackground(Ble4thApplication.getInstance())
                || Ble4thApplication.getInstance().isBindingIn
                || Ble4thApplication.getInstance().isBinding) {
            return;
        }

        if (retryCount < MAX_RETRY_COUNT) {
            retryCount++;
            isRetryToConnect = false;
            connect(address);

        } else {
            retryCount = 0;
            Intent intent = new Intent("com.velvara.bluetoothunlock.action.BLEERROR");
            intent.putExtra("key_error", 3);
            intent.putExtra("return_data", address);
            mContext.sendBroadcast(intent);
            mHandler.removeCallbacks(timeOutRunnable);
        }
    }

    /**
     * Parses each colon-separated hex pair of the MAC and stores the bytes in reverse order:
     * 12:34:56:78:9A:BC becomes 0xBC 0x9A 0x78 0x56 0x34 0x12. A null device yields a new 8-byte
     * array.
     */
    private byte[] gennerateDeviceSecretKey(BluetoothDevice device) {
        if (device == null) {
            return new byte[8];
        }
        String address = device.getAddress();
        String[] hex = address.split(":");
        byte[] bytes = new byte[hex.length];
        for (int i = 0; i < hex.length; i++) {
            int val = Integer.parseInt(hex[i], 16);
            bytes[hex.length - i - 1] = (byte) val;
        }
        return bytes;
    }

    /**
     * Broadcasts a failed result. The callbacks pass command 1 with reason 10 on the scan path and
     * command 2 with reason 11 on the MAC path.
     */
    private void sendFailMessage(String address, int command, int reason) {
        Intent intent = new Intent("action_ble_return_data");
        intent.putExtra("command", command & 0xff);
        intent.putExtra("fail_reason", reason);
        intent.putExtra("return_data", address);
        intent.putExtra("result_boolean", false);
        mContext.sendBroadcast(intent);
    }

    /**
     * result_boolean is false for both outcomes, so receivers must read succeeded_info to tell
     * them apart.
     */
    private void sendMtuChangedResultMessage(String address, int message) {
        Intent intent = new Intent("action_ble_return_data");
        intent.putExtra("succeeded_info", message);
        intent.putExtra("return_data", address);
        intent.putExtra("result_boolean", false);
        mContext.sendBroadcast(intent);
    }

    /**
     * Builds the packets for a command and writes the first one. The DeviceBean record picks the
     * key: type 3 uses the session aesKey, other encrypted commands use a key from the app UID and
     * characteristicValue, and plain commands go as their raw data in one packet. Returns false
     * without writing when the link, the write characteristic or aesKey is missing.
     */
    private boolean sendCmd(BaseCommand command) {
        synchronized (datas) {
            // Clears partly received notifications so that the reply to this command starts a
            // fresh frame.
            datas.clear();
        }
        if (null == writeCharacteristic || mBluetoothGatt == null) {
            return false;
        }
        boolean result = false;
        ArrayList<byte[]> sendDatas = new ArrayList<byte[]>();
        DeviceBean deviceByMacAddress = DeviceDB.getInstance().getDeviceByMacAddress(command.getMacAddress());
        if (deviceByMacAddress.getDeviceType() == 3) {
            if (aesKey == null) {
                LogUtil.d(TAG, "aesKey is null");
                return false;
            }
            sendDatas = command.generateCommand(aesKey);
        } else {
            if (command.isEncryption()) {
                byte[] key = Util.getKey(Util.setAppUID(mContext), characteristicValue);
                sendDatas = command.generateCommand(key);

            } else {
                sendDatas.add(command.getData());
            }
        }
        // Replaces any packets still pending from an earlier message.
        mSendData.clear();
        if (sendDatas != null) {
            for (int i = 0; i < sendDatas.size(); i++) {
                mSendData.add(sendDatas.get(i));
            }
            byte[] data = mSendData.poll();
            writeCharacteristic.setValue(data);
            result = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
            LogUtil.d(TAG, "sendCmd isSuccess: " + result);
            // A rejected write marks the address DISCONNECTED and reconnects the current device.
            if (!result) {
                updateDeviceConnectionState(mBluetoothGatt.getDevice().getAddress(), DISCONNECTED);
                connect(mCurrentDevice.getAddress());
            }
        }
        return result;
    }

    @Override
    public synchronized boolean sendCmd(byte[] cmd) {
        LogUtil.d(TAG, "sendCmd");
        synchronized (datas) {
            datas.clear();
        }
        boolean result = false;
        if (writeCharacteristic != null && mBluetoothGatt != null) {
            writeCharacteristic.setValue(cmd);
            result = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
            LogUtil.d(TAG, "getOriginKeyCmd isSuccess: " + result);
            if (!result) {
                if (!Ble4thApplication.isFinishFlag) {
                    updateDeviceConnectionState(mBluetoothGatt.getDevice().getAddress(), DISCONNECTED);
                    connect(mCurrentDevice.getAddress());
                }

            }
            if (!result) {
                Ble4thApplication.isFinishFlag = false;
            }
        } else {
            if (!Ble4thApplication.isFinishFlag) {
                updateDeviceConnectionState(mCurrentDevice.getAddress(), DISCONNECTED);
                connect(mCurrentDevice.getAddress());
            }

        }
        return result;
    }

    /**
     * Removes the head of commandQueue and sends it through sendCommand; an empty queue does
     * nothing.
     */
    private void nextCommand() {
        LogUtil.d(TAG, "nextCommand");
        if (commandQueue.size() > 0) {
            LogUtil.d(TAG, "nextCommand command queue size: " + commandQueue.size());
            BaseCommand command = commandQueue.poll();
            sendCommand(command);
        }
    }


    // return combined package and valid
    private byte[] combineAndValid(ArrayList<byte[]> datas) throws ArrayIndexOutOfBoundsException {
        // The size is the sum over all packets of the header length minus one. Payloads start at
        // byte 2 of each packet and are copied in order. Every packet must carry the first
        // packet's second byte, and a packet arriving when the buffer is already full makes the
        // result null. A packet shorter than its header claims throws, and onCharacteristicChanged
        // catches that.
        int dataLength = 0;
        for (int i = 0; i < datas.size(); i++) {
            dataLength += resolveDataLength(datas.get(i)[0]) - 1;
        }
        LogUtil.d(TAG, "data length: " + dataLength);
        byte[] mainData = new byte[dataLength];
        int total = 0;
        int sequence = 0;
        for (int i = 0; i < datas.size(); i++) {
            if (i == 0) {
                sequence = datas.get(i)[1] & 0xff;
                System.arraycopy(datas.get(i), 2, mainData, 0, resolveDataLength(datas.get(i)[0]) - 1);
                total += resolveDataLength(datas.get(i)[0]) - 1;
            } else {
                if (sequence != (datas.get(i)[1] & 0xff)) {
                    return null;
                }
                if (total >= mainData.length) {
                    return null;
                }
                // add other package
                System.arraycopy(datas.get(i), 2, mainData, total,
                        resolveDataLength(datas.get(i)[0]) - 1);
                total += resolveDataLength(datas.get(i)[0]) - 1;
            }
        }
        return mainData;
    }

    /**
     * The header byte carries a length: with the high bit set 128 is subtracted, otherwise 64.
     * Example: 0x85 gives 133 - 128 = 5 and 0x45 gives 69 - 64 = 5, while a byte below 0x40 gives
     * a negative length.
     */
    private int resolveDataLength(byte data) {
        if (data < 0) {
            return ((data) & 0xff) - 128;
        } else {
            return ((data) & 0xff) - 64;
        }
    }

    @Override
    public synchronized boolean isBleEnable() {
        return adapter.isEnabled();
    }

    @Override
    public synchronized void startScan(String optionalMac) {
        // Cancels all pending Handler work first. When Util.checkBle returns false, it resets the
        // best result, restarts the legacy LE scan with the same callback and schedules
        // mScheduleTimer for 10 s later.
        mHandler.removeCallbacksAndMessages(null);
        if (!Util.checkBle(mContext, adapter)) {
            bestRssi = 0;
            bestDevice = null;
            if (null != leScanCallback) {
                adapter.stopLeScan(leScanCallback);
            }

            adapter.startLeScan(leScanCallback);
            mHandler.removeCallbacks(mScheduleTimer);
            mHandler.postDelayed(mScheduleTimer, TIME_OUT3);
        }
    }

    @Override
    public synchronized void stopScan() {
        adapter.stopLeScan(leScanCallback);
    }

    @Override
    public synchronized void connect() {
        // Only calls Util.checkBle; its result is ignored and no link is made here.
        Util.checkBle(mContext, adapter);
    }

    @Override
    public synchronized void connect(BaseCommand command) {
        // Starts a delayed connect to the command's address, then queues the command if that
        // address still reads DISCONNECTED. connect(String) sets CONNECTING only 100 ms later, so
        // a command for a device not yet linked is queued, while one for a CONNECTED or CONNECTING
        // address is not. getRemoteDevice throws IllegalArgumentException for a malformed address.
        LogUtil.d(TAG, "connect time mill: " + System.currentTimeMillis() + " command queue size: " + commandQueue.size()
                + " mac address: "
                + command.getMacAddress());
        if (!Util.checkBle(mContext, adapter)) {
            if (command == null) {
                return;
            }
            isRetryToConnect = true;
            connect(command.getMacAddress());
            if (getDeviceConnectionState(adapter.getRemoteDevice(command.getMacAddress()).getAddress())
                    == DISCONNECTED) {
                commandQueue.add(command);
            }
        }

    }

    private synchronized void connect(final String macAddress) {
        // Closes a GATT open to another address at once. After 100 ms on the main thread, and only
        // in the foreground with the screen on, it connects if the address reads DISCONNECTED or
        // no GATT exists. An address that is already CONNECTED only gets a command 148 true
        // broadcast.
        if (!Util.checkBle(mContext, adapter)) {
            isReconnect = false;
            // Cancels every pending Handler task, so only this attempt and its own timeout remain.
            mHandler.removeCallbacksAndMessages(null);
            if (mBluetoothGatt != null && !mBluetoothGatt.getDevice().getAddress().equals(macAddress)) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (BluetoothLockManager.class) {
                        if (!Ble4thApplication.isBackground(mContext) && Ble4thApplication.isScreenOn(mContext)) {
                            BluetoothDevice remoteDevice = adapter.getRemoteDevice(macAddress);
                            if (getDeviceConnectionState(remoteDevice.getAddress()) == DISCONNECTED || mBluetoothGatt == null) {
                                LogUtil.d(TAG, "connect test time time mill: " + System.currentTimeMillis());
                                LogUtil.d(TAG, "connect test getRemoteDevice time time mill: " + System.currentTimeMillis() + " isconnected: " + isConnected(remoteDevice));
                                Intent intent = new Intent("action_ble_return_data");
                                intent.putExtra("command", 3);
                                intent.putExtra("return_data", remoteDevice.getAddress());
                                intent.putExtra("result_boolean", true);
                                mContext.sendBroadcast(intent);

                                // Broadcasts command 3 true, marks CONNECTING and sets the
                                // MAC-path flags before closing any old GATT. The new GATT opens
                                // without autoConnect, with LE transport forced from API 23. The
                                // 10 s timeOutToNextCommand is then armed.
                                mCurrentDevice = remoteDevice;
                                updateDeviceConnectionState(mCurrentDevice.getAddress(), CONNECTING);
                                if (remoteDevice != null) {
                                    isConnectByMacAddress = true;
                                    isConnecting = true;
                                    isReconnect = true;
                                    bluetoothManager.getConnectionState(remoteDevice, BluetoothProfile.GATT_SERVER);
                                    if (mBluetoothGatt != null) {
                                        mBluetoothGatt.disconnect();
                                        mBluetoothGatt.close();
                                    }
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        mBluetoothGatt = remoteDevice.connectGatt(mContext.getApplicationContext(), false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
                                    } else {
                                        mBluetoothGatt = remoteDevice.connectGatt(mContext.getApplicationContext(), false, bluetoothGattCallback);
                                    }
                                    mHandler.removeCallbacksAndMessages(null);
                                    mHandler.removeCallbacks(timeOutToNextCommand);
                                    mHandler.postDelayed(timeOutToNextCommand, TIME_OUT3 * 1);
                                }
                            } else {
                                if (getDeviceConnectionState(remoteDevice.getAddress()) == CONNECTED) {
                                    Intent intent = new Intent("action_ble_return_data");
                                    intent.putExtra("command", 148);
                                    intent.putExtra("return_data", remoteDevice.getAddress());
                                    intent.putExtra("result_boolean", true);
                                    mContext.sendBroadcast(intent);
                                }

                            }
                        }
                    }

                }
            }, 100);

        }


    }

    private void connectDevice(BluetoothDevice bestDevice) {
        // Connects on the scan path. isConnectByMacAddress is set false so the callbacks use the
        // binding flow, and pending Handler work is cancelled. No connect timeout is armed here.
        isConnecting = true;
        isConnectByMacAddress = false;
        isRetryToConnect = false;
        mHandler.removeCallbacksAndMessages(null);
        LogUtil.d(TAG, "connect test connectDevice time time mill: " + System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = bestDevice.connectGatt(mContext, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = bestDevice.connectGatt(mContext, false, bluetoothGattCallback);
        }
    }


    @Override
    public synchronized void disconnect(BaseCommand command) {
        // Pending Handler work is cancelled first in every case. With Bluetooth on and
        // Util.checkBle returning false, every queued command for the address is dropped, and the
        // link is closed if it belongs to that address; otherwise the address is only marked
        // DISCONNECTED.
        mHandler.removeCallbacksAndMessages(null);
        if (mBluetoothGatt != null) {
            LogUtil.d(TAG, "disconnect name: " + mBluetoothGatt.getDevice().getName() + " time mill: " +
                    System.currentTimeMillis() + " command queue size: " + commandQueue.size());
            LogUtil.d(TAG, "disconnect basecommand: bluetootGatt" + mBluetoothGatt.getDevice().getAddress() + " command macaddress: " +
                    command.getMacAddress());
        }
        if (!adapter.isEnabled()) {
            return;
        }

        if (!Util.checkBle(mContext, adapter)) {
            removeAllDeviceCommands(command.getMacAddress());
            if (mBluetoothGatt != null && mBluetoothGatt.getDevice().getAddress().equals(command.getMacAddress())) {
                disconnect();
            } else {
                updateDeviceConnectionState(command.getMacAddress(), DISCONNECTED);
            }
        }
    }

    private synchronized void disconnect(BluetoothGatt gatt) {
        // Closes the given GATT after a 50 ms pause, even when the sleep is interrupted, and marks
        // its address DISCONNECTED. mBluetoothGatt and the characteristics are left as they are.
        if (gatt == null) {
            return;
        }
        gatt.disconnect();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            gatt.close();
            setIsConnected(false);
        }

        updateDeviceConnectionState(gatt.getDevice().getAddress(), DISCONNECTED);
    }

    //TODO: 目前这个是不重连的
    private synchronized void disconnect() {
        // Tears down the active link and forgets the characteristics, so sendCmd refuses to write
        // until a new link is set up; isReconnect is cleared first. Does nothing when no GATT is
        // active.
        if (mBluetoothGatt != null) {
            isReconnect = false;
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            updateDeviceConnectionState(mBluetoothGatt.getDevice().getAddress(), DISCONNECTED);

            mBluetoothGatt = null;
            writeCharacteristic = null;
            readCharacteristic = null;
            setIsConnected(false);
        }
    }

    // delete all record
    @Override
    public synchronized void disconnectAll() {
        // Works like disconnect() but also forgets the state of every address, and it does so even
        // when no GATT is open.
        if (mBluetoothGatt != null) {
            isReconnect = false;
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            writeCharacteristic = null;
            readCharacteristic = null;
            mBluetoothGatt = null;
            setIsConnected(false);
        }
        clearAllConnectionState();
    }

    @Override
    public synchronized void sendCommand(final BaseCommand command) {
        // Runs after 200 ms on the main thread, only when Util.checkBle returns false. A key
        // format other than -1 arms the 5 s timeOutRunnable, while -1 sets the finish flag that
        // suppresses reconnects and timeouts on the next write. Type 2 connects, type 3
        // disconnects, and other types go to the manager for the device type stored in DeviceDB.
        // An address without a record is skipped.
        if (!Util.checkBle(mContext, adapter)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.removeCallbacks(timeOutRunnable);
                    if (command.getKeyFormat() != -1) {
                        mHandler.postDelayed(timeOutRunnable, TIME_OUT);
                    } else {
                        Ble4thApplication.isFinishFlag = true;
                    }
                    command.getData();
                    if (command.getType() == 2) {
                        connect(command);
                    } else if (command.getType() == 3) {
                        disconnect();
                    } else {

                        DeviceBean deviceByMacAddress = DeviceDB.getInstance().getDeviceByMacAddress(command.getMacAddress());
                        if (deviceByMacAddress != null) {
                            int deviceType = deviceByMacAddress.getDeviceType();
                            Object manager = Ble4thApplication.getInstance().getManager(deviceType);
                            if (manager instanceof ThirdLockManager) {
                                ThirdLockManager thirdLockManager = ((ThirdLockManager) manager);
                                thirdLockManager.setBluetoothManager(BluetoothLockManager.this);
                                thirdLockManager.setCharacteristicValue(characteristicValue);
                                thirdLockManager.sendCommand(command);
                            } else if (manager instanceof OldDeviceManager) {
                                sendCmd(command);
                            }
                        }
                    }
                }
            }, 200);
        }
    }

    @Override
    public synchronized boolean sendCmds(ArrayList<byte[]> datas) {
        // A null list returns false and changes nothing. Otherwise it arms timeOutToNextCommand
        // for 5 s unless the finish flag is set, loads all packets into mSendData and writes the
        // first one; onCharacteristicWrite writes the rest.
        if (datas == null) {
            LogUtil.d(TAG, "commands is null");
            return false;
        }
        mHandler.removeCallbacks(timeOutToNextCommand);
        mHandler.removeCallbacks(timeOutRunnable);
        if (!Ble4thApplication.isFinishFlag) {
            mHandler.postDelayed(timeOutToNextCommand, TIME_OUT * 1);
        }

        mSendData.clear();
        for (int i = 0; i < datas.size(); i++) {
            mSendData.add(datas.get(i));
        }
        byte[] data = mSendData.poll();
        return sendCmd(data);
    }

    @Override
    public void setEnableMtuChange() {
        // Must be set before changeMtuState, which does nothing without it.
        EnableMtuChange = true;
    }

    public void removeAllDeviceCommands(String address) {
        // Removes queued commands whose address equals the given one exactly; LinkedBlockingQueue
        // supports removal through its iterator.
        Iterator<BaseCommand> iterator = commandQueue.iterator();
        while (iterator.hasNext()) {
            BaseCommand next = iterator.next();
            if (next.getMacAddress().equals(address)) {
                iterator.remove();
            }
        }
    }

    /**
     * Blocks the calling thread, which in the GATT callbacks is the thread delivering events; an
     * interrupt only ends the wait early.
     */
    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void changeMtuState() {
        // Requests an MTU of 185 only on API 21 and up, with a request pending and a GATT open;
        // the answer arrives in onMtuChanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (EnableMtuChange && mBluetoothGatt != null) {
                mBluetoothGatt.requestMtu(185);
            }
        }
    }

    private synchronized void updateDeviceConnectionState(String address, int state) {
        LogUtil.d(TAG, "updateDeviceConnectionState time mill: " + System.currentTimeMillis() + " macAddress: " + address +
                " connect state: " + state);
        mConnectedState.put(address, state);
    }

    /**
     * Addresses that were never stored read as DISCONNECTED, so connect treats them as free to
     * connect.
     */
    private synchronized int getDeviceConnectionState(String address) {
        if (mConnectedState.containsKey(address)) {
            LogUtil.d(TAG, "getDeviceConnectionState macAddress: " + address + " state: "
                    + String.valueOf(mConnectedState.get(address)));
            return mConnectedState.get(address);
        } else {
            return DISCONNECTED;
        }
    }

    private synchronized void disconnectInBinding(BluetoothGatt gatt) {
        // During a bind, a GATT whose address already has a DeviceDB record makes disconnectAll
        // drop the active link and every stored state. Null or empty addresses are ignored.
        if (Ble4thApplication.getInstance().isBindingIn && gatt != null && gatt.getDevice() != null) {
            String address = gatt.getDevice().getAddress();
            if (address != null && !address.equals("")) {
                DeviceBean deviceBean = DeviceDB.getInstance().getDeviceByMacAddress(address);
                if (deviceBean != null) {
                    LogUtil.d(TAG, "disconnect binding addr = " + address);
                    disconnectAll();
                }
            }
        }
    }

    /**
     * Returns 0 for any device; the callbacks only print it in logs.
     */
    private int isConnected(BluetoothDevice device) {
        return 0;
    }

}
