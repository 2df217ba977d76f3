/*
 * Robolectric tests of the home screen. Each test binds locks through Phone, starts MainActivity
 * and waits before acting. It then checks the pager and tabs, the lock button's enabled state,
 * each lock's openings count, toasts and dialogs. Stored state is read back through
 * DeviceDbHelper, and openings are read from the lock objects themselves.
 */
package com.velvara.bluetoothunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.Widget.BluetoothDialog;
import com.velvara.bluetoothunlock.Widget.ConfirmDialog5;
import com.velvara.bluetoothunlock.Widget.KeyCountDialog;
import com.velvara.bluetoothunlock.host.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensorManager;

/** Pages per lock, opening by button and by shake, notices, sharing an e-key. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    /**
     * Locks are bound before MainActivity starts, so the home screen finds them stored. The 3000
     * ms wait lets the button state the tests read settle.
     */
    private MainActivity homeWith(StandInLock... locks) {
        for (StandInLock lock : locks) {
            Phone.bind(lock);
        }
        MainActivity home = Phone.start(MainActivity.class, null);
        Phone.wait(3000);
        return home;
    }

    /** The lock button of the page on screen. */
    private ImageView lockButton(MainActivity home) {
        // Each page has its own lock_btn, so the lookup is confined to the page currently shown.
        return Phone.page(home).findViewById(R.id.lock_btn);
    }

    @Test
    public void lockButtonOpensTheLock() {
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        MainActivity home = homeWith(lock);
        ImageView button = lockButton(home);
        assertTrue(button.isEnabled());
        Phone.click(button);
        Phone.wait(2000);
        // One click must open the lock exactly once. After that, the stored device is expected to
        // hold five keys.
        assertEquals(1, lock.openings);
        assertEquals(5, DeviceDbHelper.getInstance().findByMacAddress(lock.address).getKeyList().size());
    }

    /**
     * Native graphics mode gives views real measured sizes, which the visible-rect check at the
     * end of this test relies on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onePagePerLockInStoredOrder() {
        StandInLock first = Phone.lock(3, "A4:C1:38:00:00:03");
        StandInLock second = Phone.lock(2, "A4:C1:38:00:00:02");
        StandInLock third = Phone.lock(3, "A4:C1:38:00:00:04");
        MainActivity home = homeWith(first, second, third);
        ViewPager pager = home.findViewById(R.id.keyViewPager);
        // Three bound locks give three pages and three indicator dots. The title shows the first
        // lock's name, and the tab titles follow stored order.
        assertEquals(3, pager.getAdapter().getCount());
        LinearLayout dots = home.findViewById(R.id.indicatorLayout);
        assertEquals(3, dots.getChildCount());
        String firstName = DeviceDbHelper.getInstance().findByMacAddress(first.address).getLockName();
        String secondName = DeviceDbHelper.getInstance().findByMacAddress(second.address).getLockName();
        String thirdName = DeviceDbHelper.getInstance().findByMacAddress(third.address).getLockName();
        assertEquals(firstName, ((TextView) home.findViewById(R.id.title)).getText().toString());
        assertEquals(java.util.Arrays.asList(firstName, secondName, thirdName), Phone.tabTitles(home));

        // Switching to page 1 must enable the second lock's button. A click then opens only that
        // lock, so the first stays at 0 openings.
        pager.setCurrentItem(1);
        Phone.wait(3000);
        ImageView button = lockButton(home);
        assertTrue("the second lock connects when its page shows", button.isEnabled());
        Phone.click(button);
        Phone.wait(2000);
        assertEquals(0, first.openings);
        assertEquals(1, second.openings);

        pager.setCurrentItem(2);
        Phone.wait(1000);
        TextView tab = Phone.tabs(home).get(2);
        android.graphics.Rect shown = new android.graphics.Rect();
        // The tab counts as scrolled into view only when its whole width is visible, not just part
        // of it.
        assertTrue(tab.getGlobalVisibleRect(shown));
        assertEquals("the selected title scrolls into view", tab.getWidth(), shown.width());
    }

    @Test
    public void shakeOpensWhenTheLockAllowsIt() {
        SensorManager sensors = (SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        // The accelerometer is added before homeWith starts the home screen.
        Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadow.addSensor(accelerometer);
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        homeWith(lock);
        // This single reading must count as a shake and open the lock once.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{20, 0, 9.8f}).build());
        Phone.wait(2000);
        assertEquals(1, lock.openings);

        DeviceBean stored = DeviceDbHelper.getInstance().findByMacAddress(lock.address);
        // With shake-to-open turned off in the stored device, the same reading after the wait must
        // leave openings at 1.
        stored.setShakeToOpen(false);
        DeviceDbHelper.getInstance().updateDevice(stored);
        Phone.wait(6000);
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{20, 0, 9.8f}).build());
        Phone.wait(2000);
        assertEquals(1, lock.openings);
    }

    @Test
    public void showsTheLocksNotices() {
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        // After an opening, the low-battery flag must produce the battery toast. Event 6, sent
        // afterwards, must produce the locked toast.
        lock.lowBattery = true;
        MainActivity home = homeWith(lock);
        Phone.click(lockButton(home));
        Phone.wait(2000);
        assertEquals("Low battery, please replace the batteries", Phone.toast());
        lock.sendEvent(6);
        Phone.wait(500);
        assertEquals("The lock is locked, please wait", Phone.toast());
    }

    @Test
    public void sharesTheNextEKey() {
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        MainActivity home = homeWith(lock);
        // Before any opening no key is stored, so tapping share only shows a toast.
        Phone.tap(home, R.id.share_layout);
        assertEquals("No e-key left to share", Phone.toast());

        Phone.click(lockButton(home));
        Phone.wait(2000);
        Phone.tap(home, R.id.share_layout);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDialog5);
        // The delete button here confirms sharing. The share text carries the lock's first shared
        // key. A RESULT_OK from the chooser must then show KeyCountDialog with 4, one fewer than
        // the five keys stored after the opening.
        Phone.tapDialog(R.id.delete);
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My e-key for the door: " + lock.sharedKeys.get(0), share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(home).receiveResult(chooser, android.app.Activity.RESULT_OK, null);
        Phone.wait(100);
        Dialog count = ShadowDialog.getLatestDialog();
        assertTrue(count instanceof KeyCountDialog);
        assertEquals("4", ((TextView) count.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void followsScreenAndBluetooth() {
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        MainActivity home = homeWith(lock);
        // Screen off must disable the lock button, and screen on must enable it again after a
        // wait.
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Phone.wait(1000);
        assertFalse(lockButton(home).isEnabled());
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Phone.wait(3000);
        assertTrue(lockButton(home).isEnabled());

        // A Bluetooth STATE_OFF broadcast must show BluetoothDialog and disable the lock button.
        Phone.app().sendBroadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, android.bluetooth.BluetoothAdapter.STATE_OFF));
        Phone.wait(500);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BluetoothDialog);
        assertFalse(lockButton(home).isEnabled());
    }
}
