// Stand-in for the Esri ArcGIS Android runtime (map events): told of a single tap on a MapView, in screen pixels.
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnSingleTapListener extends Serializable {
    void onSingleTap(float x, float y);
}
