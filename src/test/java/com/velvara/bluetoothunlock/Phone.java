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
    /** The activities on screen, top last, as the platform would keep them. */
    private static final java.util.ArrayDeque<ActivityController<? extends Activity>> screens = new java.util.ArrayDeque<>();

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

    /** Binds the lock as a user does: add-lock screen, guide, search; waits for the bind. */
    public static com.velvara.bluetoothunlock.Door.AddDoorActivity bind(StandInLock lock) {
        com.velvara.bluetoothunlock.Door.AddDoorActivity screen = start(com.velvara.bluetoothunlock.Door.AddDoorActivity.class, null);
        tap(screen, R.id.start);
        tapDialog(R.id.message_sure);
        tap(screen, R.id.next_search);
        wait(15000);
        return screen;
    }

    /** Lets the main looper run for the given time; finished activities leave the screen. */
    public static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /**
     * A finished top activity is destroyed, hands its result to the one below, which comes back
     * to the front, as the platform does.
     */
    private static void settle() {
        boolean changed = false;
        while (!screens.isEmpty() && screens.peekLast().get().isFinishing()) {
            ActivityController<? extends Activity> child = screens.removeLast();
            child.pause().stop().destroy();
            if (!screens.isEmpty()) {
                org.robolectric.shadows.ShadowActivity result = shadowOf(child.get());
                try {
                    shadowOf(screens.peekLast().get()).receiveResult(child.get().getIntent(), result.getResultCode(), result.getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without a request code: no result to hand back
                }
                screens.peekLast().restart().resume();
            }
            changed = true;
        }
        if (changed) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Real time passes, for the app's java.util.Timer tasks, and the main looper keeps pace. */
    public static void sleep(int millis) throws InterruptedException {
        for (int passed = 0; passed < millis; passed += 100) {
            Thread.sleep(100);
            wait(100);
        }
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        if (!screens.isEmpty()) {
            screens.peekLast().pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.addLast(controller);
        wait(100);
        return controller.get();
    }

    /**
     * One app process per test: the app keeps singletons and flags in static fields, which the
     * test JVM would otherwise carry into the next test's fresh install.
     */
    public static void forget() {
        screens.clear();
        try {
            Object db = field(com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper.class, "instance").get(null);
            if (db != null) {
                ((android.database.sqlite.SQLiteOpenHelper) db).close();
            }
            for (Class<?> type : new Class<?>[]{com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper.class,
                    com.velvara.bluetoothunlock.base.BluetoothLockManager.class, com.velvara.bluetoothunlock.base.LockBleManager.class,
                    com.velvara.bluetoothunlock.base.OldDeviceManager.class, com.velvara.bluetoothunlock.Setting.preferences.PreferenceStore.class}) {
                field(type, "instance").set(null, null);
            }
            field(com.velvara.bluetoothunlock.activitystack.ActivityStack.class, "instance").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Ble4thApplication.gestureEnabled = 1;
        Ble4thApplication.gestureState = 0;
        Ble4thApplication.isLocked = false;
        Ble4thApplication.isConnected = false;
        Ble4thApplication.isScanning = false;
    }

    private static java.lang.reflect.Field field(Class<?> type, String name) throws NoSuchFieldException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A tap as a user makes it: after a pause, so the app's double-tap guard lets it through. */
    public static void tap(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /** A click as a user makes it, after a pause (see tap). */
    public static void click(View view) {
        try {
            field(com.velvara.bluetoothunlock.Utils.BleUtils.class, "lastClickTime").setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        view.performClick();
        wait(100);
    }

    public static void tapDialog(int id) {
        click(ShadowDialog.getLatestDialog().findViewById(id));
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the activity that the app started last; it must be of the given type. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = started();
        org.junit.Assert.assertNotNull("nothing started", intent);
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    public static void type(Activity activity, int id, String text) {
        ((android.widget.EditText) activity.findViewById(id)).setText(text);
    }

    /** The view of the lock page on the home screen. */
    public static View page(com.velvara.bluetoothunlock.Main.MainActivity home) {
        android.support.v4.view.ViewPager pager = home.findViewById(R.id.keyViewPager);
        String tag = "android:switcher:" + pager.getId() + ":" + pager.getCurrentItem();
        return home.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The lock names on the home screen's title strip, in page order. */
    public static java.util.List<String> tabTitles(Activity home) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (android.widget.TextView tab : tabs(home)) {
            titles.add(tab.getText().toString());
        }
        return titles;
    }

    public static java.util.List<android.widget.TextView> tabs(Activity home) {
        java.util.List<android.widget.TextView> tabs = new java.util.ArrayList<>();
        collectTitles(home.findViewById(R.id.magic_indicator), tabs);
        return tabs;
    }

    private static void collectTitles(View view, java.util.List<android.widget.TextView> titles) {
        if (view instanceof net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView) {
            titles.add((android.widget.TextView) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectTitles(((android.view.ViewGroup) view).getChildAt(i), titles);
            }
        }
    }

    /** The next activity that the app started, or null. */
    public static Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
