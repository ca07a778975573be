// Stand-in for the Esri ArcGIS Android runtime (core symbols): a point marker drawn with a picture.
package com.esri.core.symbol;

import android.graphics.drawable.Drawable;

public class PictureMarkerSymbol implements Symbol {
    private final Drawable drawable;
    private float offsetY;

    public PictureMarkerSymbol(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }
}
