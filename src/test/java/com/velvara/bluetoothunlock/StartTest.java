/*
 * Checks the way from launch to the home screen: the splash delay, moving keys from old
 * preferences into the device database, the privacy dialog on a phone set to Chinese, and the
 * Bluetooth dialog on first launch. Phone.started() gives the latest started intent, and reading
 * it again with no new start gives null. The tests use this to check that home starts exactly
 * once.
 */
package com.velvara.bluetoothunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.Setting.PrivacyActivity;
import com.velvara.bluetoothunlock.Setting.SoftwareActivity;
import com.velvara.bluetoothunlock.Widget.BluetoothDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;

/** The start, the privacy gate on a Chinese phone, and the first-launch Bluetooth dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void splashOpensHomeAfterTwoSeconds() {
        SplashActivity splash = Phone.start(SplashActivity.class, null);
        // Nothing has started at 1.8 s and home has started by 2.1 s, so the delay falls between
        // them.
        Phone.wait(1800);
        assertNull(Phone.started());
        Phone.wait(300);
        assertEquals(MainActivity.class.getName(), Phone.started().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A second splash is recreated after one second, as on a screen turn. Once the rest of the
        // delay has passed, home must start only once.
        org.robolectric.android.controller.ActivityController<SplashActivity> turned =
                org.robolectric.Robolectric.buildActivity(SplashActivity.class).setup();
        Phone.wait(1000);
        turned.recreate();
        Phone.wait(2100);
        assertEquals(MainActivity.class.getName(), Phone.started().getComponent().getClassName());
        assertNull("a turned splash opens home once", Phone.started());
    }

    @Test
    public void startMovesOldKeysIntoTheDatabase() throws InterruptedException {
        // Marks old-version step "2" as not done. Each round then writes two entries into the
        // "key" preferences, each an address and a name, and reruns the Application's onCreate.
        Phone.app().getSharedPreferences("old_version", Context.MODE_PRIVATE).edit().putBoolean("2", false).commit();
        for (int start = 0; start < 10; start++) {
            DeviceDbHelper.getInstance().clearDevices();
            Phone.app().getSharedPreferences("key", Context.MODE_PRIVATE).edit()
                    .putString("1", "A4:C1:38:00:00:01,Front").putString("2", "A4:C1:38:00:00:02,Back").commit();
            Phone.app().onCreate();
            Phone.start(MainActivity.class, null);
            // Thread.sleep passes real time, not looper time. The database is emptied each round,
            // so the checks below see only the last round: two rows in order with types 1 and 2,
            // and entry "1" overwritten with -1.
            Thread.sleep(300);
        }
        java.util.List<com.velvara.bluetoothunlock.Manager.DB.DeviceBean> locks = DeviceDbHelper.getInstance().getAllDevices();
        assertEquals(2, locks.size());
        assertEquals(1, locks.get(0).getDeviceType());
        assertEquals(2, locks.get(1).getDeviceType());
        assertEquals("-1", Phone.app().getSharedPreferences("key", Context.MODE_PRIVATE).getString("1", ""));
    }

    @Test
    @Config(qualifiers = "zh")
    public void chinesePhoneMustAgreeFirst() {
        SplashActivity splash = Phone.start(SplashActivity.class, null);
        Dialog privacy = ShadowDialog.getLatestDialog();
        TextView agree = privacy.findViewById(R.id.tv_agree);
        // The agree button stays disabled until the privacy box is ticked.
        assertFalse(agree.isEnabled());
        ((CheckBox) privacy.findViewById(R.id.cb_privacy)).setChecked(true);
        assertTrue(agree.isEnabled());

        // Both links open their own screens, and three seconds later home has still not started.
        privacy.findViewById(R.id.privacy_policy_link).performClick();
        assertEquals(PrivacyActivity.class.getName(), Phone.started().getComponent().getClassName());
        privacy.findViewById(R.id.software_agreement_link).performClick();
        assertEquals(SoftwareActivity.class.getName(), Phone.started().getComponent().getClassName());
        Phone.wait(3000);
        assertNull("no home before agreeing", Phone.started());

        // Agreeing opens home, ends the splash and stores Privacy/agreed as true. The next splash
        // then goes on to home after the normal delay.
        agree.performClick();
        assertEquals(MainActivity.class.getName(), Phone.started().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(Phone.app().getSharedPreferences("Privacy", Context.MODE_PRIVATE).getBoolean("agreed", false));

        Phone.start(SplashActivity.class, null);
        Phone.wait(2100);
        assertEquals(MainActivity.class.getName(), Phone.started().getComponent().getClassName());
    }

    @Test
    public void firstLaunchAsksForBluetooth() throws InterruptedException {
        // Removing FIRST_OPEN makes this start count as a first launch, with the Bluetooth dialog
        // over an empty home.
        Phone.app().getSharedPreferences("DECRYPT_APP", Context.MODE_PRIVATE).edit().remove("FIRST_OPEN").commit();
        MainActivity home = Phone.start(MainActivity.class, null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BluetoothDialog);
        assertTrue(home.findViewById(R.id.emptyLayout).isShown());

        // Confirming the dialog leads, 1.3 s later, to an intent for the system Bluetooth
        // settings.
        Phone.tapDialog(R.id.delete);
        Phone.sleep(1300);
        Intent settings = Phone.started();
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
    }
}
