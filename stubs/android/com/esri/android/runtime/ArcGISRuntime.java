// Stand-in for the Esri ArcGIS Android runtime: licensing by client id, only kept here.
package com.esri.android.runtime;

public final class ArcGISRuntime {
    private static String clientId;

    private ArcGISRuntime() {
    }

    public static void setClientId(String id) {
        clientId = id;
    }
}
