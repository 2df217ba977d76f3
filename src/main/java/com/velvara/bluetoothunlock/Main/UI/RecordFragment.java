/*
 * Inflates the alarm background layout and, each time it resumes, checks the shared Bluetooth
 * connection and has the application show its Bluetooth dialog if the connection is down. onCreate
 * fetches the connection, which onResume then reads, so onCreate must have run first. The views
 * found in bindViews are kept only as locals; onValidate accepts every password and onStateChanged
 * takes no action.
 */
package com.velvara.bluetoothunlock.Main.UI;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velvara.bluetoothunlock.Base.BaseFragment;
import com.velvara.bluetoothunlock.Ble4thApplication;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Main.callback.StateListener;
import com.velvara.bluetoothunlock.Utils.BleUtils;
import com.velvara.bluetoothunlock.ble.DeviceConnection;

public class RecordFragment extends BaseFragment implements View.OnClickListener, StateListener {
    private static String ARG_TYPE = "ARG_TYPE";

    private DeviceConnection bleConnection;

    public RecordFragment() {
        new Handler(Looper.getMainLooper());
    }

    private void bindViews(View view) {
        CardView cvContainer = (CardView) view.findViewById(R.id.cv_container);

        ListView listView = (ListView) view.findViewById(R.id.mList);
    }

    private void setupViews(View view) {
        bindViews(view);
    }

    @Override
    public void onStateChanged(boolean connected) {

    }

    @Override
    public boolean onValidate(String password) {
        return true;
    }

    @Override
    public void onClick(View v) {
        // Taps that BleUtils.isRapidClick reports are dropped.
        if (BleUtils.isRapidClick()) {
            return;
        }

        v.getId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_TYPE);
        }

        // Fetched here so that onResume, which dereferences it without a null check, finds it set.
        this.bleConnection = Ble4thApplication.getInstance().getKeyManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_alarm_background, container, false);
        setupViews(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so coming back to this screen while disconnected shows the
        // dialog again.
        if (!bleConnection.isConnected()) {
            Ble4thApplication.getInstance().showBluetoothDialog((Context) getActivity());
        }
    }
}
