/*
 * AsyncTask that writes one debug log line, off the UI thread, for each activity passed to
 * execute, naming it by its simple class name.
 */
package com.obnomex.helpers;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Logs that a screen started.
 */
public class ActivityStartTask extends AsyncTask<Activity, Void, Void> {

    @Override
    protected Void doInBackground(Activity... activities) {
        for (Activity activity : activities) {
            Log.d("ActivityStartTask", "start " + activity.getClass().getSimpleName());
        }
        return null;
    }
}
