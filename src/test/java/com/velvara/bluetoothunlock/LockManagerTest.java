/*
 * Robolectric tests of the lock manager screen reached from home: the shake and default-lock
 * switches, renaming, unbinding, the admin login, the record list with its filters and paging, and
 * the open-mode screen. Locks are placed with Phone.lock and bound through manager, which also
 * keeps the home activity so tests can check what home shows after the manager closes. login and
 * records chain the admin login, the record options screen and the record list, each step waiting
 * for the lock's reply before the next activity is expected. Assertions look at the views, at
 * DeviceDbHelper rows and at the state the StandInLock objects record.
 */
package com.velvara.bluetoothunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.velvara.bluetoothunlock.KeyManage.UserLoginActivity;
import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Main.UI.EditNameActivity;
import com.velvara.bluetoothunlock.Main.UI.LockManagerActivity;
import com.velvara.bluetoothunlock.Main.UI.PatternManageActivity;
import com.velvara.bluetoothunlock.Main.UI.RecordActivity;
import com.velvara.bluetoothunlock.Main.UI.RecordDetailActivity;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.Widget.DiscardChangesDialog;
import com.velvara.bluetoothunlock.host.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The lock manager, its admin login, records and open modes. */
@RunWith(RobolectricTestRunner.class)
public class LockManagerTest extends AppTest {
    /**
     * Set by each manager() call; tests read it after tapping back to see home's state.
     */
    private MainActivity home;

    /**
     * Binds every given lock in turn before home starts, so home holds all of them; the manage row
     * tapped is that of the page home opens on.
     */
    private LockManagerActivity manager(StandInLock... locks) {
        for (StandInLock lock : locks) {
            Phone.bind(lock);
        }
        home = Phone.start(MainActivity.class, null);
        Phone.wait(3000);
        Phone.tap(home, R.id.manage_layout);
        return Phone.next(LockManagerActivity.class);
    }

    /** Opens a row behind the admin login with the given password; returns the login screen. */
    private UserLoginActivity login(LockManagerActivity manager, int row, String password) {
        // The 2 s wait lets the lock's answer to the password arrive; callers check the toast, the
        // result code or the next activity.
        Phone.tap(manager, row);
        UserLoginActivity login = Phone.next(UserLoginActivity.class);
        Phone.type(login, R.id.et_pwd, password);
        Phone.tap(login, R.id.confirm_button);
        Phone.wait(2000);
        return login;
    }

    /** Logs in, fetches the records of the given option and returns the list screen. */
    private RecordDetailActivity records(LockManagerActivity manager, int option) {
        // Uses the password "123456". The option index picks a row of the options list before the
        // fetch button is tapped.
        login(manager, R.id.record, "123456");
        RecordActivity records = Phone.next(RecordActivity.class);
        ListView options = records.findViewById(R.id.listview_detail);
        options.performItemClick(options.getAdapter().getView(option, null, options), option, 0);
        Phone.tap(records, R.id.record_get_record);
        Phone.wait(2000);
        return Phone.next(RecordDetailActivity.class);
    }

    @Test
    public void switchesChangeWhatHomeDoes() {
        StandInLock first = Phone.lock(3, "A4:C1:38:00:00:03");
        StandInLock second = Phone.lock(2, "A4:C1:38:00:00:02");
        LockManagerActivity manager = manager(first, second);
        // One tap on the key_handle switch is expected to turn shake-to-open off for the first
        // lock.
        Phone.tap(manager, R.id.key_handle);
        assertFalse(DeviceDbHelper.getInstance().findByMacAddress(first.address).getShakeToOpen());
        Phone.tap(manager, R.id.back);

        ViewPager pager = home.findViewById(R.id.keyViewPager);
        // Moves home to the second lock's page; Phone.page finds that page's fragment by the
        // pager's own tag so its manage row can be tapped.
        pager.setCurrentItem(1);
        Phone.wait(3000);
        Phone.click(Phone.page(home).findViewById(R.id.manage_layout));
        manager = Phone.next(LockManagerActivity.class);
        Phone.tap(manager, R.id.key_top);
        // The key_top switch gives the second lock key sort 0.
        assertEquals(0, DeviceDbHelper.getInstance().findByMacAddress(second.address).getKeySort());
        Phone.tap(manager, R.id.back);
        Phone.wait(3000);
        String secondName = DeviceDbHelper.getInstance().findByMacAddress(second.address).getLockName();
        // After home reloads, the lock with sort 0 must be the first tab title.
        assertEquals("the default lock comes first", secondName, Phone.tabTitles(home).get(0));
    }

