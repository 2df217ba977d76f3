package com.velvara.bluetoothunlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The start command (README): runs the app in Robolectric as Android starts it. Robolectric
 * creates the Application that the manifest names; the runner asks the package manager for the
 * LAUNCHER activity, starts it, lets the main looper run through the app's own delays, follows
 * every activity the app starts and saves a PNG of each screen (and open dialog) under
 * target/screens. Bluetooth is on and a stand-in lock is in range. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartRunner {
    private static final int MAX_SCREENS = 20;
    private final File out = new File("target/screens");
    private int shots;

    @Test
    public void start() throws Exception {
        out.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        com.velvara.bluetoothunlock.host.LockRadio.place(new com.velvara.bluetoothunlock.host.StandInLock(3, "A4:C1:38:00:00:03"));
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("application: " + app.getClass().getName());
        for (int screen = 0; next != null && screen < MAX_SCREENS; screen++) {
            Class<? extends Activity> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("screen " + screen + ": " + type.getName());
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            next = null;
            for (int second = 0; second < 10 && next == null; second++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                next = shadowOf(app).getNextStartedActivity();
            }
            save(activity.getWindow().getDecorView(), screen + "-" + type.getSimpleName());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                save(dialog.getWindow().getDecorView(), screen + "-" + type.getSimpleName() + "-dialog");
            }
            while (next != null && next.getComponent() == null) {
                System.out.println("  outside the app: " + next);
                next = shadowOf(app).getNextStartedActivity();
            }
        }
        System.out.println(shots + " screenshots in " + out.getAbsolutePath());
    }

    private void save(View view, String name) throws IOException {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(new File(out, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        shots++;
    }
}
