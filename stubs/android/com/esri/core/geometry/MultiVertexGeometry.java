// Stand-in for the Esri ArcGIS Android runtime (core geometry): a geometry made of a list of vertices.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiVertexGeometry extends Geometry {
    final List<Point> points = new ArrayList<Point>();

    public int getPointCount() {
        return points.size();
    }

    public Point getPoint(int index) {
        return points.get(index);
    }
}
