package com.velvara.bluetoothunlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import android.widget.TextView;

import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Main.UI.LockManagerActivity;
import com.velvara.bluetoothunlock.Setting.LockInfoActivity;
import com.velvara.bluetoothunlock.Widget.CheckingDialog;
import com.velvara.bluetoothunlock.host.StandInLock;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** Firmware upgrade of a kind-3 lock from the upgrade service's package. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends AppTest {
    /**
     * The package file name, used both in the service folder and under /sdcard/NetSDK.
     */
    private static final String PACKAGE = "VL3-LOCK_V1.1.0_20260301.bin";

    /**
     * A fresh temporary folder for each test acts as the upgrade service's package store.
     */
    @Rule
    public TemporaryFolder service = new TemporaryFolder();

    @After
    public void forgetService() {
        // Clears the property and deletes any file with the package's name under /sdcard/NetSDK,
        // so no test finds one left by an earlier test.
        System.clearProperty("netsdk.packages");
        new File("/sdcard/NetSDK/" + PACKAGE).delete();
    }

    /** A package with the Bluetooth side's version in its first 128K and the lock side's after. */
    private byte[] publish() throws Exception {
        // 128 * 1024 + 2048 = 133120 bytes: a 131072-byte Bluetooth half and a 2048-byte lock
        // half. Seed 7 makes the filler the same on every run, and each version string sits 396
        // bytes into its half (131072 + 396 = 131468).
        byte[] file = new byte[128 * 1024 + 2048];
        new Random(7).nextBytes(file);
        byte[] ble = "VLBLE_V1.1.0_Build:Mar 01 2026".getBytes(StandardCharsets.US_ASCII);
        byte[] lock = "VLLCK_V1.1.0_Build:Mar 01 2026".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ble, 0, file, 396, ble.length);
        System.arraycopy(lock, 0, file, 131468, lock.length);
        Files.write(service.newFile(PACKAGE).toPath(), file);
        return file;
    }

    private LockInfoActivity lockInfo(StandInLock lock) throws InterruptedException {
        System.setProperty("netsdk.packages", service.getRoot().getPath());
        Phone.bind(lock);
        // The three-second wait lets home settle with the bound lock before the manage row is
        // tapped. The one-second sleep after the upgrade tap comes before the lock info screen is
        // read.
        MainActivity home = Phone.start(MainActivity.class, null);
        Phone.wait(3000);
        Phone.tap(home, R.id.manage_layout);
        LockManagerActivity manager = Phone.next(LockManagerActivity.class);
        Phone.tap(manager, R.id.upgrade);
        Phone.sleep(1000);
        return Phone.next(LockInfoActivity.class);
    }

    private String upgradeButton(LockInfoActivity info) {
        // The sure_tv label gives the upgrade state: Upgrade now, Up to date or Check for
        // upgrades.
        return ((TextView) info.findViewById(R.id.sure_tv)).getText().toString();
    }

    @Test
    public void upgradesBothSidesFromTheOfferedPackage() throws Exception {
        byte[] file = publish();
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        LockInfoActivity info = lockInfo(lock);
        assertEquals("Upgrade now", upgradeButton(info));

        Phone.tap(info, R.id.update_rel);
        Phone.tapDialog(R.id.delete);
        // Five minutes of looper time cover the whole transfer. After it, the lock must hold every
        // byte of the package, have been told once that the upgrade ended, and report both
        // versions with the build date as 20260301.
        Phone.wait(300000);

        assertArrayEquals(file, lock.firmware);
        assertEquals("Upgrade finished", Phone.toast());
        assertEquals("the lock is told once that the upgrade ends", 1, lock.firmwareFinished);
        assertEquals("VLBLE_V1.1.0_Build:20260301", lock.bleVersion);
        assertEquals("VLLCK_V1.1.0_Build:20260301", lock.lockVersion);
        assertEquals("Up to date", upgradeButton(info));
    }

    @Test
    public void sendsOnlyTheLockSideWhenBluetoothIsCurrent() throws Exception {
        byte[] file = publish();
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        // When the Bluetooth side already has the package's version, only part 2 is sent: bytes
        // 131072 to 133120, the 2048-byte lock half.
        lock.bleVersion = "VLBLE_V1.1.0_Build:20260301";
        LockInfoActivity info = lockInfo(lock);
        Phone.tap(info, R.id.update_rel);
        Phone.tapDialog(R.id.delete);
        Phone.wait(30000);

        assertEquals(2, lock.firmwarePart);
        assertArrayEquals(Arrays.copyOfRange(file, 128 * 1024, file.length), lock.firmware);
        assertEquals("VLLCK_V1.1.0_Build:20260301", lock.lockVersion);
    }

    @Test
    public void aStalledTransferStopsWithItsMessage() throws Exception {
        publish();
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        LockInfoActivity info = lockInfo(lock);
        Phone.tap(info, R.id.update_rel);
        Phone.tapDialog(R.id.delete);
        // The stall starts three seconds into the transfer. Twenty more seconds bring the failure
        // toast, and the lock keeps its old version.
        Phone.wait(3000);
        lock.firmwareStalled = true;
        Phone.wait(20000);

        assertEquals("Upgrade failed", Phone.toast());
        assertEquals("VLLCK_V1.0.0_Build:20260105", lock.lockVersion);
    }

    @Test
    public void withoutNetworkTheCheckWaits() throws Exception {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE));
        // Mobile and Wi-Fi are both reported disconnected. Opening the screen then gives the
        // no-network toast and leaves the button at Check for upgrades, and tapping it opens the
        // checking dialog.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        publish();
        LockInfoActivity info = lockInfo(Phone.lock(3, "A4:C1:38:00:00:03"));
        assertEquals("No network connection", Phone.toast());
        assertEquals("Check for upgrades", upgradeButton(info));

        Phone.tap(info, R.id.sure_tv);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CheckingDialog);
    }

    @Test
    public void noNewerPackageMeansUpToDate() throws Exception {
        // No package is published, so the button reads Up to date and the upgrade row has no click
        // listener.
        LockInfoActivity info = lockInfo(Phone.lock(3, "A4:C1:38:00:00:03"));
        assertEquals("Up to date", upgradeButton(info));
        assertFalse(info.findViewById(R.id.update_rel).hasOnClickListeners());
    }
}
