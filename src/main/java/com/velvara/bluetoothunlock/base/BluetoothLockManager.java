/*
 * Runs a single Bluetooth LE link to a lock: it scans for a nearby device, connects over GATT,
 * reads a 16-byte session key, enables notifications, then writes command frames and passes
 * reassembled replies to the manager registered for the device type. The connection setup runs as
 * a chain of GATT callbacks: connect, discover services, read the key, write the notification
 * descriptor, then send the first command. Results go out as app broadcasts rather than return
 * values. A main-looper Handler schedules delayed enqueues, reconnect attempts and the timeout
 * runnables, and GATT callbacks lock BluetoothLockManager.class while they change the shared
 * queues, keys and per-address state map. init must run before any other call, because every path
 * uses the static context and adapter.
 */
package com.velvara.bluetoothunlock.base;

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
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Main.command.EncryptedCommand;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.Utils.AppLog;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.ble.CommandFrame;
import com.velvara.bluetoothunlock.ble.DeviceConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * the implementation of DeviceConnection, It is responsible for managing bluetooth device data, commands
 * and states.
 *
 * <p> BluetoothLockManager is a Singleton design mode.</p>
 */
public class BluetoothLockManager implements DeviceConnection {

    /**
     * Set only by init; used for broadcasts, connectGatt and database-backed lookups, so every
     * other entry point assumes init has already run.
     */
    private static Context appContext;
    private static final byte[] hexTable = "0123456789ABCDEF".getBytes();
    private static BluetoothAdapter adapter;
    private static BluetoothLockManager instance;
    /**
     * The current GATT client; volatile because it is replaced on the Handler's main thread and
     * read from the Bluetooth callback thread.
     */
    private volatile BluetoothGatt gatt;
    /**
     * Device of the current or latest session; set when a scan result is chosen or connectByMac
     * starts, and used to pick the device type and reconnect target.
     */
    private BluetoothDevice connectedDevice;
    /**
     * Characteristic that outgoing frames are written to; it is also read once after discovery to
     * obtain the session key.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private static BluetoothManager bluetoothManager;
    /**
     * Pending CommandFrames waiting for a connection; nextCommand takes the head and hands it to
     * enqueue.
     */
    private final Queue<CommandFrame> commandQueue = new LinkedBlockingQueue<>();
    /**
     * Set to true on every connect attempt; the timeout runnables check it to decide whether to
     * tear down the current GATT.
     */
    private boolean binding = false;
    /**
     * True when the connection was started by connectByMac, false when it came from a scan; it
     * selects the failure codes (2,11 vs 1,10) and what happens after notifications are enabled.
     */
    private boolean connectByMacAddress = false;
    /**
     * Filled from the first 16 bytes of the characteristic read; used directly or XORed with other
     * keys to encrypt and decrypt frames.
     */
    private byte[] sessionKey = new byte[16];
    /**
     * Derived in onDescriptorWrite by AES-decrypting sessionKey with the stored origin key;
     * sendCommand needs it for device type 3.
     */
    private byte[] aesKey;
    /**
     * Collects notification packets until one whose first byte is negative arrives, which ends the
     * frame; every new write clears it.
     */
    private ArrayList<byte[]> receiveBuffer = new ArrayList<>();
    /**
     * Strongest device with a recognised name seen during the current scan, with its RSSI in
     * bestRssi.
     */
    private BluetoothDevice bestDevice;
    private int bestRssi;
    /**
     * Chunks of the command being sent; the first is written right away and each successful
     * onCharacteristicWrite writes the next.
     */
    private LinkedBlockingQueue<byte[]> writeQueue = new LinkedBlockingQueue<>();
    /**
     * When true, a clean disconnect calls retryConnect instead of dropping the queue head.
     */
    private volatile boolean reconnecting = false;
    /**
     * Counts reconnect attempts; onDescriptorWrite resets it on success and retryConnect gives up
     * at 10.
     */
    private volatile int retryCount = 0;
    /**
     * All delayed work runs on the main looper; many paths call removeCallbacksAndMessages(null),
     * which also cancels pending enqueue and connect runnables.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Map from MAC address to state: 2 is set when connectByMac starts, 1 after notifications are
     * enabled, 3 on disconnect or failure; unknown addresses read as 3.
     */
    private volatile HashMap<String, Integer> connectionStates = new HashMap<>();
    private boolean retryConnecting = false;
    /**
     * Set by stopScan; a later MTU change above 100 broadcasts successCode, and a timeout
     * broadcasts timeoutCode instead.
     */
    private boolean mtuRequestPending = false;
    /**
     * Values sent in the "succeeded_info" extra by broadcastSucceededInfo.
     */
    public static int successCode = 45454;
    public static int timeoutCode = 452454;

    /**
     * Default Constructor
     *
     */
    private BluetoothLockManager() {
    }

    /**
     * Determine the length of the data after parsing
     *
     * @param ch The first character of the command
     * @return The length of the data after parsing
     */
    private int getFrameLength(byte ch) {
        // The header byte encodes the frame length: a negative byte marks the last packet and is
        // offset by 0x80, others by 0x40. For example 0x85 gives 5 and 0x45 gives 5; the payload
        // is that length minus one.
        if (ch < 0) {
            return (ch & 0xFF) - 0x80;
        } else {
            return (ch & 0xFF) - 0x40;
        }
    }

