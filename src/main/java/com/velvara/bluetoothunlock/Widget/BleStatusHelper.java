/*
 * Registers a receiver for the adapter state-change broadcast between start and stop, and turns
 * each reported state into a call on the current listener. Only the on, off and error states are
 * reported; states in between fall to the default branch and are ignored. The listener is read on
 * every broadcast, so it can be set or swapped at any time.
 */
package com.velvara.bluetoothunlock.Widget;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the Bluetooth adapter while started and reports it turning on, off or failing.
 */
public class BleStatusHelper {

    public interface StatusListener {
        void onEnabled();

        void onDisabled();

        void onError();
    }

    private final Context context;
    private StatusListener listener;
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no listener set, broadcasts are dropped, not held for later.
            if (listener == null) {
                return;
            }
            // A broadcast without EXTRA_STATE defaults to ERROR and so reaches onError.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                case BluetoothAdapter.STATE_ON:
                    listener.onEnabled();
                    break;
                case BluetoothAdapter.STATE_OFF:
                    listener.onDisabled();
                    break;
                case BluetoothAdapter.ERROR:
                    listener.onError();
                    break;
                default:
                    break;
            }
        }
    };

    public BleStatusHelper(Context context) {
        this.context = context;
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (!started) {
            // The started flag keeps the receiver from being registered twice.
            context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            started = true;
        }
    }

    public void stop() {
        if (started) {
            // The guard matters because unregistering a receiver that isn't registered throws, so
            // stop without start does nothing.
            context.unregisterReceiver(receiver);
            started = false;
        }
    }
}
