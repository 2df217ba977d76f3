package com.velvara.bluetoothunlock.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.shadow.api.Shadow.extract;

/**
 * Host-side stand-in for the radio between the phone and the stand-in locks: Robolectric
 * shadows of BluetoothAdapter (LE scan results of the locks in range) and BluetoothGatt (the
 * lock's service 0000fff0 with fff1 to write and read and fff2 to notify, with one 0x2902
 * descriptor). Callbacks come on the main looper, as the platform delivers them off the
 * caller's stack.
 */
public class LockRadio {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Map<String, StandInLock> locks = new LinkedHashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static StandInLock place(StandInLock lock) {
        locks.put(lock.address, lock);
        return lock;
    }

    public static void reset() {
        locks.clear();
    }

    private static void later(long delay, Runnable runnable) {
        main.postDelayed(runnable, delay);
    }

    /** LE scans report every lock in range under its advertised name. */
    @Implements(BluetoothAdapter.class)
    public static class AdapterShadow extends ShadowBluetoothAdapter {
        @RealObject
        private BluetoothAdapter adapter;

        @Implementation
        @Override
        protected boolean startLeScan(final BluetoothAdapter.LeScanCallback callback) {
            boolean started = super.startLeScan(callback);
            later(300, new Runnable() {
                @Override
                public void run() {
                    if (!getLeScanCallbacks().contains(callback)) {
                        return;
                    }
                    int rssi = -50;
                    for (StandInLock lock : locks.values()) {
                        if (lock.inRange) {
                            // The scan record is always empty and rssi is made up: -50 for the
                            // first lock in range and one lower for each lock after it. The
                            // platform passes the advertised bytes and the measured signal
                            // instead. Each lock is reported once, 300 ms after the scan starts.
                            callback.onLeScan(adapter.getRemoteDevice(lock.address), rssi--, new byte[0]);
                        }
                    }
                }
            });
            return started;
        }

        @Implementation
        @Override
        protected synchronized BluetoothDevice getRemoteDevice(String address) {
            BluetoothDevice device = super.getRemoteDevice(address);
            StandInLock lock = locks.get(address);
            if (lock != null) {
                ((ShadowBluetoothDevice) extract(device)).setName(lock.advertisedName());
            }
            return device;
        }
    }

    /** A link to one lock: connect, discover, read the session key, notify, write, MTU. */
    @Implements(BluetoothGatt.class)
    public static class GattShadow extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt gatt;
        private StandInLock lock;
        private BluetoothGattService service;
        private BluetoothGattCharacteristic notify;
        private boolean closed;
        private boolean connected;

        private void callback(long delay, final Step step) {
            later(delay, new Runnable() {
                @Override
                public void run() {
                    if (!closed && getGattCallback() != null) {
                        step.run(getGattCallback());
                    }
                }
            });
        }

        private interface Step {
            void run(BluetoothGattCallback callback);
        }

        @Override
        public void setGattCallback(BluetoothGattCallback callback) {
            super.setGattCallback(callback);
            lock = locks.get(gatt.getDevice().getAddress());
            if (lock != null && lock.inRange) {
                connected = true;
                callback(50, c -> c.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
            } else {
                callback(1000, c -> c.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
            }
        }

        @Implementation
        @Override
        protected boolean discoverServices() {
            service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ));
            notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            callback(20, c -> c.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
            return true;
        }

        @Implementation
        @Override
        protected List<BluetoothGattService> getServices() {
            return service == null ? Collections.<BluetoothGattService>emptyList() : Collections.singletonList(service);
        }

        @Implementation
        @Override
        protected BluetoothGattService getService(UUID uuid) {
            return service != null && service.getUuid().equals(uuid) ? service : null;
        }

        @Implementation
        @Override
        protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
            // Any characteristic read starts the lock's session and answers with the session key,
            // whatever the characteristic's UUID. A real GATT read returns that characteristic's
            // own value.
            final byte[] sessionKey = lock.connect(new StandInLock.Sender() {
                @Override
                public void notify(final byte[] packet) {
                    callback(20, c -> {
                        notify.setValue(packet);
                        c.onCharacteristicChanged(gatt, notify);
                    });
                }

                @Override
                public void later(long millis, Runnable task) {
                    LockRadio.later(millis, task);
                }
            });
            callback(20, c -> {
                characteristic.setValue(sessionKey);
                c.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            });
            return true;
        }

        @Implementation
        @Override
        protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
            // Ignores the request and always succeeds. On the platform this call registers the app
            // for the characteristic's notifications, but here packets from the lock reach
            // onCharacteristicChanged either way.
            return true;
        }

        @Implementation
        @Override
        protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
            // The descriptor is never sent anywhere. Success is reported after 20 ms whatever its
            // value.
            callback(20, c -> c.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
            return true;
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
            if (!connected || lock == null) {
                return false;
            }
            final byte[] packet = Arrays.copyOf(characteristic.getValue(), characteristic.getValue().length);
            callback(10, c -> {
                c.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
                if (lock.inRange) {
                    lock.receive(packet);
                }
            });
            return true;
        }

        @Implementation
        @Override
        protected boolean requestMtu(final int mtu) {
            // Grants exactly the requested MTU. The platform instead reports the size the two
            // sides agree on, which can be smaller.
            callback(20, c -> c.onMtuChanged(gatt, mtu, BluetoothGatt.GATT_SUCCESS));
            return true;
        }

        @Implementation
        @Override
        protected void disconnect() {
            if (connected) {
                connected = false;
                callback(20, c -> c.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
            }
        }

        @Implementation
        @Override
        protected void close() {
            closed = true;
            connected = false;
        }
    }
}
