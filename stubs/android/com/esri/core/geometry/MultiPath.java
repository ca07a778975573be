// Stand-in for the Esri ArcGIS Android runtime (core geometry): vertices joined into paths (base of Polyline and Polygon).
package com.esri.core.geometry;

import java.util.HashSet;
import java.util.Set;

public abstract class MultiPath extends MultiVertexGeometry {
    private final Set<Integer> pathStarts = new HashSet<Integer>();

    /** Begins a new path at the given point. */
    public void startPath(Point point) {
        pathStarts.add(points.size());
        points.add(point);
    }

    /** Extends the current path to the given point. */
    public void lineTo(Point point) {
        points.add(point);
    }

    boolean isPathStart(int index) {
        return pathStarts.contains(index);
    }
}
