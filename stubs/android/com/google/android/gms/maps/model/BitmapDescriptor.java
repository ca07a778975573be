// Stand-in for Google Maps (Play services): a marker icon, here only the hue of a default pin.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
