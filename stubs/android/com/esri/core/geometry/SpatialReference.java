// Stand-in for the Esri ArcGIS Android runtime (core geometry): a coordinate system named by its WKID (EPSG code).
package com.esri.core.geometry;

public class SpatialReference {
    private final int wkid;

    private SpatialReference(int wkid) {
        this.wkid = wkid;
    }

    public static SpatialReference create(int wkid) {
        return new SpatialReference(wkid);
    }

    public int getID() {
        return wkid;
    }
}
