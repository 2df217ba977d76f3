package com.velvara.bluetoothunlock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.velvara.bluetoothunlock.host.LockRadio;
import com.velvara.bluetoothunlock.host.StandInLock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Test helper: the phone as a user holds it, with Bluetooth, location and the locks around. */
public final class Phone {
    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Bluetooth on, location allowed and on, no locks placed yet. */
    public static void ready() {
        LockRadio.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app().getSharedPreferences("DECRYPT_APP", Context.MODE_PRIVATE).edit().putBoolean("FIRST_OPEN", false).commit();
    }

    public static StandInLock lock(int kind, String address) {
        return LockRadio.place(new StandInLock(kind, address));
    }

    /** Lets the main looper run for the given time. */
    public static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        wait(100);
        return controller.get();
    }

    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        wait(100);
    }

    public static void tapDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        wait(100);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next activity that the app started, or null. */
    public static Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
