package com.yzq.zxinglibrary.a;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.Closeable;

/**
 * Stand-in for the zxing library's beep manager (not served by any registry; only what the app
 * calls): a(boolean) turns the beep on, b(boolean) the vibration, b() prepares the player from
 * the app's res/raw/beep, a() beeps (and vibrates), close() releases the player.
 */
public class a_2 implements Closeable {
    private final Activity activity;
    private boolean playBeep;
    private boolean vibrate;
    private MediaPlayer player;

    public a_2(Activity activity) {
        this.activity = activity;
    }

    public void a(boolean playBeep) {
        this.playBeep = playBeep;
    }

    public void b(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public synchronized void b() {
        if (playBeep && player == null && activity != null) {
            int beep = activity.getResources().getIdentifier("beep", "raw", activity.getPackageName());
            player = MediaPlayer.create(activity, beep, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(), 0);
        }
    }

    public synchronized void a() {
        if (playBeep && player != null) {
            player.seekTo(0);
            player.start();
        }
        if (vibrate && activity != null) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(200);
            }
        }
    }

    @Override
    public synchronized void close() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
