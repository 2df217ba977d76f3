package com.velvara.bluetoothunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvara.bluetoothunlock.KeyManage.EditUserInfoActivity;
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

/** J11-J17: key management behind the admin login. */
@RunWith(RobolectricTestRunner.class)
public class KeyManageTest extends AppTest {
    private LockManagerActivity manager;

    private KeyManageActivity keyManage(StandInLock lock) {
        Phone.bind(lock);
        MainActivity home = Phone.start(MainActivity.class, null);
        Phone.wait(3000);
        Phone.tap(home, R.id.manage_layout);
        manager = Phone.next(LockManagerActivity.class);
        Phone.tap(manager, R.id.key_manage);
        UserLoginActivity login = Phone.next(UserLoginActivity.class);
        Phone.type(login, R.id.et_pwd, lock.adminPassword);
        Phone.tap(login, R.id.confirm_button);
        Phone.wait(2000);
        KeyManageActivity keys = Phone.next(KeyManageActivity.class);
        Phone.wait(1000);
        return keys;
    }

    private static ListView list(android.app.Activity screen, int id) {
        return screen.findViewById(id);
    }

    /** Rows of a list, without its load-more footer. */
    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    @Test
    public void showsWhatTheLockCanManage() {
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        lock.abilities = 0x05;
        KeyManageActivity keys = keyManage(lock);
        assertEquals(View.VISIBLE, keys.findViewById(R.id.id_pwd).getVisibility());
        assertEquals(View.INVISIBLE, keys.findViewById(R.id.id_card).getVisibility());
        assertEquals(View.VISIBLE, keys.findViewById(R.id.id_finger).getVisibility());
        assertEquals(View.INVISIBLE, keys.findViewById(R.id.id_bluetooth).getVisibility());
        keys.onBackPressed();
        Phone.wait(1000);
        assertEquals("4C", lock.lastCommand);
    }

    @Test
    public void managesPasswords() throws InterruptedException {
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        lock.addUser(StandInLock.TYPE_PASSWORD, "Alice", "112233".getBytes());
        KeyManageActivity keys = keyManage(lock);
        Phone.tap(keys, R.id.id_pwd);
        PasswordListActivity passwords = Phone.next(PasswordListActivity.class);
        Phone.sleep(1600);
        Phone.wait(2000);
        ListView rows = list(passwords, R.id.lv_content);
        assertEquals(1, rows(rows));

        Phone.tap(passwords, R.id.btn_add);
        Phone.wait(1000);
        AddPasswordActivity add = Phone.next(AddPasswordActivity.class);
        Phone.type(add, R.id.txt_username, "Bob");
        Phone.type(add, R.id.txt_password, "246810");
        Phone.type(add, R.id.txt_password_verify, "246811");
        Phone.tap(add, R.id.btn_next);
        assertEquals("The two passwords differ", Phone.toast());
        Phone.type(add, R.id.txt_password_verify, "246810");
        Phone.tap(add, R.id.btn_next);
        Phone.wait(2000);
        StandInLock.User bob = lock.user(StandInLock.TYPE_PASSWORD, "Bob");
        assertNotNull(bob);
        assertEquals("246810", new String(bob.credential));
        Phone.wait(2000);
        assertEquals(2, rows(rows));

        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        EditUserInfoActivity edit = Phone.next(EditUserInfoActivity.class);
        Phone.type(edit, R.id.name, "Bobby");
        Phone.tap(edit, R.id.sure);
        Phone.wait(2000);
        assertNotNull(lock.user(StandInLock.TYPE_PASSWORD, "Bobby"));

        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, 0);
        Phone.tapDialog(R.id.delete);
        Phone.wait(2000);
        assertNull(lock.user(StandInLock.TYPE_PASSWORD, "Bobby"));
    }
}
