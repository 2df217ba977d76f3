package com.velvara.bluetoothunlock;

import org.junit.After;
import org.junit.Before;

/** Base of the tests that run the app: a ready phone before, a forgotten app process after. */
public abstract class AppTest {

    @Before
    public void readyPhone() {
        Phone.ready();
    }

    @After
    public void endProcess() {
        Phone.forget();
    }
}
