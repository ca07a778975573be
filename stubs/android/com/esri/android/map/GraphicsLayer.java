// Stand-in for the Esri ArcGIS Android runtime (map): a layer of graphics kept under ids, with hit testing by screen position.
package com.esri.android.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiVertexGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GraphicsLayer extends Layer {
    private final LinkedHashMap<Integer, Graphic> graphics = new LinkedHashMap<Integer, Graphic>();
    /** Ids start at 1, so 0 never names a graphic. */
    private int nextId = 1;

    /** Adds the graphic on top and returns its id. Callers add from worker threads too. */
    public synchronized int addGraphic(Graphic graphic) {
        int id = nextId++;
        graphics.put(id, graphic);
        return id;
    }

    public synchronized void removeGraphic(int id) {
        graphics.remove(id);
    }

    public synchronized void removeAll() {
        graphics.clear();
    }

    public synchronized Graphic getGraphic(int id) {
        return graphics.get(id);
    }

    /**
     * Ids of the graphics with a vertex within tolerance pixels of the screen point, topmost
     * first; none while the layer is on no map.
     */
    public synchronized int[] getGraphicIDs(float x, float y, int tolerance) {
        List<Integer> hits = new ArrayList<Integer>();
        if (mapView != null) {
            for (Map.Entry<Integer, Graphic> entry : graphics.entrySet()) {
                Graphic graphic = entry.getValue();
                if (graphic != null && isNear(graphic.getGeometry(), x, y, tolerance)) {
                    hits.add(0, entry.getKey());
                }
            }
        }
        int[] ids = new int[hits.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = hits.get(i);
        }
        return ids;
    }

    private boolean isNear(Geometry geometry, float x, float y, int tolerance) {
        if (geometry instanceof Point) {
            float[] screen = mapView.toScreen((Point) geometry);
            return Math.hypot(screen[0] - x, screen[1] - y) <= tolerance;
        }
        // Only vertices are tested, so a tap on a segment between vertices or inside a polygon
        // misses, whereas Esri's layer hit-tests the drawn graphic.
        if (geometry instanceof MultiVertexGeometry) {
            MultiVertexGeometry multi = (MultiVertexGeometry) geometry;
            for (int i = 0; i < multi.getPointCount(); i++) {
                if (isNear(multi.getPoint(i), x, y, tolerance)) {
                    return true;
                }
            }
        }
        return false;
    }
}
