// Stand-in for Google Maps (Play services): a line drawn on a GoogleMap, keeping its options.
package com.google.android.gms.maps.model;

/**
 * Has no methods, unlike the Maps SDK Polyline, which offers remove, setPoints and getters.
 */
public final class Polyline {
    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }
}