    @Test
    public void renamesWithinTheByteLimit() {
        LockManagerActivity manager = manager(Phone.lock(3, "A4:C1:38:00:00:03"));
        Phone.tap(manager, R.id.data_name);
        EditNameActivity edit = Phone.next(EditNameActivity.class);
        TextView save = edit.findViewById(R.id.tv_save);
        assertFalse(save.isEnabled());
        Phone.type(edit, R.id.et_name_input, "Front door of the house");
        // The 23-character text is cut to 16 characters, which as ASCII is 16 bytes and stays
        // under the 17-byte limit.
        assertEquals("the name keeps under 17 bytes", "Front door of th",
                ((TextView) edit.findViewById(R.id.et_name_input)).getText().toString());
        assertTrue(save.isEnabled());
        Phone.tap(edit, R.id.iv_back);
        // Going back with an edited name opens a DiscardChangesDialog, and tapping its delete
        // button finishes the edit screen.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DiscardChangesDialog);
        Phone.tapDialog(R.id.delete);
        assertTrue(edit.isFinishing());
        // The test then expects the manager and home to show the shortened name.
        assertEquals("Front door of th", ((TextView) manager.findViewById(R.id.lock_name)).getText().toString());
        Phone.tap(manager, R.id.back);
        Phone.wait(1000);
        assertEquals("Front door of th", ((TextView) home.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void unbindsOnTheLocksReplyOrAfterTheTimeout() {
        LockManagerActivity manager;
        // The same unbind flow runs for lock kinds 3 and 1; each pass binds afresh through
        // manager(), which starts a new home.
        for (StandInLock lock : new StandInLock[]{Phone.lock(3, "A4:C1:38:00:00:03"), Phone.lock(1, "A4:C1:38:00:00:01")}) {
            manager = manager(lock);
            Phone.tap(manager, R.id.unbind);
            Phone.tapDialog(R.id.delete);
            Phone.wait(2000);
            assertNull(DeviceDbHelper.getInstance().findByMacAddress(lock.address));
            assertNull("the lock forgot this phone", lock.boundPhone);
            // On a reply the lock forgets this phone, the database row goes and the manager
            // finishes with result code 112, after which home shows its empty layout.
            assertEquals(112, shadowOf(manager).getResultCode());
            Phone.wait(500);
            assertTrue(home.findViewById(R.id.emptyLayout).isShown());
        }

        StandInLock silent = Phone.lock(2, "A4:C1:38:00:00:02");
        manager = manager(silent);
        // An out-of-range lock gives no reply, yet after the 7 s wait the database row must still
        // be gone.
        silent.inRange = false;
        Phone.tap(manager, R.id.unbind);
        Phone.tapDialog(R.id.delete);
        Phone.wait(7000);
        assertNull(DeviceDbHelper.getInstance().findByMacAddress(silent.address));
    }

    @Test
    public void adminLoginChecksThePassword() {
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        LockManagerActivity manager = manager(lock);
        UserLoginActivity login = login(manager, R.id.record, "123");
        // "123" fails the length check: a toast, and the login screen stays open.
        assertEquals("The password must be 6 to 12 digits", Phone.toast());
        assertFalse(login.isFinishing());
        Phone.type(login, R.id.et_pwd, "654321");
        Phone.tap(login, R.id.confirm_button);
        Phone.wait(2000);
        assertEquals("Wrong password", Phone.toast());
        // A wrong six-digit password gives a toast, RESULT_CANCELED and no next activity.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertNull(Phone.started());
        // The lock sends event 6 and the looper runs 300 ms before the login is tried again with
        // the right password.
        lock.sendEvent(6);
        Phone.wait(300);
        login = login(manager, R.id.record, "123456");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(RecordActivity.class.getName(), Phone.started().getComponent().getClassName());
    }

    @Test
    public void readsAndFiltersRecords() {
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < 12; i++) {
            // For i from 0 to 11, i % 3 == 0 holds at 0, 3, 6 and 9, so four records have type
            // 0x84 and eight have type 2; their times run from 1 to 12 hours ago.
            lock.records.add(new StandInLock.Record(i % 3 == 0 ? 0x84 : 2, now - 3600 * (i + 1), 4, "Ann"));
        }
        LockManagerActivity manager = manager(lock);
        RecordDetailActivity detail = records(manager, 2);
        ListView list = detail.findViewById(R.id.mList);
        // Only ten of the twelve records come with the first fetch.
        assertEquals("the first batch", 10, list.getAdapter().getCount());

        Phone.tap(detail, R.id.menu_card_alarm);
        // Of those ten (i 0 to 9), the four of type 0x84 pass the card-alarm filter and the six of
        // type 2 pass the unlock filter.
        assertEquals(4, list.getAdapter().getCount());
        Phone.tap(detail, R.id.menu_unlock_record);
        assertEquals(6, list.getAdapter().getCount());
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text);
        assertEquals("Password : 0005 Ann", row.getText().toString());

        Phone.tap(detail, R.id.menu_all);
        // Scrolls to the last row, then a 300-pixel upward swipe over 50 ms on the RefreshLayout
        // asks for the next batch.
        list.setSelection(list.getAdapter().getCount() - 1);
        Phone.wait(100);
        com.velvara.bluetoothunlock.Widget.RefreshLayout refresh = detail.findViewById(R.id.swipeLayout);
        long t = android.os.SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 400, 0));
        refresh.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 100, 100, 0));
        Phone.wait(4000);
        // The remaining two records are added to the ten already shown.
        assertEquals("the next batch is merged", 12, list.getAdapter().getCount());
    }

    @Test
    public void readsAPlainLocksRecordsWhateverTheirTimes() {
        StandInLock lock = Phone.lock(1, "A4:C1:38:00:00:01");
        // Times are in seconds; the record goes one 65536-second block back from now, clears the
        // low 16 bits and sets them to 0x0240, so it lies between about 18 and 36 hours ago.
        long now = System.currentTimeMillis() / 1000;
        // the time's low bytes come first in the reply as 40 02, the bytes of a reset notice
        lock.records.add(new StandInLock.Record(2, (now - 0x10000) & ~0xFFFFL | 0x0240, 4, "Ann"));
        LockManagerActivity manager = manager(lock);
        RecordDetailActivity detail = records(manager, 2);
        // The single record is listed, whatever its time bytes look like.
        assertEquals(1, ((ListView) detail.findViewById(R.id.mList)).getAdapter().getCount());
        assertNull("the lock was not reset, so home does not open", Phone.started());
    }

    @Test
    public void showsNoRecords() {
        LockManagerActivity manager = manager(Phone.lock(3, "A4:C1:38:00:00:03"));
        RecordDetailActivity detail = records(manager, 1);
        // Option 1 fetches nothing from this lock, so the empty view is shown.
        assertTrue(detail.findViewById(R.id.empty_view).isShown());
    }

    @Test
    public void changesTheOpenMode() {
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        // Mode 1 on the lock is expected to show as "Automatic" when the screen opens.
        lock.openMode = 1;
        LockManagerActivity manager = manager(lock);
        login(manager, R.id.pattern_manage, "123456");
        PatternManageActivity patterns = Phone.next(PatternManageActivity.class);
        Phone.wait(1000);
        assertEquals("Automatic", ((TextView) patterns.findViewById(R.id.tv_pattern_status)).getText().toString());
        // Applying without changing the checked row sends the mode already checked, then the
        // screen shows "Mode set", finishes, and the app sends "4C" to leave the admin session.
        Phone.tap(patterns, R.id.btn_apply);
        Phone.wait(1000);
        assertEquals("the checked mode is applied", 1, lock.openMode);
        assertEquals("Mode set", Phone.toast());
        assertTrue(patterns.isFinishing());
        Phone.wait(1000);
        assertEquals("the admin session is left", "4C", lock.lastCommand);

        login(manager, R.id.pattern_manage, "123456");
        patterns = Phone.next(PatternManageActivity.class);
        Phone.wait(1000);
        ListView modes = patterns.findViewById(R.id.pattern_list);
        // Checking row 2 and applying sets the lock to mode 2, so the row index matches the mode
        // number here.
        modes.performItemClick(modes.getAdapter().getView(2, null, modes), 2, 0);
        Phone.tap(patterns, R.id.btn_apply);
        Phone.wait(1000);
        assertEquals(2, lock.openMode);
    }
}
