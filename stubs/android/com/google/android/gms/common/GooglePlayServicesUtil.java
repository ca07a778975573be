// Stand-in for Google Play services (common): availability check, always available here.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // This always reports success, whereas the Play services call checks the installed version
        // and can return a missing, disabled or update-needed code.
        return ConnectionResult.SUCCESS;
    }
}
