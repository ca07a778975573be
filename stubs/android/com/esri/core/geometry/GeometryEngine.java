// Stand-in for the Esri ArcGIS Android runtime (core geometry): projects geometries between EPSG systems with proj4j.
package com.esri.core.geometry;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import java.util.HashMap;
import java.util.Map;

public final class GeometryEngine {
    private static final Map<String, CoordinateTransform> TRANSFORMS = new HashMap<String, CoordinateTransform>();

    private GeometryEngine() {
    }

    /**
     * Returns the geometry re-expressed in outputSR (a new object; the same one when both systems
     * are equal). Geographic systems take x = longitude and y = latitude in degrees. Synchronized
     * because a proj4j transform reuses internal buffers and callers project from worker threads.
     */
    public static synchronized Geometry project(Geometry geometry, SpatialReference inputSR, SpatialReference outputSR) {
        if (inputSR.getID() == outputSR.getID()) {
            return geometry;
        }
        CoordinateTransform transform = transform(inputSR.getID(), outputSR.getID());
        if (geometry instanceof Point) {
            return project((Point) geometry, transform);
        }
        if (geometry instanceof MultiPoint) {
            MultiPoint source = (MultiPoint) geometry;
            MultiPoint result = new MultiPoint();
            for (int i = 0; i < source.getPointCount(); i++) {
                result.add(project(source.getPoint(i), transform));
            }
            return result;
        }
        // Any geometry other than a Point or MultiPoint is cast to MultiPath, so other kinds throw
        // ClassCastException here, while Esri's GeometryEngine projects any geometry type.
        MultiPath source = (MultiPath) geometry;
        MultiPath result = source instanceof Polygon ? new Polygon() : new Polyline();
        for (int i = 0; i < source.getPointCount(); i++) {
            Point point = project(source.getPoint(i), transform);
            if (source.isPathStart(i)) {
                result.startPath(point);
            } else {
                result.lineTo(point);
            }
        }
        return result;
    }

    private static Point project(Point point, CoordinateTransform transform) {
        ProjCoordinate out = new ProjCoordinate();
        transform.transform(new ProjCoordinate(point.getX(), point.getY()), out);
        return new Point(out.x, out.y);
    }

    private static CoordinateTransform transform(int fromWkid, int toWkid) {
        String key = fromWkid + ">" + toWkid;
        CoordinateTransform transform = TRANSFORMS.get(key);
        if (transform == null) {
            CRSFactory crsFactory = new CRSFactory();
            transform = new CoordinateTransformFactory().createTransform(
                    crsFactory.createFromName("EPSG:" + fromWkid), crsFactory.createFromName("EPSG:" + toWkid));
            TRANSFORMS.put(key, transform);
        }
        return transform;
    }
}
