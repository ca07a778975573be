// Stand-in for the Esri ArcGIS Android runtime (map): a view keeping layers, callout, listeners, centre, resolution and rotation; draws no tiles.
package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiVertexGeometry;
import com.esri.core.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final List<Layer> layers = new ArrayList<Layer>();
    private final Callout callout = new Callout(this);
    private OnStatusChangedListener statusListener;
    private OnSingleTapListener tapListener;
    private Point center = new Point(0, 0);
    /** Map units per screen pixel. */
    private double resolution = 1;
    private double minResolution;
    private double maxResolution = Double.MAX_VALUE;
    private double rotationAngle;
    private boolean paused;
    private float downX;
    private float downY;

    public MapView(Context context) {
        super(context);
    }

    /**
     * Stacks the layer on top. The first layer stands for the basemap: once it is in, the map
     * reports INITIALIZED to its status listener from the main thread (nothing is fetched).
     */
    public void addLayer(Layer layer) {
        layer.mapView = this;
        layers.add(layer);
        if (layers.size() == 1) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (statusListener != null && !layers.isEmpty()) {
                        statusListener.onStatusChanged(MapView.this, OnStatusChangedListener.STATUS.INITIALIZED);
                    }
                }
            });
        }
    }

    /** Takes every layer off the map. */
    public void removeAll() {
        for (Layer layer : layers) {
            layer.mapView = null;
        }
        layers.clear();
    }

    public Callout getCallout() {
        return callout;
    }

    public void setOnStatusChangedListener(OnStatusChangedListener listener) {
        statusListener = listener;
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        tapListener = listener;
    }

    public void setMinResolution(double minResolution) {
        this.minResolution = minResolution;
    }

    public void setMaxResolution(double maxResolution) {
        this.maxResolution = maxResolution;
    }

    /** Centres the map on the point at the resolution, kept between the min and max resolution. */
    public void zoomToResolution(Point centerPoint, double res) {
        center = centerPoint;
        resolution = Math.max(minResolution, Math.min(maxResolution, res));
        callout.refresh();
    }

    /** Centres the map on the geometry's extent and, once the view has a size, fits it with the padding in pixels. */
    public void setExtent(Geometry geometry, int padding) {
        List<Point> points = new ArrayList<Point>();
        if (geometry instanceof Point) {
            points.add((Point) geometry);
        } else if (geometry instanceof MultiVertexGeometry) {
            MultiVertexGeometry multi = (MultiVertexGeometry) geometry;
            for (int i = 0; i < multi.getPointCount(); i++) {
                points.add(multi.getPoint(i));
            }
        }
        if (points.isEmpty()) {
            return;
        }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Point point : points) {
            minX = Math.min(minX, point.getX());
            maxX = Math.max(maxX, point.getX());
            minY = Math.min(minY, point.getY());
            maxY = Math.max(maxY, point.getY());
        }
        double res = resolution;
        int width = getWidth() - 2 * padding;
        int height = getHeight() - 2 * padding;
        if (width > 0 && height > 0 && (maxX > minX || maxY > minY)) {
            res = Math.max((maxX - minX) / width, (maxY - minY) / height);
        }
        zoomToResolution(new Point((minX + maxX) / 2, (minY + maxY) / 2), res);
    }

    /** Keeps the rotation in degrees; the stand-in's screen positions do not rotate. */
    public void setRotationAngle(double degrees) {
        rotationAngle = degrees;
    }

    public void pause() {
        // This only sets a flag, whereas Esri's MapView.pause suspends the map's drawing and
        // background work until unpause.
        paused = true;
    }

    public void unpause() {
        paused = false;
    }

    /** Screen pixel position (x, y) of a map point, from the centre and resolution. */
    float[] toScreen(Point point) {
        return new float[] {
                (float) (getWidth() / 2.0 + (point.getX() - center.getX()) / resolution),
                (float) (getHeight() / 2.0 - (point.getY() - center.getY()) / resolution) };
    }

    /** A touch that lifts near where it went down is a single tap. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a tap is recognised here: drags and pinches neither pan nor zoom the map, unlike
        // Esri's MapView, which handles those gestures itself.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && tapListener != null
                && Math.hypot(event.getX() - downX, event.getY() - downY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            tapListener.onSingleTap(event.getX(), event.getY());
        }
        return true;
    }
}
