// Stand-in for the GCM client library's receiver: hands each delivered push message to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The service is looked up by name: <application package>.GCMIntentService.
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        // The service is started without a wake lock, unlike the GCM library's receiver, which
        // holds one until the service runs.
        context.startService(intent);
    }
}
