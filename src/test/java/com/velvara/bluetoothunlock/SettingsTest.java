/*
 * Drives the settings screens, the gesture lock and the fingerprint switch through the app's own
 * activities. It uses the Phone helper from AppTest to start screens, tap views, follow started
 * activities and advance time. Gesture tests first set a pattern by drawing it twice on
 * AddGestureLockActivity, then check when VerifyGestureActivity appears and what it does with
 * right and wrong strokes. Fingerprint tests steer Robolectric's fingerprint shadow to make the
 * verify screen fail or succeed.
 */
package com.velvara.bluetoothunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velvara.bluetoothunlock.KeyManage.Finger.AddFingerActivity;
import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Manager.DB.DeviceDbHelper;
import com.velvara.bluetoothunlock.Setting.AboutActivity;
import com.velvara.bluetoothunlock.Setting.HelpActivity;
import com.velvara.bluetoothunlock.Setting.SecurityCenterActivity;
import com.velvara.bluetoothunlock.Setting.SettingActivity;
import com.velvara.bluetoothunlock.Setting.Security.Fingerprint.FingerprintManageActivity;
import com.velvara.bluetoothunlock.Setting.Security.Fingerprint.VerifyFingerprintActivity;
import com.velvara.bluetoothunlock.Setting.Security.Gesture.AddGestureLockActivity;
import com.velvara.bluetoothunlock.Setting.Security.Gesture.GestureManageActivity;
import com.velvara.bluetoothunlock.Setting.Security.Gesture.VerifyGestureActivity;
import com.velvara.bluetoothunlock.Main.command.CommandBuilder;
import com.velvara.bluetoothunlock.Setting.Security.widget.GestureLockLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Settings, the gesture lock and the fingerprint screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    /** Draws a stroke through the dots (numbered 0 to 8, row by row) of a 3 x 3 pad. */
    private static void draw(Activity screen, int padId, int... dots) {
        GestureLockLayout pad = screen.findViewById(padId);
        // The grid is sized on the pad's shorter side, and each dot sits at the centre of its
        // cell. Dot 5 is column 5 % 3 = 2 and row 5 / 3 = 1, so x = 2.5 * cell and y = 1.5 * cell.
        float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = (dots[i] % 3 + 0.5f) * cell;
            float y = (dots[i] / 3 + 0.5f) * cell;
            // The first dot is a down event and the rest are moves, so one stroke passes through
            // all the listed dots in order.
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The up event at 0, 0 ends the stroke. The one-second wait follows so the caller can read
        // the resulting toast or screen.
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0));
        Phone.wait(1000);
    }

    private SecurityCenterActivity securityCenter() {
        // Reaches the security centre the way a user does: the settings icon on home, then the
        // security row.
        MainActivity home = Phone.start(MainActivity.class, null);
        Phone.tap(home, R.id.settingsImageRight);
        SettingActivity settings = Phone.next(SettingActivity.class);
        Phone.tap(settings, R.id.security_layout);
        return Phone.next(SecurityCenterActivity.class);
    }

    @Test
    public void settingsOpenEachScreen() {
        MainActivity home = Phone.start(MainActivity.class, null);
        Phone.tap(home, R.id.settingsImageRight);
        SettingActivity settings = Phone.next(SettingActivity.class);
        Phone.tap(settings, R.id.help_layout);
        HelpActivity help = Phone.next(HelpActivity.class);
        // Help must load its page from the assets help folder into its WebView.
        assertEquals("file:///android_asset/help/help.html", shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Each child screen is finished and time is advanced before the next tap on settings.
        help.finish();
        Phone.wait(100);
        Phone.tap(settings, R.id.about_layout);
        AboutActivity about = Phone.next(AboutActivity.class);
        assertEquals("Version V1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.finish();
        Phone.wait(100);
        Phone.tap(settings, R.id.security_layout);
        Phone.next(SecurityCenterActivity.class);
    }

    @Test
    public void gestureLockGuardsTheApp() {
        Phone.tap(securityCenter(), R.id.gesture_layout);
        GestureManageActivity manage = Phone.next(GestureManageActivity.class);
        Phone.tap(manage, R.id.status_toggle);
        AddGestureLockActivity set = Phone.next(AddGestureLockActivity.class);
        // Three dots are rejected, and a four-dot stroke counts as the first draw. A different
        // second stroke restarts the pair, so 0-1-2-5 must be drawn twice more before the pattern
        // is set.
        draw(set, R.id.l_add, 0, 1, 2);
        assertEquals("Connect at least 4 dots", Phone.toast());
        draw(set, R.id.l_add, 0, 1, 2, 5);
        assertEquals("Draw the pattern again", Phone.toast());
        draw(set, R.id.l_add, 0, 1, 2, 4);
        assertEquals("The two patterns differ, please draw again", Phone.toast());
        draw(set, R.id.l_add, 0, 1, 2, 5);
        draw(set, R.id.l_add, 0, 1, 2, 5);
        assertEquals("Gesture lock set", Phone.toast());
        // Once the pattern is set, the flag that CommandBuilder reads from the app is on.
        assertTrue(CommandBuilder.isGestureEnabled(Phone.app()));

        // With the gesture lock on, starting home opens the verify screen, and here that screen
        // shows no close button.
        Phone.start(MainActivity.class, null);
        VerifyGestureActivity verify = Phone.next(VerifyGestureActivity.class);
        assertFalse("no way past the check", verify.findViewById(R.id.btn_close).isShown());
        draw(verify, R.id.gestureLockViewGroup, 0, 1, 2, 4);
        // One wrong stroke leaves four tries, so five are allowed in all.
        assertEquals("Wrong pattern, 4 tries left", Phone.toast());
        draw(verify, R.id.gestureLockViewGroup, 0, 1, 2, 5);
        assertEquals("Pattern correct", Phone.toast());
        assertTrue(verify.isFinishing());
        // A right pattern finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
    }

    @Test
    public void wrongPatternsLockTheGesturePad() {
        Phone.tap(securityCenter(), R.id.gesture_layout);
        Phone.tap(Phone.next(GestureManageActivity.class), R.id.status_toggle);
        AddGestureLockActivity set = Phone.next(AddGestureLockActivity.class);
        draw(set, R.id.l_add, 0, 3, 6, 7);
        draw(set, R.id.l_add, 0, 3, 6, 7);

        VerifyGestureActivity verify = Phone.start(VerifyGestureActivity.class, null);
        // Four wrong strokes count the tries down from 4 to 1. The fifth starts a lockout that
        // hides the pad and shows a countdown.
        for (int left = 4; left >= 1; left--) {
            draw(verify, R.id.gestureLockViewGroup, 0, 1, 2, 5);
            assertEquals("Wrong pattern, " + left + " tries left", Phone.toast());
        }
        draw(verify, R.id.gestureLockViewGroup, 0, 1, 2, 5);
        assertTrue(verify.findViewById(R.id.countdown_layout).isShown());
        assertFalse("nothing can be drawn in the lockout", verify.findViewById(R.id.gestureLockViewGroup).isShown());
        // 61 seconds of looper time are enough for the countdown to end and for the pad to take
        // the right pattern, 0-3-6-7.
        Phone.wait(61000);
        assertFalse(verify.findViewById(R.id.countdown_layout).isShown());
        draw(verify, R.id.gestureLockViewGroup, 0, 3, 6, 7);
        assertTrue(verify.isFinishing());
    }

    @Test
    public void turnsTheGestureLockOffAfterTheRightPattern() {
        Phone.tap(securityCenter(), R.id.gesture_layout);
        GestureManageActivity manage = Phone.next(GestureManageActivity.class);
        Phone.tap(manage, R.id.status_toggle);
        AddGestureLockActivity set = Phone.next(AddGestureLockActivity.class);
        draw(set, R.id.l_add, 3, 4, 5, 8);
        draw(set, R.id.l_add, 3, 4, 5, 8);
        Phone.wait(500);
        assertTrue(CommandBuilder.isGestureEnabled(Phone.app()));

        GestureManageActivity again = Phone.start(GestureManageActivity.class, null);
        // Turning the switch off asks for confirmation and then the current pattern. This verify
        // screen, unlike the one at start, shows a close button.
        Phone.tap(again, R.id.status_toggle);
        Phone.tapDialog(R.id.delete);
        VerifyGestureActivity verify = Phone.next(VerifyGestureActivity.class);
        assertTrue(verify.findViewById(R.id.btn_close).isShown());
        // Only the toast after the fourth wrong stroke is read, and in this flow it gives no
        // count. The gesture lock stays on.
        for (int tries = 0; tries < 4; tries++) {
            draw(verify, R.id.gestureLockViewGroup, 0, 1, 2, 5);
        }
        assertEquals("Wrong pattern, try again", Phone.toast());
        assertTrue(CommandBuilder.isGestureEnabled(Phone.app()));
        again = Phone.start(GestureManageActivity.class, null);
        Phone.tap(again, R.id.status_toggle);
        Phone.tapDialog(R.id.delete);
        verify = Phone.next(VerifyGestureActivity.class);
        // The right pattern, 3-4-5-8, then turns the gesture lock off.
        draw(verify, R.id.gestureLockViewGroup, 3, 4, 5, 8);
        Phone.wait(500);
        assertFalse(CommandBuilder.isGestureEnabled(Phone.app()));
    }

    @Test
    public void forgottenGestureRemovesTheLocks() {
        // A bound lock gives the forgot path a stored device to remove.
        Phone.bind(Phone.lock(3, "A4:C1:38:00:00:03"));
        Phone.tap(securityCenter(), R.id.gesture_layout);
        Phone.tap(Phone.next(GestureManageActivity.class), R.id.status_toggle);
        AddGestureLockActivity set = Phone.next(AddGestureLockActivity.class);
        draw(set, R.id.l_add, 2, 4, 6, 7);
        draw(set, R.id.l_add, 2, 4, 6, 7);
        Phone.start(MainActivity.class, null);
        VerifyGestureActivity verify = Phone.next(VerifyGestureActivity.class);
        // Confirming a forgotten pattern is expected to clear every stored lock and the gesture
        // flag, then open home. The 2.5-second wait comes before these checks.
        Phone.tap(verify, R.id.forgot_pwd);
        Phone.tapDialog(R.id.delete);
        Phone.wait(2500);
        assertTrue(DeviceDbHelper.getInstance().getAllDevices().isEmpty());
        assertFalse(CommandBuilder.isGestureEnabled(Phone.app()));
        assertEquals(MainActivity.class.getName(), Phone.started().getComponent().getClassName());
    }

    @Test
    public void fingerprintScreenVerifiesThePhoneUser() {
        // The shadow is made to report sensor hardware and one enrolled fingerprint before the
        // screen opens. Later calls on the same shadow make the scan fail and then succeed.
        FingerprintManager fingerprints = (FingerprintManager) Phone.app().getSystemService(Context.FINGERPRINT_SERVICE);
        ((org.robolectric.shadows.ShadowFingerprintManager) org.robolectric.shadow.api.Shadow.extract(fingerprints)).setIsHardwareDetected(true);
        ((org.robolectric.shadows.ShadowFingerprintManager) org.robolectric.shadow.api.Shadow.extract(fingerprints)).setDefaultFingerprints(1);
        Phone.tap(securityCenter(), R.id.fingerprint_layout);
        FingerprintManageActivity manage = Phone.next(FingerprintManageActivity.class);
        Phone.tap(manage, R.id.status_toggle);
        VerifyFingerprintActivity verify = Phone.next(VerifyFingerprintActivity.class);
        TextView hint = verify.findViewById(R.id.fingerprint_hint);
        assertEquals("Touch the fingerprint sensor", hint.getText().toString());
        ((org.robolectric.shadows.ShadowFingerprintManager) org.robolectric.shadow.api.Shadow.extract(fingerprints)).authenticationFails();
        Phone.wait(100);
        // A failed scan changes only the hint and keeps the screen open.
        assertEquals("Fingerprint not recognised, try again", hint.getText().toString());
        ((org.robolectric.shadows.ShadowFingerprintManager) org.robolectric.shadow.api.Shadow.extract(fingerprints)).authenticationSucceeds();
        Phone.wait(100);
        assertEquals("Fingerprint recognised", hint.getText().toString());
        // A recognised finger finishes the screen.
        assertTrue(verify.isFinishing());
    }

    @Test
    public void fingerprintSwitchOpensEnrolmentOnTheLock() {
        Phone.bind(Phone.lock(3, "A4:C1:38:00:00:03"));
        Phone.tap(securityCenter(), R.id.fingerprint_layout);
        FingerprintManageActivity manage = Phone.next(FingerprintManageActivity.class);
        // With a lock bound and no fingerprint setup on the shadow, the switch starts checked.
        // Tapping it opens AddFingerActivity, which stays open.
        assertTrue(((android.widget.ToggleButton) manage.findViewById(R.id.status_toggle)).isChecked());
        Phone.tap(manage, R.id.status_toggle);
        AddFingerActivity enrol = Phone.next(AddFingerActivity.class);
        assertFalse(enrol.isFinishing());
    }
}