    /**
     * Blocks the calling thread, which here is the GATT callback thread; an interrupt is only
     * logged.
     */
    private void sleep(int i) {
        try {
            Thread.sleep(i);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a scan-path connection: connectByMacAddress is false, so after notifications are
     * enabled the first write is the origin-key or bind frame. Pending handler work is cancelled
     * first so an old timeout cannot tear down the new attempt. On API 23 and later the LE
     * transport is requested explicitly.
     */
    private void connectDevice(BluetoothDevice device) {
        binding = true;
        connectByMacAddress = false;
        retryConnecting = false;
        handler.removeCallbacksAndMessages(null);
        AppLog.debug("BluetoothLockManager", "connect test connectDevice time time mill: " + System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= 23) {
            gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(appContext, false, gattCallback);
        }
    }

    /**
     * Fires when a reply or callback is late: it empties the command queue, closes and retries the
     * current GATT (or retries connectedDevice), reports an MTU timeout if one was pending, and
     * always broadcasts BLEERROR with key_error 3. The address extra is empty unless the binding
     * branch ran.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            commandQueue.clear();
            AppLog.debug("BluetoothLockManager", "timeOutRunnable");
            String addr = "";
            if (binding && gatt != null) {
                addr = gatt.getDevice().getAddress();
                try {
                    disconnectAndClose();
                    retryConnect(addr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (connectedDevice != null) {
                    retryConnect(connectedDevice.getAddress());
                }
            }

            if (mtuRequestPending) {
                mtuRequestPending = false;
                broadcastSucceededInfo("", timeoutCode);
            }

            Intent intent = new Intent("com.velvara.bluetoothunlock.action.BLEERROR");
            intent.putExtra("key_error", 3);
            intent.putExtra("return_data", addr);
            appContext.sendBroadcast(intent);
        }
    };


    /**
     * Runs 10 s after connectByMac starts a connection, or 5 s after writePackets sends. It moves
     * a stuck state 2 to 3, closes the GATT and takes the next queued command. A connect command
     * (code 2) re-arms this runnable for 5 s and reconnects. Any other polled command is dropped
     * and nextCommand sends the entry after it. With an empty queue it reconnects to
     * connectedDevice.
     */
    private Runnable nextCommandRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.debug("BluetoothLockManager", "timeOutToNextCommand time mill: " + System.currentTimeMillis());
            handler.removeCallbacksAndMessages(null);
            String addr = "";
            if (gatt != null) {
                addr = gatt.getDevice().getAddress();
            }

            if (getConnectionState(addr) == 2) {
                updateConnectionState(addr, 3);
            }

            if (binding && gatt != null) {
                try {
                    disconnectAndClose();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            handler.removeCallbacks(this);
            if (!binding) {
                Intent intent = new Intent("com.velvara.bluetoothunlock.action.BLEERROR");
                intent.putExtra("key_error", 3);
                intent.putExtra("return_data", addr);
                appContext.sendBroadcast(intent);
            }
            // This poll removes the head. For a non-connect command, nextCommand then polls again,
            // so the dispatched command is the following one.
            CommandFrame command = commandQueue.poll();
            if (command != null) {
                if (command.getCode() == 2) {
                    handler.postDelayed(this, 5000);
                    connectByMac(command.getAddress());
                } else {
                    nextCommand();
                }
            } else {
                if (connectedDevice != null && connectedDevice.getAddress() != null) {
                    connectByMac(connectedDevice.getAddress());
                }
            }
        }
    };

    /**
     * Every callback locks BluetoothLockManager.class, so its handling is serialised with
     * connectByMac's deferred runnable, which takes the same lock.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Collects notification packets. When the last packet arrives (negative first byte), it
        // reassembles the frame and routes it by device type. All pending timeouts are cancelled
        // first, because any notification counts as a reply. Exceptions schedule timeoutRunnable
        // in 5 s, and the buffer is always cleared at the end, so each frame starts from an empty
        // buffer.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            AppLog.debug("BluetoothLockManager", "onCharacteristicChanged");
            synchronized (BluetoothLockManager.class) {
                handler.removeCallbacksAndMessages(null);
                handler.removeCallbacks(nextCommandRunnable);
                handler.removeCallbacks(timeoutRunnable);
                byte[] value = characteristic.getValue();
                if (value == null || value.length == 0) {
                    return;
                }
                synchronized (receiveBuffer) {
                    receiveBuffer.add(value);
                }
                // Only the last packet triggers parsing; earlier packets (first byte 0x40 to 0x7F)
                // just accumulate.
                if (value[0] < 0) {
                    try {
                        byte[] frame;
                        synchronized (receiveBuffer) {
                            frame = reassemblePackets(receiveBuffer);
                        }
                        // A lone packet starting 0x81 encodes a payload length of 1 - 1 = 0, so
                        // reassembly yields an empty array. When the second byte is 0x21, the raw
                        // packet is used as the frame instead.
                        if (frame == null || frame.length == 0) {
                            if (value.length > 2 && (value[0] & 0xFF) == 0x81 && value[1] == 0x21) {
                                frame = value;
                            } else {
                                return;
                            }
                        }
                        // Command byte 0x40 removes the device's database record, disconnects and
                        // broadcasts command 64; no manager sees this frame.
                        if (value[1] == (byte) 0x40) {
                            DeviceBean dbDevice = DeviceDbHelper.getInstance().findByMacAddress(gatt.getDevice().getAddress());
                            DeviceDbHelper.getInstance().deleteDevice(dbDevice);
                            gatt.disconnect();
                            Intent resetIntent = new Intent("action_ble_return_data");
                            resetIntent.putExtra("command", 64);
                            appContext.sendBroadcast(resetIntent);
                            return;
                        }
                        // The type comes from the advertised name when one is known, otherwise
                        // from the stored record for the device's address.
                        int type = connectedDevice != null && connectedDevice.getName() != null
                                ? BleUtils.getDeviceType(connectedDevice)
                                : DeviceDbHelper.getInstance().findByMacAddress(connectedDevice.getAddress()).getDeviceType();
                        Object deviceManager = Ble4thApplication.getInstance().getManager(type);
                        // LockBleManager gets this connection and the session key before each
                        // frame, so it can answer over the current link.
                        if (deviceManager instanceof LockBleManager) {
                            ((LockBleManager) deviceManager).setConnection(BluetoothLockManager.this);
                            ((LockBleManager) deviceManager).setKeySeed(sessionKey);
                            ((LockBleManager) deviceManager).onCharacteristicData(frame, value[1], connectedDevice);
                        } else if (deviceManager instanceof OldDeviceManager) {
                            // For older devices, command 0x0E frames are AES-decrypted with the
                            // reversed MAC bytes XORed with the session key. The inner frame's
                            // byte 3 then becomes the command passed to parseData. A failed
                            // decryption (null) drops the frame.
                            if (value[1] == 0xE) {
                                byte[] key = getAddressBytes(connectedDevice);
                                byte[] uid = BleUtils.xorWithKey(key, sessionKey);
                                byte[] origin = BleUtils.aesDecryptNoPadding(frame, uid);
                                if (origin == null) {
                                    return;
                                }
                                frame = BleUtils.extractFrame(origin);
                                ((OldDeviceManager) deviceManager).parseData(frame, frame[3], connectedDevice);
                            } else {
                                ((OldDeviceManager) deviceManager).parseData(frame, value[1], connectedDevice);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.postDelayed(timeoutRunnable, 5000);
                    } finally {
                        synchronized (receiveBuffer) {
                            receiveBuffer.clear();
                        }
                    }
                }
            }
        }

        // Third setup step: the read of the write characteristic returns the session key. Then
        // notifications are enabled by writing ENABLE_NOTIFICATION_VALUE to each descriptor of the
        // notify characteristic, which leads to onDescriptorWrite. A failed read broadcasts the
        // path's failure code, closes the GATT and sets reconnecting.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            AppLog.debug("BluetoothLockManager", "onCharacteristicRead");
            synchronized (BluetoothLockManager.class) {
                handler.removeCallbacks(timeoutRunnable);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BluetoothLockManager.this.gatt = gatt;
                    byte[] data = characteristic.getValue();
                    // Shorter values leave the previous key bytes in place; only the first 16
                    // bytes are ever copied.
                    if (data != null && data.length >= 16) {
                        System.arraycopy(data, 0, sessionKey, 0, sessionKey.length);
                    }
                    AppLog.debug("BluetoothLockManager", "onCharacteristicRead printframe");
                    BleUtils.bytesToHexString(sessionKey);
                    if (notifyCharacteristic != null) {
                        gatt.setCharacteristicNotification(notifyCharacteristic, true);
                        List<BluetoothGattDescriptor> descriptors = notifyCharacteristic.getDescriptors();
                        for (BluetoothGattDescriptor descriptor : descriptors) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    } else {
                        if (!connectByMacAddress) {
                            broadcastFailure(gatt.getDevice().getAddress(), 1, 10);
                        } else {
                            broadcastFailure(gatt.getDevice().getAddress(), 2, 11);
                        }
                    }
                    return;
                }
                if (!connectByMacAddress) {
                    broadcastFailure(gatt.getDevice().getAddress(), 1, 10);
                } else {
                    broadcastFailure(gatt.getDevice().getAddress(), 2, 11);
                }
                disconnectGatt(gatt);
                reconnecting = true;
            }
        }

        // Drives chunked sends: after each successful write, the next writeQueue chunk is written,
        // and when the queue is empty, nextCommand starts the next command. A failed write reports
        // the failure, closes and marks reconnecting. isLocked is always cleared at the end, so it
        // covers at most one write round.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            AppLog.debug("BluetoothLockManager", "onCharacteristicWrite");
            synchronized (BluetoothLockManager.class) {
                handler.removeCallbacks(nextCommandRunnable);
                handler.removeCallbacks(timeoutRunnable);
                // While a gesture is active, each write re-arms a 10 s timeout.
                if (Ble4thApplication.getInstance().isGestureActive) {
                    AppLog.debug("BluetoothLockManager", "onCharacteristicWrite Binding");
                    handler.postDelayed(timeoutRunnable, 10000);
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (writeQueue.size() > 0) {
                        byte[] bytes = writeQueue.poll();
                        writeCharacteristic.setValue(bytes);
                        BluetoothLockManager.this.gatt.writeCharacteristic(writeCharacteristic);
                        // With isLocked set, no reply timeout is armed for this chunk; the flag is
                        // cleared here and again at the end of the method.
                        if (!Ble4thApplication.isLocked) {
                            AppLog.debug("BluetoothLockManager", "onCharacteristicWrite isFinishFlag = false");
                            handler.postDelayed(timeoutRunnable, 10000);
                        } else {
                            Ble4thApplication.isLocked = false;
                        }
                    } else {
                        nextCommand();
                    }
                } else {
                    if (!connectByMacAddress) {
                        broadcastFailure(gatt.getDevice().getAddress(), 1, 10);
                    } else {
                        broadcastFailure(gatt.getDevice().getAddress(), 2, 11);
                    }
                    disconnectGatt(gatt);
                    reconnecting = true;
                }
                Ble4thApplication.isLocked = false;
            }
        }

        // Handles link changes. A successful connect leads to service discovery. Any disconnect
        // sets state 3 and broadcasts command 3, then acts on the status: clean disconnects either
        // retry (when reconnecting) or drop the queue head, and error statuses close the GATT and
        // report or retry in different ways. If isLocked is set, the event only clears that flag.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            AppLog.debug("BluetoothLockManager", "onConnectionStateChange time mill: " + System.currentTimeMillis() + " mac Address: " + gatt.getDevice().getAddress());
            synchronized (BluetoothLockManager.class) {
                AppLog.debug("BluetoothLockManager", "onConnectionStateChange gatt device name" + gatt.getDevice().getName() + "status: " + status + " new State: " + newState + " isConnected: " + isConnected(gatt.getDevice()));
                // Runs before any state handling; while the app is paused and the device has a
                // stored record, it tears down the GATT and clears all connection states.
                disconnectIfBinding(gatt);
                if (!Ble4thApplication.isLocked) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            AppLog.debug("BluetoothLockManager", "onConnectionStateChange GATT_SUCCESS is retry to connect: " + retryConnecting);
                            // Waits 50 ms on the callback thread before discoverServices; the
                            // pending timeouts are cancelled afterwards, so the discovery callback
                            // arms its own.
                            sleep(50);
                            gatt.discoverServices();
                            handler.removeCallbacksAndMessages(null);
                            handler.removeCallbacks(timeoutRunnable);
                        } else {
                            if (!connectByMacAddress) {
                                broadcastFailure(gatt.getDevice().getAddress(), 1, 10);
                            } else {
                                broadcastFailure(gatt.getDevice().getAddress(), 2, 11);
                            }
                            disconnectGatt(gatt);
                        }
                    } else {
                        updateConnectionState(gatt.getDevice().getAddress(), 3);
                        Intent intent = new Intent("action_ble_return_data");
                        intent.putExtra("command", 3);
                        intent.putExtra("return_data", gatt.getDevice().getAddress());
                        intent.putExtra("result_boolean", true);
                        appContext.sendBroadcast(intent);
                        // Only a clean disconnect clears the gatt field; the error branches close
                        // the GATT through disconnectGatt and leave the field as it was.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            gatt.close();
                            BluetoothLockManager.this.gatt = null;
                            AppLog.debug("BluetoothLockManager", "onConnectionStateChange disconnect command queue size: " + commandQueue.size() + " is main thread " + (Looper.getMainLooper() == Looper.myLooper() ? true : false) + " is reconnect: " + reconnecting);
                            handler.removeCallbacksAndMessages(null);
                            handler.removeCallbacks(nextCommandRunnable);
                            if (reconnecting) {
                                AppLog.debug("BluetoothLockManager", "onConnectionStateChange isReconnect " + reconnecting);
                                retryConnect(gatt.getDevice().getAddress());
                                return;
                            }
                            AppLog.debug("BluetoothLockManager", "onConnectionStateChange isReconnect: " + reconnecting);
                            // When no reconnect was requested, the head of the queue is discarded.
                            commandQueue.poll();
                        } else if (status == 257) {
                            disconnectGatt(gatt);
                        } else if (status == 133) {
                            disconnectGatt(gatt);
                            handler.removeCallbacksAndMessages(null);
                            if (!connectByMacAddress) {
                                broadcastFailure(gatt.getDevice().getAddress(), 1, 10);
                            } else {
                                handler.postDelayed(timeoutRunnable, 1000);
                            }
                        } else if (status == 8) {
                            disconnectGatt(gatt);
                            handler.removeCallbacksAndMessages(null);
                            retryConnect(gatt.getDevice().getAddress());
                            broadcastFailure(gatt.getDevice().getAddress(), 2, 11);
                        } else {
                            // Any other status closes, blocks the callback thread for 1 s, then
                            // reconnects by MAC.
                            disconnectGatt(gatt);
                            sleep(1000);
                            connectByMac(gatt.getDevice().getAddress());
                        }
                    }
                } else {
                    Ble4thApplication.isLocked = false;
                }
            }
        }

        // Last setup step: notifications are on, so the address becomes state 1 and retryCount
        // resets. On the scan path, the manager's origin-key or bind frame is written. On the MAC
        // path, command 2 is broadcast, aesKey is derived, and after 500 ms the encrypted connect
        // command (code 148, type 0x0E, subtype 0x94) goes to LockBleManager. Then the queue head
        // is dropped and nextCommand runs.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            AppLog.debug("BluetoothLockManager", "onDescriptorWrite status: " + status + " is connected by mac address: " + connectByMacAddress);
            synchronized (BluetoothLockManager.class) {

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    updateConnectionState(gatt.getDevice().getAddress(), 1);
                    retryCount = 0;
                    handler.removeCallbacks(nextCommandRunnable);
                    handler.removeCallbacks(timeoutRunnable);
                    if (!connectByMacAddress) {
                        int deviceType = BleUtils.getDeviceType(connectedDevice);
                        Object deviceManager = Ble4thApplication.getInstance().getManager(deviceType);
                        if (deviceManager instanceof LockBleManager) {
                            byte[] frame = ((LockBleManager) deviceManager).buildOriginKeyCommand();
                            write(frame);
                        } else if (deviceManager instanceof OldDeviceManager) {
                            byte[] frame = ((OldDeviceManager) deviceManager).bindDoor();
                            write(frame);
                        }
                    } else {
                        AppLog.debug("BluetoothLockManager", "onDescriptorWrite time mill: " + System.currentTimeMillis());
                        Intent intent = new Intent("action_ble_return_data");
                        intent.putExtra("command", 2);
                        intent.putExtra("return_data", gatt.getDevice().getAddress());
                        intent.putExtra("result_boolean", true);
                        appContext.sendBroadcast(intent);
                        int deviceType = BleUtils.getDeviceType(connectedDevice);
                        Object deviceManager = Ble4thApplication.getInstance().getManager(deviceType);
                        if (deviceManager instanceof LockBleManager) {
                            ((LockBleManager) deviceManager).setConnection(BluetoothLockManager.this);
                            AppLog.debug("BluetoothLockManager", "onDescriptorWrite printframe");
                            BleUtils.bytesToHexString(sessionKey);
                            ((LockBleManager) deviceManager).setKeySeed(sessionKey);
                            // With isLocked set, no connect command is built, and sendCommand
                            // keeps whatever aesKey was already stored.
                            if (!Ble4thApplication.isLocked) {
                                EncryptedCommand connectCommand = new EncryptedCommand(appContext, 148, connectedDevice.getAddress());
                                connectCommand.setReady(true);
                                connectCommand.setType((byte) 0xe);
                                connectCommand.setSubType((byte) 0x94);
                                connectCommand.setAddress(connectedDevice.getAddress());
                                try {
                                    // Without a saved origin key, aesKey cannot be derived, so
                                    // only a 5 s timeout is armed, and that timeout leads to a
                                    // retry.
                                    byte[] originKey = ((LockBleManager) deviceManager).loadSavedOriginKey(gatt.getDevice().getAddress());
                                    if (originKey == null || originKey.length <= 0) {
                                        AppLog.debug("BluetoothLockManager", "originkey == null");
                                        handler.removeCallbacks(timeoutRunnable);
                                        handler.postDelayed(timeoutRunnable, 5000);
                                    } else {
                                        // aesKey is the session key AES-decrypted with the origin
                                        // key; sendCommand uses it for type 3 devices.
                                        aesKey = BleUtils.aesDecryptNoPadding(sessionKey, originKey);
                                        connectCommand.setData(CommandBuilder.buildConnectPayload(appContext));
                                        // The command runs 500 ms later on the main thread; a
                                        // removeCallbacksAndMessages(null) within that window
                                        // cancels it.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((LockBleManager) deviceManager).handleCommand(connectCommand);
                                            }
                                        }, 500);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    handler.removeCallbacks(timeoutRunnable);
                                    handler.postDelayed(timeoutRunnable, 5000);
                                }
                            }
                        } else {
                            BluetoothLockManager.this.setAutoReconnect(true);
                        }
                        AppLog.debug("BluetoothLockManager", "isConnectByMacAddress is false commandQueue: " + commandQueue.size());
                        // Removes the head, usually the connect command that started this link,
                        // before dispatching the next queued entry.
                        commandQueue.poll();
                        BluetoothLockManager.this.nextCommand();
                    }
                    return;
                }
                if (!connectByMacAddress) {
                    broadcastFailure(gatt.getDevice().getAddress(), 1, 10);
                } else {
                    broadcastFailure(gatt.getDevice().getAddress(), 2, 11);
                }
                disconnectGatt(gatt);
                reconnecting = true;
            }
        }

        // Reports a pending MTU request as succeeded only when the new MTU is above 100. Whatever
        // the result, all pending work is cancelled and a fresh 10 s timeout is armed.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            AppLog.debug("BluetoothLockManager", "onMtuChanged mtu = " + mtu);
            synchronized (BluetoothLockManager.class) {
                if (mtu > 100) {
                    if (mtuRequestPending) {
                        mtuRequestPending = false;
                        broadcastSucceededInfo(gatt.getDevice().getAddress(), successCode);
                    }
                }
                handler.removeCallbacksAndMessages(null);
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 10000);
            }
        }

        // Second setup step: it looks up the service with its write and notify characteristics and
        // reads the write characteristic to get the session key. A missing characteristic closes
        // the GATT with no broadcast. A missing service retries the connection. A failed discovery
        // reports the failure and marks reconnecting.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            AppLog.debug("BluetoothLockManager", "onServicesDiscovered");
            synchronized (BluetoothLockManager.class) {
                AppLog.debug("BluetoothLockManager", "onServicesDiscovered time mill: " + System.currentTimeMillis() + " service size: " + gatt.getServices().size());
                disconnectIfBinding(gatt);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    AppLog.debug("BluetoothLockManager", "onServicesDiscovered GATT_SUCCESS");
                    handler.removeCallbacksAndMessages(null);
                    handler.removeCallbacks(timeoutRunnable);
                    // Armed before the lookup so a stalled discovery still times out; it is
                    // cancelled again right before the key read.
                    handler.postDelayed(timeoutRunnable, 5000);
                    BluetoothGattService service = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                    if (service != null) {
                        writeCharacteristic = service.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                        notifyCharacteristic = service.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
                        if (writeCharacteristic == null || notifyCharacteristic == null) {
                            disconnectGatt(gatt);
                            return;
                        }
                        handler.removeCallbacks(timeoutRunnable);
                        gatt.readCharacteristic(writeCharacteristic);
                    } else if (gatt != null && gatt.getDevice() != null && gatt.getDevice().getAddress() != null) {
                        retryConnect(gatt.getDevice().getAddress());
                    } else if (connectedDevice != null) {
                        retryConnect(connectedDevice.getAddress());
                    }
                } else {
                    if (!connectByMacAddress) {
                        broadcastFailure(gatt.getDevice().getAddress(), 1, 10);
                    } else {
                        broadcastFailure(gatt.getDevice().getAddress(), 2, 11);
                    }
                    disconnectGatt(gatt);
                    reconnecting = true;
                }
            }
        }
    };

    // MAC address bytes in reverse order
    private byte[] getAddressBytes(BluetoothDevice device) {
        // Turns the MAC into bytes in reverse order, for example "01:23:45:67:89:AB" gives {0xAB,
        // 0x89, 0x67, 0x45, 0x23, 0x01}. A null device gives an 8-byte zeroed array.
        if (device == null) {
            return new byte[8];
        }
        String addr = device.getAddress();
        String[] addrArray = addr.split(":");
        byte[] addrByteArray = new byte[addrArray.length];
        for (int i = 0; i < addrArray.length; i++) {
            int num = Integer.parseInt(addrArray[i], 16);
            addrByteArray[addrArray.length - i - 1] = (byte) num;
        }
        return addrByteArray;
    }

    /**
     * reassemble packets
     *
     * @param packets parsed data
     * @return Reassembled data
     * @throws ArrayIndexOutOfBoundsException
     */
    private byte[] reassemblePackets(ArrayList<byte[]> packets) throws ArrayIndexOutOfBoundsException {
        // First pass: every packet must pass getPayloadLength; one malformed packet makes the
        // whole frame null.
        int totalLength = 0;
        for (int j = 0; j < packets.size(); j++) {
            int payloadLength = getPayloadLength(packets.get(j));
            if (payloadLength < 0) {
                return null;
            }
            totalLength += payloadLength;
        }
        AppLog.debug("BluetoothLockManager", "data length: " + totalLength);
        byte[] data = new byte[totalLength];
        int prevPackageNumber = 0;
        int dataLen = 0;
        // Second pass: each packet contributes bytes starting at index 2. For example {0x45, 0x21,
        // a, b, c, d} then {0x83, 0x21, e, f} give lengths 4 and 2 and the frame {a, b, c, d, e,
        // f}.
        for (int i = 0; i < packets.size(); i++) {
            if (i == 0) {
                prevPackageNumber = packets.get(i)[1] & 0xff;
                System.arraycopy(packets.get(i), 2, data, 0, getFrameLength(packets.get(i)[0]) - 1);
                dataLen = getFrameLength(packets.get(i)[0]) - 1;
            } else {
                int currentPackageNumber = packets.get(i)[1] & 0xff;
                // All packets must carry the first packet's sequence byte (index 1); a mismatch
                // drops the frame.
                if (prevPackageNumber != currentPackageNumber) {
                    return null;
                }
                if (dataLen >= data.length) {
                    return null;
                }
                int payloadLength = getFrameLength(packets.get(i)[0]) - 1;
                // Guards the copy so the total never exceeds the length computed in the first
                // pass.
                if (dataLen + payloadLength > data.length) {
                    return null;
                }
                System.arraycopy(packets.get(i), 2, data, dataLen, payloadLength);
                dataLen += payloadLength;
            }
        }
        return data;
    }

    /**
     * Returns the payload length for one packet, or -1 when the packet is shorter than 2 bytes or
     * its header claims more bytes than follow the two header bytes.
     */
    private int getPayloadLength(byte[] packet) {
        if (packet == null || packet.length < 2) {
            return -1;
        }
        int length = getFrameLength(packet[0]) - 1;
        if (length < 0 || length > packet.length - 2) {
            return -1;
        }
        return length;
    }

    /**
     * Ends a 10 s scan. The scan always stops, but a result is reported or acted on only while the
     * app is in the foreground with the screen on. A device that already has a database record is
     * reported as command 1 with fail_reason 1. A new device is connected on the scan path. No
     * candidate gives fail_reason 2.
     */
    private Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (bestDevice != null) {
                AppLog.debug("BluetoothLockManager", "mScheduleTimer name: " + bestDevice.getName());
            }
            handler.removeCallbacks(this);
            adapter.stopLeScan(leScanCallback);
            // Acts only when isAppInBackground is false and isScreenOn is true; otherwise the
            // scan just stops.
            if (!Ble4thApplication.isAppInBackground(appContext) && Ble4thApplication.isScreenOn(appContext)) {
                AppLog.debug("BluetoothLockManager", "bestDevice == null: " + (bestDevice == null));
                Intent intent = new Intent("action_ble_return_data");
                intent.putExtra("command", 1);
                if (bestDevice != null) {
                    AppLog.debug("BluetoothLockManager", "bestDevice: " + bestDevice.getName());
                    if (DeviceDbHelper.getInstance().hasDevice(bestDevice.getAddress())) {
                        intent.putExtra("fail_reason", 1);
                        intent.putExtra("result_boolean", false);
                        appContext.sendBroadcast(intent);
                    } else {
                        connectedDevice = bestDevice;
                        connectDevice(bestDevice);
                    }
                } else {
                    intent.putExtra("result_boolean", false);
                    intent.putExtra("fail_reason", 2);
                    appContext.sendBroadcast(intent);
                }
            }

        }
    };

