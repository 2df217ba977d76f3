/*
 * Keeps one shared list of live activities so that all of them can be finished at once. Activities
 * join the list through pushActivity and leave it through popActivity, and clearActivities calls
 * finish on each one, newest first. All list access goes through synchronized methods on the
 * single instance.
 */
package com.velvara.bluetoothunlock.data;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;

public class ActivitiesManager {

    private static ActivitiesManager activitiesManager;
    private ArrayList<Activity> mActivityStack;
    private final static String TAG = ActivitiesManager.class.getSimpleName();

    private ActivitiesManager() {
        mActivityStack = new ArrayList<Activity>();
    }

    /**
     * Creates the single instance lazily on the first call; later calls return the same object.
     */
    public synchronized static ActivitiesManager getInstance() {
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
        mActivityStack.add(activity);
        Log.d(TAG, "pushActivity : " + activity.getLocalClassName() + " stack size: " + mActivityStack.size());
    }

    /**
     * Removes one occurrence of the activity, so an activity pushed twice needs two pops. It
     * returns false when the activity was not in the list.
     */
    public synchronized boolean popActivity(Activity activity) {
        boolean isRemove = false;
        if (mActivityStack.contains(activity)) {
            isRemove = mActivityStack.remove(activity);
            Log.d(TAG, "isRemove: " + isRemove + " activity: " + activity.getLocalClassName() + " stack size: " + mActivityStack.size());
        }
        return isRemove;
    }

    /**
     * 清空Activity
     */
    public synchronized void clearActivities() {
        Log.d(TAG, "stack size: " + mActivityStack.size());
        // Finishing does not remove entries; the list shrinks only when popActivity is called for
        // each one.
        for (int i = mActivityStack.size() - 1; i >= 0; i--) {
            Activity mActivity = mActivityStack.get(i);
            Log.d(TAG, "activity finish: " + mActivity.getLocalClassName());
            mActivity.finish();
        }
    }
}
