package com.velvara.bluetoothunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The code reads some resources by bare number: aapt's table must keep those numbers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceTableTest {

    @Test
    public void bareNumbersReachTheirResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.common_confirm), app.getString(2131624051));
        assertEquals("common_confirm", app.getResources().getResourceEntryName(0x7f0e0073));
        assertEquals("activity_add_door", app.getResources().getResourceEntryName(0x7f0b001e));
        assertEquals("beep", app.getResources().getResourceEntryName(0x7f0d0000));

        // AddDoorActivity inflates 2131427358 and looks its views up by number
        View root = LayoutInflater.from(app).inflate(2131427358, null);
        assertTrue(root.findViewById(2131296334) instanceof Button);
        assertTrue(root.findViewById(2131296588) instanceof ScrollView);
        assertTrue(root.findViewById(2131296587) instanceof ScrollView);
        assertTrue(root.findViewById(2131296477) instanceof TextView);
    }
}
