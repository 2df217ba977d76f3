/*
 * Robolectric tests that drive the app's key-management screens by tapping and typing, against
 * StandInLock instances that Phone.lock places through LockRadio. Each test places a lock, then
 * manager and keyManage bind it, open the lock manager from home and pass the admin login with the
 * lock's own admin password. The tests tap through the password, card, fingerprint, phone-key,
 * validity and admin-reset screens and check both the views and the users the lock object records.
 * Phone.wait advances the main looper and hands results back from finished screens, while
 * Phone.sleep lets real time pass for the app's timers, so the order and length of the waits
 * matter.
 */
package com.velvara.bluetoothunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvara.bluetoothunlock.KeyManage.Bluetooth.BluetoothListActivity;
import com.velvara.bluetoothunlock.KeyManage.Card.AddCardActivity;
import com.velvara.bluetoothunlock.KeyManage.Card.AddCardCommitActivity;
import com.velvara.bluetoothunlock.KeyManage.Card.CardListActivity;
import com.velvara.bluetoothunlock.KeyManage.EditUserInfoActivity;
import com.velvara.bluetoothunlock.KeyManage.Finger.AddFingerActivity;
import com.velvara.bluetoothunlock.KeyManage.Finger.AddFingerCommitActivity;
import com.velvara.bluetoothunlock.KeyManage.Finger.FingerListActivity;
import com.velvara.bluetoothunlock.KeyManage.ResetAdminPwdActivity;
import com.velvara.bluetoothunlock.KeyManage.ValidPeriodManageActivity;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.KeyManage.KeyManageActivity;
import com.velvara.bluetoothunlock.KeyManage.Password.AddPasswordActivity;
import com.velvara.bluetoothunlock.KeyManage.Password.PasswordListActivity;
import com.velvara.bluetoothunlock.KeyManage.UserLoginActivity;
import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Main.UI.LockManagerActivity;
import com.velvara.bluetoothunlock.host.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Key management behind the admin login. */
@RunWith(RobolectricTestRunner.class)
public class KeyManageTest extends AppTest {
    /**
     * Set by manager(lock); resetsTheAdminPassword taps it again after the reset screen closes, so
     * it must point at the screen still under the stack.
     */
    private LockManagerActivity manager;

    /**
     * Phone.bind walks the add-lock screens and waits 15 s for the bind; the 3 s wait lets home
     * load the bound lock before its manage row is tapped.
     */
    private LockManagerActivity manager(StandInLock lock) {
        Phone.bind(lock);
        MainActivity home = Phone.start(MainActivity.class, null);
        Phone.wait(3000);
        Phone.tap(home, R.id.manage_layout);
        manager = Phone.next(LockManagerActivity.class);
        return manager;
    }

    /**
     * Logs in with lock.adminPassword, so it follows any change a test makes to that field. The 2
     * s wait lets the login reply arrive before KeyManageActivity is expected as the next started
     * activity.
     */
    private KeyManageActivity keyManage(StandInLock lock) {
        manager(lock);
        Phone.tap(manager, R.id.key_manage);
        UserLoginActivity login = Phone.next(UserLoginActivity.class);
        Phone.type(login, R.id.et_pwd, lock.adminPassword);
        Phone.tap(login, R.id.confirm_button);
        Phone.wait(2000);
        KeyManageActivity keys = Phone.next(KeyManageActivity.class);
        Phone.wait(1000);
        return keys;
    }

    /**
     * The generic findViewById return lets callers get a ListView without a cast.
     */
    private static ListView list(android.app.Activity screen, int id) {
        return screen.findViewById(id);
    }

