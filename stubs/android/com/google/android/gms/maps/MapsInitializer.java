// Stand-in for Google Maps (Play services): map initialisation, nothing to set up without tiles.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /**
     * Nothing is set up here, whereas the Google Maps call prepares the maps classes, such as
     * BitmapDescriptorFactory, for use before a map exists.
     */
    public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
    }
}
