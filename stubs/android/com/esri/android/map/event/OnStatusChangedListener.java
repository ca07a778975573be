// Stand-in for the Esri ArcGIS Android runtime (map events): told when a MapView is ready or failed to load.
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnStatusChangedListener extends Serializable {
    enum STATUS {
        INITIALIZED, INITIALIZATION_FAILED, LAYER_LOADING_FAILED
    }

    void onStatusChanged(Object source, STATUS status);
}
