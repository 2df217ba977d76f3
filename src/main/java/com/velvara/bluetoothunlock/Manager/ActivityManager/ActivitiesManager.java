/*
 * A process-wide singleton that records Activity instances in the order they were pushed, so they
 * can be finished together. pushActivity adds an entry and popActivity removes one.
 * clearActivities calls finish on every entry from newest to oldest but does not remove any, so
 * entries stay listed until popped. Its three instance methods are synchronized on the singleton.
 */
package com.velvara.bluetoothunlock.Manager.ActivityManager;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;

public class ActivitiesManager {
    private static final String TAG = ActivitiesManager.class.getSimpleName();

    private static ActivitiesManager activitiesManager;

    private ArrayList<Activity> mActivityStack = new ArrayList<Activity>();

    private ActivitiesManager() {
    }

    /**
     * Creates the single instance lazily on first call and returns it afterwards.
     */
    public static synchronized ActivitiesManager getInstance() {
        if (activitiesManager == null) {
            synchronized (ActivitiesManager.class) {
                if (activitiesManager == null) {
                    activitiesManager = new ActivitiesManager();
                }
            }
        }
        return activitiesManager;
    }

    public synchronized void pushActivity(Activity activity) {
        // Duplicates are allowed: pushing the same activity twice adds two entries, and each pop
        // removes only the first match.
        mActivityStack.add(activity);
        Log.d(TAG, "pushActivity : " + activity.getLocalClassName() + " stack size: " + mActivityStack.size());
    }

    public synchronized boolean popActivity(Activity activity) {
        // An activity that was never pushed returns false without logging.
        if (mActivityStack.contains(activity)) {
            boolean isRemove = mActivityStack.remove(activity);
            Log.d(TAG, "isRemove: "+ isRemove+" activity: "+activity.getLocalClassName() + " stack size: " + mActivityStack.size());
            return isRemove;
        }
        return false;
    }

    public synchronized void clearActivities() {
        Log.d(TAG, "stack size: " + mActivityStack.size());
        // Walks from the end so the most recently pushed activity finishes first, and the list is
        // left unchanged.
        for (int i = mActivityStack.size() - 1; i >= 0; i--) {
            Activity activity = mActivityStack.get(i);
            Log.d(TAG, "activity finish: " + activity.getLocalClassName());
            activity.finish();
        }
    }
}
