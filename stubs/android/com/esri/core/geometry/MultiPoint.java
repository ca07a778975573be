// Stand-in for the Esri ArcGIS Android runtime (core geometry): an unconnected set of points.
package com.esri.core.geometry;

public class MultiPoint extends MultiVertexGeometry {
    public void add(Point point) {
        points.add(point);
    }
}
