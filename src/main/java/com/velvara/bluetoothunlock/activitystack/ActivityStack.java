/*
 * Keeps one process-wide list of open activities so they can all be finished at once. Activities
 * enter through pushActivity and leave through removeActivity, and finishAll walks the list. Every
 * public method locks the same instance, so calls from different threads never change the list at
 * the same time.
 */
package com.velvara.bluetoothunlock.activitystack;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;

public class ActivityStack {
    private static ActivityStack instance;
    private static final String TAG = "a";

    private ArrayList<Activity> stack = new ArrayList<>();

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        synchronized (ActivityStack.class) {
            if (instance == null) {
                synchronized (ActivityStack.class) {
                    if (instance == null) {
                        instance = new ActivityStack();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Walks from the last pushed entry to the first, so the newest activity finishes first.
     * Entries are not removed here; each stays in the list until removeActivity is called for it.
     */
    public synchronized void finishAll() {
        Log.d(TAG, "stack size: " + stack.size());
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i);
            Log.d(TAG, "activity finish: " + activity.getLocalClassName());
            activity.finish();
        }
    }

    /**
     * Returns false when the activity was never pushed or was already removed.
     */
    public synchronized boolean removeActivity(Activity activity) {
        boolean isRemove = false;
        synchronized (this) {
            if (stack.contains(activity)) {
                isRemove = stack.remove(activity);
                Log.d(TAG, "isRemove: " + isRemove + " activity: " + activity.getLocalClassName() + " stack size: " + stack.size());
            }
        }
        return isRemove;
    }

    public synchronized void pushActivity(Activity activity) {
        stack.add(activity);
        Log.d(TAG, "pushActivity : " + activity.getLocalClassName() + " stack size: " + stack.size());
    }
}
