// Stand-in for Google Maps (Play services): a camera move, either to a point and zoom or to fit bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** The position after this move from the given one; a bounds fit keeps the zoom (no view size here). */
    CameraPosition applyTo(CameraPosition current) {
        // A bounds fit keeps the current zoom here, while Google Maps picks the zoom that makes
        // the bounds fill the view.
        return new CameraPosition(target, zoom != null ? zoom : current.zoom);
    }

    static CameraUpdate toBounds(LatLngBounds bounds) {
        return new CameraUpdate(new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2), null);
    }
}
