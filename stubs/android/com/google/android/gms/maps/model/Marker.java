// Stand-in for Google Maps (Play services): a marker placed on a GoogleMap, keeping its options.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }
}