    /** Rows of a list, without its load-more footer. */
    private static int rows(ListView list) {
        // The adapter's count includes footer views, so they are subtracted: an adapter with one
        // row and one load-more footer reports 2 and yields 1.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    @Test
    public void showsWhatTheLockCanManage() {
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        // With abilities set to 0x05 the screen is expected to show the password and fingerprint
        // entries and hide the card and phone-key entries.
        lock.abilities = 0x05;
        KeyManageActivity keys = keyManage(lock);
        assertEquals(View.VISIBLE, keys.findViewById(R.id.id_pwd).getVisibility());
        assertEquals(View.INVISIBLE, keys.findViewById(R.id.id_card).getVisibility());
        assertEquals(View.VISIBLE, keys.findViewById(R.id.id_finger).getVisibility());
        assertEquals(View.INVISIBLE, keys.findViewById(R.id.id_bluetooth).getVisibility());
        // Leaving the key screen must send "4C" to the lock, and the 1 s wait gives that send time
        // to reach it.
        keys.onBackPressed();
        Phone.wait(1000);
        assertEquals("4C", lock.lastCommand);
    }

    @Test
    public void managesPasswords() throws InterruptedException {
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        // One existing password user, so the first load lists exactly one row.
        lock.addUser(StandInLock.TYPE_PASSWORD, "Alice", "112233".getBytes());
        KeyManageActivity keys = keyManage(lock);
        Phone.tap(keys, R.id.id_pwd);
        PasswordListActivity passwords = Phone.next(PasswordListActivity.class);
        // The real 2.5 s sleep lets the app's timer tasks fire; the following wait then runs what
        // they posted to the main looper.
        Phone.sleep(2500);
        Phone.wait(2000);
        ListView rows = list(passwords, R.id.lv_content);
        assertEquals(1, rows(rows));

        Phone.tap(passwords, R.id.btn_add);
        Phone.wait(1000);
        AddPasswordActivity add = Phone.next(AddPasswordActivity.class);
        Phone.type(add, R.id.txt_username, "Bob");
        Phone.type(add, R.id.txt_password, "246810");
        // The verify field differs in its last digit, so the next tap shows a toast and stays on
        // the add screen; the same screen is reused after the field is corrected.
        Phone.type(add, R.id.txt_password_verify, "246811");
        Phone.tap(add, R.id.btn_next);
        assertEquals("The two passwords differ", Phone.toast());
        Phone.type(add, R.id.txt_password_verify, "246810");
        Phone.tap(add, R.id.btn_next);
        Phone.wait(2000);
        StandInLock.User bob = lock.user(StandInLock.TYPE_PASSWORD, "Bob");
        assertNotNull(bob);
        // The stored credential is the typed digits as raw bytes.
        assertEquals("246810", new String(bob.credential));
        Phone.wait(2000);
        // The same ListView instance is checked again, because the list screen reloads after the
        // add screen closes.
        assertEquals(2, rows(rows));

        // The rename is asserted on Bobby, so row 0 is expected to be Bob's entry and not Alice's.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        EditUserInfoActivity edit = Phone.next(EditUserInfoActivity.class);
        Phone.type(edit, R.id.name, "Bobby");
        Phone.tap(edit, R.id.sure);
        Phone.wait(2000);
        assertNotNull(lock.user(StandInLock.TYPE_PASSWORD, "Bobby"));

        // The long-click listener is called directly to open the delete dialog for row 0, which by
        // now is Bobby.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, 0);
        Phone.tapDialog(R.id.delete);
        Phone.wait(2000);
        assertNull(lock.user(StandInLock.TYPE_PASSWORD, "Bobby"));
    }

    @Test
    public void addsACardReadOnTheLock() throws InterruptedException {
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        KeyManageActivity keys = keyManage(lock);
        Phone.tap(keys, R.id.id_card);
        CardListActivity cards = Phone.next(CardListActivity.class);
        Phone.sleep(2500);
        Phone.tap(cards, R.id.add_card_button);
        AddCardActivity read = Phone.next(AddCardActivity.class);
        // Waiting one second past the lock's read window must end with the timeout toast and the
        // read screen finishing.
        Phone.wait(StandInLock.WAIT_MILLIS + 1000);
        assertEquals("No card was presented in time", Phone.toast());
        assertTrue(read.isFinishing());
        // This wait lets Phone.settle pop the finished read screen so that the next tap reaches
        // the card list.
        Phone.wait(500);

        Phone.tap(cards, R.id.add_card_button);
        read = Phone.next(AddCardActivity.class);
        // The four presented bytes are expected to appear as the hex text "12345678" on the commit
        // screen.
        lock.presentCard(new byte[]{0x12, 0x34, 0x56, 0x78});
        Phone.wait(1000);
        AddCardCommitActivity commit = Phone.next(AddCardCommitActivity.class);
        assertEquals("12345678", ((TextView) commit.findViewById(R.id.card_no_text)).getText().toString());
        // Handing a result back to the commit screen, as when returning to it, must not add a card
        // on its own.
        commit.onResult(lock.address);
        Phone.wait(2000);
        assertTrue("coming back to the screen adds no card", lock.users.stream().noneMatch(user -> user.type == StandInLock.TYPE_CARD));
        Phone.type(commit, R.id.card_no_edit, "Desk card");
        // Real time passes before submitting, for the commit screen's timer-driven steps.
        Phone.sleep(1200);
        Phone.tap(commit, R.id.bt_submit);
        Phone.wait(2000);
        StandInLock.User card = lock.user(StandInLock.TYPE_CARD, "Desk card");
        assertNotNull(card);
        // The card's credential must be the presented bytes; hex turns them back into the shown
        // text.
        assertEquals("12345678", hex(card.credential));
        Phone.sleep(2500);
        ListView rows = list(cards, R.id.card_list);
        assertEquals(1, rows(rows));
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, 0);
        Phone.tapDialog(R.id.delete);
        Phone.wait(2000);
        assertNull(lock.user(StandInLock.TYPE_CARD, "Desk card"));
    }