    /**
     * Keeps the strongest device with a recognised name: if one is seen at -70 and another at -55,
     * the -55 device wins. A null bestDevice always takes the first match.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device != null) {
                AppLog.debug("BluetoothLockManager", "device name: " + device.getName() + " rssi: " + rssi);
            }
            if (device != null){
                if (device.getName() != null) {
                    if (BleUtils.isKnownDeviceName(device.getName())) {
                        if (bestDevice == null || bestRssi < rssi) {
                            bestDevice = device;
                            bestRssi = rssi;
                        }
                    }
                }
            }
        }
    };


    /**
     * Lazy singleton with a locked second check; callers get it through the DeviceConnection
     * interface.
     */
    public static DeviceConnection getInstance() {
        if (instance == null) {
            synchronized (BluetoothLockManager.class) {
                if (instance == null) {
                    instance = new BluetoothLockManager();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before any other use; it stores the context and gets the system adapter that every
     * scan and connect path needs.
     */
    public static void init(Context context) {
        appContext = context;
        bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
    }

    @Override
    public BluetoothDevice getDevice() {
        return connectedDevice;
    }

    private int isConnected(BluetoothDevice device) { return 0;}

    /**
     * Broadcasts an MTU result: code is successCode or timeoutCode and key is the device address
     * (empty on timeout).
     */
    private void broadcastSucceededInfo(String key, int code) {
        Intent unlockIntent = new Intent("action_ble_return_data");
        unlockIntent.putExtra("succeeded_info", code);
        unlockIntent.putExtra("return_data", key);
        unlockIntent.putExtra("result_boolean", false);
        appContext.sendBroadcast(unlockIntent);
    }

    /**
     * Broadcasts a failure: code 1 or 2 goes in "command" (masked to 0 to 255) and reason (10 or
     * 11) in "fail_reason".
     */
    private void broadcastFailure(String key, int code, int reason) {
        Intent intent = new Intent("action_ble_return_data");
        intent.putExtra("command", code & 0xff);
        intent.putExtra("fail_reason", reason);
        intent.putExtra("return_data", key);
        intent.putExtra("result_boolean", false);
        appContext.sendBroadcast(intent);
    }

    /**
     * Only acts while the application reports isPaused and the GATT's device has a stored record.
     * It then calls startScan, which closes the GATT and resets every connection state.
     */
    private synchronized void disconnectIfBinding(BluetoothGatt gatt) {
        if (Ble4thApplication.getInstance().isPaused) {
            if (gatt != null && gatt.getDevice() != null) {
                String key = gatt.getDevice().getAddress();
                if (key != null && !key.equals("") && DeviceDbHelper.getInstance().findByMacAddress(key) != null) {
                    AppLog.debug("BluetoothLockManager", "disconnect binding addr = " + key);
                    startScan();
                }
            }
        }
    }

    /**
     * Closes the given GATT with a 50 ms gap between disconnect and close, and marks its address
     * state 3. The gatt field and the characteristics stay set.
     */
    private synchronized void disconnectGatt(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        gatt.disconnect();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        gatt.close();
        setAutoReconnect(false);
        updateConnectionState(gatt.getDevice().getAddress(), 3);
    }

    /**
     * Sends an older-device command. It picks the encryption key by device type: aesKey for type
     * 3, the app UID XORed with the session key for ready commands, or the raw data otherwise.
     * Then it queues the chunks and writes the first; onCharacteristicWrite writes the rest. The
     * device must have a database record, because its type is read from that record.
     */
    private boolean sendCommand(CommandFrame command) {
        synchronized (receiveBuffer) {
            // Dropping buffered packets makes sure a reply to this command is not merged with
            // leftovers from an earlier exchange.
            receiveBuffer.clear();
        }
        if (writeCharacteristic != null && gatt != null) {
            ArrayList<byte[]> commands = new ArrayList<>();
            int deviceType = DeviceDbHelper.getInstance().findByMacAddress(command.getAddress()).getDeviceType();
            if (deviceType == 3) {
                // Type 3 needs aesKey from onDescriptorWrite; without it nothing is written and
                // false is returned.
                if (aesKey == null) {
                    AppLog.debug("BluetoothLockManager", "aesKey is null");
                    return false;
                }
                commands = command.parse(aesKey);
            } else if (command.isReady()) {
                byte[] key = BleUtils.getOrCreateAppUid(appContext);
                commands = command.parse(BleUtils.xorWithKey(key, sessionKey));
            } else {
                commands.add(command.getData());
            }
            writeQueue.clear();
            boolean isSuccess = false;
            if (commands != null) {
                for (int i = 0; i < commands.size(); i++) {
                    writeQueue.add(commands.get(i));
                }
                byte[] bytes = writeQueue.poll();
                writeCharacteristic.setValue(bytes);
                isSuccess = gatt.writeCharacteristic(writeCharacteristic);
                AppLog.debug("BluetoothLockManager", "sendCmd isSuccess: " + isSuccess);
                // If the first chunk cannot be queued on the GATT, the address goes to state 3 and
                // a reconnect starts.
                if (!isSuccess) {
                    updateConnectionState(gatt.getDevice().getAddress(), 3);
                    connectByMac(connectedDevice.getAddress());
                }
            }
            return isSuccess;
        }
        return false;
    }


    /**
     * Starts a MAC-path connection, but only when checkBluetoothEnabled returns false. A GATT for
     * another address is closed at once. The rest runs 100 ms later under the class lock and only
     * in the foreground with the screen on. Because of that delay, callers still see the old state
     * right after this returns.
     */
    private synchronized void connectByMac(String address) {
        if (!BleUtils.checkBluetoothEnabled(appContext, adapter)) {
            reconnecting = false;
            handler.removeCallbacksAndMessages(null);
            if (gatt != null && !gatt.getDevice().getAddress().equals(address)) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (BluetoothLockManager.class) {
                        if (!Ble4thApplication.isAppInBackground(appContext) && Ble4thApplication.isScreenOn(appContext)) {
                            BluetoothDevice device = adapter.getRemoteDevice(address);
                            // State 3 or no GATT means a fresh connect. State 1 only broadcasts
                            // command 148 with success. State 2 (already connecting) does nothing.
                            if (getConnectionState(device.getAddress()) == 3 || gatt == null) {
                                AppLog.debug("BluetoothLockManager", "connect test time time mill: " + System.currentTimeMillis());
                                AppLog.debug("BluetoothLockManager", "connect test getRemoteDevice time time mill: " + System.currentTimeMillis() + " isconnected: " + isConnected(device));
                                Intent intent = new Intent("action_ble_return_data");
                                intent.putExtra("command", 3);
                                intent.putExtra("return_data", device.getAddress());
                                intent.putExtra("result_boolean", true);
                                appContext.sendBroadcast(intent);
                                connectedDevice = device;
                                // Setting state 2 before connectGatt makes a second connectByMac
                                // within this attempt fall through to the state 2 no-op branch.
                                updateConnectionState(connectedDevice.getAddress(), 2);
                                if (device != null) {
                                    connectByMacAddress = true;
                                    binding = true;
                                    reconnecting = true;
                                    bluetoothManager.getConnectionState(device, BluetoothProfile.GATT_SERVER);
                                    if (gatt != null) {
                                        gatt.disconnect();
                                        gatt.close();
                                    }
                                    if (android.os.Build.VERSION.SDK_INT >= 23) {
                                        gatt = device.connectGatt(appContext.getApplicationContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                                    } else {
                                        gatt = device.connectGatt(appContext.getApplicationContext(), false, gattCallback);
                                    }
                                    handler.removeCallbacksAndMessages(null);
                                    handler.removeCallbacks(nextCommandRunnable);
                                    // nextCommandRunnable is the watchdog for this attempt; setup
                                    // callbacks cancel it as they progress.
                                    handler.postDelayed(nextCommandRunnable, 10000);
                                }
                            } else {
                                if (getConnectionState(device.getAddress()) != 1) {
                                    return;
                                }
                                Intent intent = new Intent("action_ble_return_data");
                                intent.putExtra("command", 148);
                                intent.putExtra("return_data", device.getAddress());
                                intent.putExtra("result_boolean", true);
                                appContext.sendBroadcast(intent);
                            }
                        }
                    }
                }
            }, 100);

        }
    }


    /**
     * Records the connection state (1, 2 or 3) for an address, overwriting any earlier value.
     */
    private synchronized void updateConnectionState(String macAddress, int state) {
        AppLog.debug("BluetoothLockManager", "updateDeviceConnectionState time mill: " + System.currentTimeMillis() + " macAddress: " + macAddress + " connect state: " + state);
        connectionStates.put(macAddress, state);
    }


    /**
     * Addresses never seen return 3, so they are treated as disconnected.
     */
    private synchronized int getConnectionState(String macAddress) {
        if (connectionStates.containsKey(macAddress)) {
            AppLog.debug("BluetoothLockManager", "getDeviceConnectionState macAddress: " + macAddress + " state: " + connectionStates.get(macAddress));
            return connectionStates.get(macAddress);
        }
        return 3;
    }

    @Override
    public void setAutoReconnect(boolean auto) {
    }

    /**
     * Removes every queued command for the address while keeping the order of the rest.
     */
    private void removeCommandsFor(String macAddress) {
        Iterator<CommandFrame> iterator = commandQueue.iterator();
        while (iterator.hasNext()) {
            CommandFrame command = iterator.next();
            if (command.getAddress().equals(macAddress)) {
                iterator.remove();
            }
        }
    }

    /**
     * Reconnects only while the app is in the foreground, not paused and no gesture is active.
     * After 10 attempts without a successful onDescriptorWrite, it broadcasts BLEERROR (key_error
     * 3), resets the counter and cancels the timeout. It does not start an 11th attempt.
     */
    private void retryConnect(String macAddress) {
        AppLog.debug("BluetoothLockManager", "retryConnect macAddress: " + macAddress + " isReconnect: " + reconnecting);
        if (!Ble4thApplication.isAppInBackground(Ble4thApplication.getInstance())) {
            if (!Ble4thApplication.getInstance().isPaused && !Ble4thApplication.getInstance().isGestureActive) {
                if (retryCount < 10) {
                    retryCount++;
                    retryConnecting = false;
                    connectByMac(macAddress);
                } else {
                    retryCount = 0;
                    Intent intent = new Intent("com.velvara.bluetoothunlock.action.BLEERROR");
                    intent.putExtra("key_error", 3);
                    intent.putExtra("return_data", macAddress);
                    appContext.sendBroadcast(intent);
                    handler.removeCallbacks(timeoutRunnable);
                }
            }
        }
    }

    /**
     * Takes the head of the command queue and passes it to enqueue, which dispatches it after its
     * 200 ms delay; an empty queue does nothing.
     */
    private void nextCommand() {
        AppLog.debug("BluetoothLockManager", "nextCommand");
        if (commandQueue.size() > 0) {
            AppLog.debug("BluetoothLockManager", "nextCommand command queue size: " + commandQueue.size());
            CommandFrame command = commandQueue.poll();
            enqueue(command);
        }
    }

    /**
     * Asks for a 185-byte MTU only when stopScan has set mtuRequestPending, a GATT exists and the
     * API level is 21 or higher. The result comes back in onMtuChanged.
     */
    @Override
    public void requestMtu() {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            if (mtuRequestPending && gatt != null) {
                gatt.requestMtu(185);
            }
        }
    }

    /**
     * Replaces the map, so every address reads as state 3 afterwards.
     */
    private void resetConnectionStates() {
        connectionStates = new HashMap<>();
    }

    /**
     * Full teardown of the current link: it clears reconnecting first, so the resulting disconnect
     * callback does not retry. It also nulls the GATT and both characteristics, so writes fail
     * until the next discovery.
     */
    private synchronized void disconnectAndClose() {
        if (gatt != null) {
            reconnecting = false;
            gatt.disconnect();
            gatt.close();
            updateConnectionState(gatt.getDevice().getAddress(), 3);
            gatt = null;
            writeCharacteristic = null;
            notifyCharacteristic = null;
            setAutoReconnect(false);
        }
    }

    /**
     * Starts a 10 s LE scan, but only when checkBluetoothEnabled returns false. It clears the
     * previous best candidate and restarts the callback so the new scan starts clean.
     * scanTimeoutRunnable reports or connects the result.
     */
    @Override
    public synchronized void setPassword(String password) {
        handler.removeCallbacksAndMessages(null);
        if (!BleUtils.checkBluetoothEnabled(appContext, adapter)) {
            bestDevice = null;
            bestRssi = 0;
            if (leScanCallback != null) {
                adapter.stopLeScan(leScanCallback);
            }
            adapter.startLeScan(leScanCallback);
            handler.removeCallbacks(scanTimeoutRunnable);
            handler.postDelayed(scanTimeoutRunnable, 10000);
        }
    }

    @Override
    public synchronized boolean isConnected() {
        // Reports only whether the adapter is enabled, not whether a GATT link exists.
        return adapter.isEnabled();
    }

    @Override
    public synchronized void connect() {
        BleUtils.checkBluetoothEnabled(appContext, adapter);
    }

    /**
     * Sends a pre-split command: the chunks replace writeQueue, the first is written here and
     * onCharacteristicWrite writes the rest. Unless isLocked is set, nextCommandRunnable acts as a
     * 5 s reply watchdog. A null list returns false and changes nothing.
     */
    @Override
    public synchronized boolean writePackets(ArrayList<byte[]> commands) {
        if (commands == null) {
            AppLog.debug("BluetoothLockManager", "commands is null");
            return false;
        }
        handler.removeCallbacks(nextCommandRunnable);
        handler.removeCallbacks(timeoutRunnable);
        if (!Ble4thApplication.isLocked) {
            handler.postDelayed(nextCommandRunnable, 5000);
        }
        writeQueue.clear();
        for (int i = 0; i < commands.size(); i++) {
            writeQueue.add(commands.get(i));
        }
        return write(writeQueue.poll());
    }

    /**
     * Writes one chunk. With no GATT or characteristic, or when the write is refused, the address
     * goes to state 3 and a reconnect starts, unless isLocked is set. A failed write always clears
     * isLocked. connectedDevice must be set on the no-GATT path.
     */
    @Override
    public synchronized boolean write(byte[] cmd) {
        AppLog.debug("BluetoothLockManager", "sendCmd");
        // Clears any partial reply, so reassembly starts fresh for this exchange.
        synchronized (receiveBuffer) {
            receiveBuffer.clear();
        }
        boolean isSuccess;
        if (writeCharacteristic == null || gatt == null) {
            isSuccess = false;
            if (!Ble4thApplication.isLocked) {
                updateConnectionState(connectedDevice.getAddress(), 3);
                connectByMac(connectedDevice.getAddress());
            }
            return isSuccess;
        }
        writeCharacteristic.setValue(cmd);
        isSuccess = gatt.writeCharacteristic(writeCharacteristic);
        AppLog.debug("BluetoothLockManager", "getOriginKeyCmd isSuccess: " + isSuccess);
        if (!isSuccess && !Ble4thApplication.isLocked) {
            updateConnectionState(gatt.getDevice().getAddress(), 3);
            connectByMac(connectedDevice.getAddress());
        }
        if (!isSuccess) {
            Ble4thApplication.isLocked = false;
        }
        return isSuccess;
    }

    /**
     * Cancels all pending handler work and does nothing more when the adapter is off. When
     * checkBluetoothEnabled returns false, it drops every queued command for the command's address
     * and closes that device's link, or marks the address state 3 if another device holds the
     * GATT.
     */
    @Override
    public synchronized void send(CommandFrame command) {
        handler.removeCallbacksAndMessages(null);
        if (gatt != null) {
            AppLog.debug("BluetoothLockManager", "disconnect name: " + gatt.getDevice().getName() + " time mill: " + System.currentTimeMillis() + " command queue size: " + commandQueue.size());
            AppLog.debug("BluetoothLockManager", "disconnect basecommand: bluetootGatt" + gatt.getDevice().getAddress() + " command macaddress: " + command.getAddress());
        }
        if (!adapter.isEnabled()) {
            return;
        }
        if (!BleUtils.checkBluetoothEnabled(appContext, adapter)) {
            removeCommandsFor(command.getAddress());
            if (gatt != null && gatt.getDevice().getAddress().equals(command.getAddress())) {
                disconnectAndClose();
            } else {
                updateConnectionState(command.getAddress(), 3);
            }
        }
    }

    /**
     * Dispatches a command after 200 ms, only when checkBluetoothEnabled returns false. Code 2
     * connects, code 3 closes the link, and other codes go to the manager for the stored device
     * type. Devices without a database record are ignored.
     */
    @Override
    public synchronized void enqueue(CommandFrame command) {
        if (!BleUtils.checkBluetoothEnabled(appContext, adapter)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacksAndMessages(null);
                    handler.removeCallbacks(timeoutRunnable);
                    // Subtype -1 marks a command that sets isLocked instead of arming the 5 s
                    // reply timeout; isLocked then skips the chunk timeouts and reconnects in the
                    // write paths.
                    if (command.getSubType() != -1) {
                        handler.postDelayed(timeoutRunnable, 5000);
                    } else {
                        Ble4thApplication.isLocked = true;
                    }
                    if (command.getCode() == 2) {
                        connect(command);
                    } else if (command.getCode() == 3) {
                        disconnectAndClose();
                    } else {
                        DeviceBean dbDevice = DeviceDbHelper.getInstance().findByMacAddress(command.getAddress());
                        if (dbDevice != null) {
                            int type = dbDevice.getDeviceType();
                            Object deviceManager = Ble4thApplication.getInstance().getManager(type);
                            if (deviceManager instanceof LockBleManager) {
                                ((LockBleManager) deviceManager).setConnection(BluetoothLockManager.this);
                                ((LockBleManager) deviceManager).setKeySeed(sessionKey);
                                ((LockBleManager) deviceManager).handleCommand(command);
                            } else if (deviceManager instanceof OldDeviceManager) {
                                // Older devices are written here through sendCommand;
                                // LockBleManager builds and sends its own frames over this
                                // connection.
                                sendCommand(command);
                            }
                        }
                    }
                }
            }, 200);
        }
    }

    /**
     * True only for state 1, which is set after notifications are enabled on that address.
     */
    @Override
    public boolean isAddressValid(String address) {
        return (getConnectionState(address) == 1);
    }

    /**
     * Marks the given key as state 3, so the next connectByMac for it starts a fresh connection.
     */
    @Override
    public void setName(String name) {
        updateConnectionState(name, 3);
    }

    /**
     * Closes the current GATT without a retry and resets every address to state 3; no LE scan is
     * started here.
     */
    @Override
    public synchronized void startScan() {
        if (gatt != null) {
            reconnecting = false;
            gatt.disconnect();
            gatt.close();
            writeCharacteristic = null;
            notifyCharacteristic = null;
            gatt = null;
            setAutoReconnect(false);
        }
        resetConnectionStates();
    }

    /**
     * Stops the LE scan started by setPassword; the GATT link is not touched.
     */
    @Override
    public void disconnect() {
        adapter.stopLeScan(leScanCallback);
    }

    /**
     * Only arms mtuRequestPending; the request itself goes out in requestMtu, and the result is
     * broadcast from onMtuChanged or timeoutRunnable.
     */
    @Override
    public void stopScan() {
        mtuRequestPending = true;
    }

    /**
     * Closes the link with reconnecting cleared, so the disconnect callback does not start a
     * retry.
     */
    @Override
    public void release() {
        reconnecting = false;
        disconnectAndClose();
    }

    /**
     * Connects to the command's address when checkBluetoothEnabled returns false. connectByMac
     * defers its work by 100 ms, so the state check that follows still sees the old state. A
     * device in state 3 therefore has the command queued, and onDescriptorWrite later removes it
     * as the queue head.
     */
    @Override
    public synchronized void connect(CommandFrame command) {
        AppLog.debug("BluetoothLockManager", "connect time mill: " + System.currentTimeMillis() + " command queue size: " + commandQueue.size() + " mac address: " + command.getAddress());
        if (!BleUtils.checkBluetoothEnabled(appContext, adapter)) {
            if (command == null) {
                return;
            }
            retryConnecting = true;
            connectByMac(command.getAddress());
            BluetoothDevice device = adapter.getRemoteDevice(command.getAddress());
            if (getConnectionState(device.getAddress()) == 3) {
                commandQueue.add(command);
            }
        }
    }

}
