package com.velvara.bluetoothunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.velvara.bluetoothunlock.Door.AddDoorActivity;
import com.velvara.bluetoothunlock.Manager.DB.DeviceBean;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.host.StandInLock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5: add a lock from the guide through the scan and bind to the stored lock. */
@RunWith(RobolectricTestRunner.class)
public class AddLockTest {

    @Before
    public void setUp() {
        Phone.ready();
    }

    private AddDoorActivity searchScreen() {
        AddDoorActivity screen = Phone.start(AddDoorActivity.class, null);
        Phone.tap(screen, R.id.start);
        Phone.tapDialog(R.id.message_sure);
        Phone.tap(screen, R.id.next_search);
        return screen;
    }

    @Test
    public void bindsAKind3Lock() {
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        AddDoorActivity screen = searchScreen();
        Phone.wait(15000);
        DeviceBean stored = DeviceDbHelper.getInstance().findByMacAddress(lock.address);
        assertEquals(3, stored.getDeviceType());
        assertTrue(stored.getEncrypted());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
