package com.velvara.bluetoothunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.host.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2 and J3: home shows a page per lock; the selected page connects and its button opens the lock. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    @Test
    public void lockButtonOpensTheLock() {
        StandInLock lock = Phone.lock(3, "A4:C1:38:00:00:03");
        Phone.bind(lock);
        MainActivity home = Phone.start(MainActivity.class, null);
        Phone.wait(3000);
        ViewPager pager = home.findViewById(R.id.keyViewPager);
        assertEquals(1, pager.getAdapter().getCount());
        ImageView button = home.findViewById(R.id.lock_btn);
        assertTrue(button.isEnabled());
        button.performClick();
        Phone.wait(2000);
        assertEquals(1, lock.openings);
    }
}
