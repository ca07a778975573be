/*
 * Counterpart of the start task: off the UI thread, it logs a "stop" debug line with the simple
 * class name of each activity passed to execute.
 */
package com.obnomex.helpers;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Logs that a screen stopped.
 */
public class ActivityStopTask extends AsyncTask<Activity, Void, Void> {

    @Override
    protected Void doInBackground(Activity... activities) {
        for (Activity activity : activities) {
            Log.d("ActivityStopTask", "stop " + activity.getClass().getSimpleName());
        }
        return null;
    }
}
