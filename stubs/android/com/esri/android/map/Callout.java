// Stand-in for the Esri ArcGIS Android runtime (map): the pop-up of a MapView, shown as a child view above a map point.
package com.esri.android.map;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.esri.core.geometry.Point;

public class Callout {
    private final MapView mapView;
    private View content;
    private Point location;
    private int offsetX;
    private int offsetY;
    private int maxWidth;
    private int maxHeight;

    Callout(MapView mapView) {
        this.mapView = mapView;
    }

    /** Shows the content view with its bottom centre at the map point, moved by the offset (y upwards). */
    public void animatedShow(Point location, View content) {
        // The content is added at once, without animation, unlike the Esri runtime, where
        // animatedShow animates the callout in.
        animatedHide();
        this.location = location;
        this.content = content;
        mapView.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        refresh();
    }

    public void animatedHide() {
        if (content != null) {
            mapView.removeView(content);
            content = null;
        }
    }

    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    /** Places the shown content again after a change of map position or callout settings. */
    public void refresh() {
        if (content == null) {
            return;
        }
        content.measure(spec(maxWidth), spec(maxHeight));
        float[] anchor = mapView.toScreen(location);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getLayoutParams();
        params.leftMargin = (int) anchor[0] + offsetX - content.getMeasuredWidth() / 2;
        params.topMargin = (int) anchor[1] - offsetY - content.getMeasuredHeight();
        content.setLayoutParams(params);
    }

    private static int spec(int max) {
        return max > 0 ? View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }
}
