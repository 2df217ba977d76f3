/*
 * Robolectric tests that bind locks through the Phone helpers, then check the stored DeviceBean,
 * the screen's result, toasts and dialogs. AppTest readies the phone before each test and forgets
 * the process after it. The kind given to Phone.lock is expected to become the stored device type.
 * Kind 3 is expected to be stored encrypted, kind 1 not.
 */
package com.velvara.bluetoothunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Door.AddDoorActivity;
import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.Widget.WaitDialog;
import com.velvara.bluetoothunlock.host.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Add a lock from the guide through the scan and bind to the stored lock, and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class AddLockTest extends AppTest {

    @Test
    public void bindsAKind3Lock() {
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        AddDoorActivity screen = Phone.bind(lock);
        DeviceBean stored = DeviceDbHelper.getInstance().findByMacAddress(lock.address);
        assertEquals(3, stored.getDeviceType());
        assertTrue(stored.getEncrypted());
        // A successful bind must finish the add screen with RESULT_OK.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void bindsAKind1Lock() {
        StandInLock lock = Phone.lock(1, "A4:C1:38:00:00:01");
        Phone.bind(lock);
        DeviceBean stored = DeviceDbHelper.getInstance().findByMacAddress(lock.address);
        assertEquals(1, stored.getDeviceType());
        assertFalse(stored.getEncrypted());
    }

    @Test
    public void tellsWhyNothingWasAdded() {
        StandInLock lock = Phone.lock(2, "A4:C1:38:00:00:02");
        // Out of range, binding must end in the no-lock toast with nothing stored. The same lock
        // is then bound again once in range.
        lock.inRange = false;
        Phone.bind(lock);
        assertEquals("No lock found nearby", Phone.toast());
        assertNull(DeviceDbHelper.getInstance().findByMacAddress(lock.address));

        lock.inRange = true;
        Phone.bind(lock);
        assertEquals(2, DeviceDbHelper.getInstance().findByMacAddress(lock.address).getDeviceType());
        // Binding the now-stored lock again, with pairing set, must be refused with the
        // already-added toast.
        lock.pairing = true;
        Phone.bind(lock);
        assertEquals("This lock is already added", Phone.toast());
    }

    @Test
    public void keepsAtMostFiveLocks() {
        // Five devices written straight to the database reach the limit. Tapping add on the home
        // screen must then show WaitDialog and start no activity.
        for (int i = 0; i < 5; i++) {
            DeviceBean device = new DeviceBean();
            device.setMacAddress("A4:C1:38:00:01:0" + i);
            device.setLockName("Lock " + i);
            device.setDeviceType(3);
            device.setKeySort(i);
            DeviceDbHelper.getInstance().addDevice(device, false);
        }
        MainActivity home = Phone.start(MainActivity.class, null);
        Phone.tap(home, R.id.addImageRight);
        assertTrue(ShadowDialog.getLatestDialog() instanceof WaitDialog);
        assertNull(Phone.started());

        // Opening the add screen directly still shows the limit message. Tapping its sure button
        // must finish the screen and leave the app's isPaused flag false.
        AddDoorActivity screen = Phone.start(AddDoorActivity.class, null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals("At most five locks can be added", message.getText().toString());
        Phone.tapDialog(R.id.sure);
        assertTrue(screen.isFinishing());
        assertFalse("leaving the screen resumes the app's reconnects", ((Ble4thApplication) Phone.app()).isPaused);
    }
}