    /**
     * Each byte becomes two lowercase hex digits; %02x formats a negative byte as its unsigned
     * value, so 0x9A gives "9a", and an empty array gives "".
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    @Test
    public void enrolsAFingerprint() throws InterruptedException {
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        KeyManageActivity keys = keyManage(lock);
        Phone.tap(keys, R.id.id_finger);
        FingerListActivity fingers = Phone.next(FingerListActivity.class);
        Phone.sleep(2500);
        Phone.tap(fingers, R.id.add_btn);
        Phone.next(AddFingerActivity.class);
        Phone.wait(1000);
        // The first of three presentations must prompt the user to lift and place the finger
        // again.
        lock.presentFinger();
        Phone.wait(500);
        assertEquals("Lift your finger and place it again", Phone.toast());
        lock.presentFinger();
        Phone.wait(500);
        lock.presentFinger();
        Phone.wait(1000);
        // The commit screen is expected only after the third presentation.
        AddFingerCommitActivity commit = Phone.next(AddFingerCommitActivity.class);
        // Until a name is saved no fingerprint user with an empty name may exist on the lock.
        assertNull("no unnamed fingerprint is stored", lock.user(StandInLock.TYPE_FINGER, ""));
        Phone.type(commit, R.id.name, "Thumb");
        Phone.sleep(1200);
        Phone.tap(commit, R.id.save);
        Phone.wait(2000);
        assertNotNull(lock.user(StandInLock.TYPE_FINGER, "Thumb"));
        Phone.sleep(2500);
        // The finger list is read after a real sleep so its reload has finished.
        assertEquals(1, rows(list(fingers, R.id.finger_list_view)));
    }

    @Test
    public void managesPhoneKeys() throws InterruptedException {
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        // A second phone key besides the one this phone gets when binding.
        lock.addUser(StandInLock.TYPE_PHONE, "Guest", new byte[]{1, 2, 3, 4, 5, 6});
        KeyManageActivity keys = keyManage(lock);
        Phone.tap(keys, R.id.id_bluetooth);
        BluetoothListActivity phones = Phone.next(BluetoothListActivity.class);
        Phone.sleep(2500);
        Phone.wait(1000);
        // This phone's own key shows in the ll_current row, apart from the list.
        assertTrue(phones.findViewById(R.id.ll_current).isShown());
        ListView rows = list(phones, R.id.bl_devicelist);
        // Only the other phone's key is in the list, so one row.
        assertEquals("the other phone's key is listed", 1, rows(rows));
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, 0);
        Phone.tapDialog(R.id.delete);
        Phone.wait(2000);
        // After deleting the listed key, one user remains on the lock.
        assertEquals(1, lock.users.size());

        // Deleting this phone's own key unbinds it: its database row is removed and home is
        // started with FLAG_ACTIVITY_CLEAR_TOP.
        phones.findViewById(R.id.ll_current).performLongClick();
        Phone.tapDialog(R.id.delete);
        Phone.wait(2000);
        assertNull("this phone is unbound", DeviceDbHelper.getInstance().findByMacAddress(lock.address));
        android.content.Intent home = Phone.started();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void setsAValidityPeriod() throws InterruptedException {
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        KeyManageActivity keys = keyManage(lock);
        Phone.tap(keys, R.id.id_pwd);
        PasswordListActivity passwords = Phone.next(PasswordListActivity.class);
        Phone.sleep(2500);
        Phone.tap(passwords, R.id.btn_add);
        Phone.wait(1000);
        AddPasswordActivity add = Phone.next(AddPasswordActivity.class);
        Phone.tap(add, R.id.validity_time_layout);
        ValidPeriodManageActivity period = Phone.next(ValidPeriodManageActivity.class);
        Phone.tap(period, R.id.rl_service_temporary);
        // Every selected weekday is tapped off, so none is left selected, whatever the temporary
        // mode preselects.
        for (int day : new int[]{R.id.tv_sunday, R.id.tv_monday, R.id.tv_tuesday, R.id.tv_wednesday, R.id.tv_thursday,
                R.id.tv_friday, R.id.tv_saturday}) {
            if (period.findViewById(day).isSelected()) {
                Phone.tap(period, day);
            }
        }
        Phone.tap(period, R.id.iv_back);
        // Going back with no weekday selected shows a toast and keeps the period screen open.
        assertEquals("Choose at least one weekday", Phone.toast());
        Phone.tap(period, R.id.tv_monday);
        Phone.tap(period, R.id.tv_friday);
        Phone.tap(period, R.id.iv_back);
        // After going back, the add screen's summary reads "Mon, Fri".
        assertEquals("Mon, Fri", ((TextView) add.findViewById(R.id.text_validity_time)).getText().toString());
        Phone.type(add, R.id.txt_username, "Cleaner");
        Phone.type(add, R.id.txt_password, "135790");
        Phone.type(add, R.id.txt_password_verify, "135790");
        Phone.tap(add, R.id.btn_next);
        Phone.wait(2000);
        StandInLock.User cleaner = lock.user(StandInLock.TYPE_PASSWORD, "Cleaner");
        // A temporary period is stored as periodType 1, and 0x22 sets bits 1 and 5 of week for the
        // two chosen days.
        assertEquals(1, cleaner.periodType);
        assertEquals("Monday and Friday", 0x22, cleaner.week);

        Phone.wait(2000);
        ListView rows = list(passwords, R.id.lv_content);
        // This lock starts with no users, so row 0 is the Cleaner entry just added.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        EditUserInfoActivity edit = Phone.next(EditUserInfoActivity.class);
        Phone.type(edit, R.id.name, "Guest");
        Phone.tap(edit, R.id.validity_period_layout);
        period = Phone.next(ValidPeriodManageActivity.class);
        Phone.tap(period, R.id.rl_service_permanent);
        Phone.tap(period, R.id.iv_back);
        Phone.tap(edit, R.id.sure);
        Phone.wait(3000);
        // Choosing permanent on the edit screen must store periodType 0 along with the new name.
        assertEquals("renamed and valid for good", 0, lock.user(StandInLock.TYPE_PASSWORD, "Guest").periodType);
    }

    @Test
    public void resetsTheAdminPassword() {
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        manager(lock);
        // The reset row sits behind the same admin login, here passed with "123456".
        Phone.tap(manager, R.id.reset_pwd);
        UserLoginActivity login = Phone.next(UserLoginActivity.class);
        Phone.type(login, R.id.et_pwd, "123456");
        Phone.tap(login, R.id.confirm_button);
        Phone.wait(2000);
        ResetAdminPwdActivity reset = Phone.next(ResetAdminPwdActivity.class);
        // Five digits must fail the 6-to-12-digit check, shown in the error text and not in a
        // toast.
        Phone.type(reset, R.id.admin_new_pwd, "24680");
        Phone.tap(reset, R.id.confirm_button);
        assertEquals("The password must be 6 to 12 digits", ((TextView) reset.findViewById(R.id.error_password)).getText().toString());
        Phone.type(reset, R.id.admin_new_pwd, "246800");
        Phone.type(reset, R.id.confirm_pwd, "246801");
        Phone.tap(reset, R.id.confirm_button);
        // A confirm value that differs in its last digit shows the mismatch error.
        assertEquals("The passwords differ", ((TextView) reset.findViewById(R.id.error_password)).getText().toString());
        Phone.type(reset, R.id.confirm_pwd, "246800");
        Phone.tap(reset, R.id.confirm_button);
        Phone.wait(2000);
        assertEquals("246800", lock.adminPassword);
        Phone.wait(1000);
        // After the reset the app must send "4C" to leave the admin session.
        assertEquals("the admin session is left", "4C", lock.lastCommand);
        Phone.tap(manager, R.id.record);
        login = Phone.next(UserLoginActivity.class);
        Phone.type(login, R.id.et_pwd, "246800");
        Phone.tap(login, R.id.confirm_button);
        Phone.wait(2000);
        // The new password must then pass the admin login for the records row, so the login screen
        // finishes with RESULT_OK.
        assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(login).getResultCode());
    }
}
