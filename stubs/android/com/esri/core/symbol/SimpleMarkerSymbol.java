// Stand-in for the Esri ArcGIS Android runtime (core symbols): a point marker drawn as a plain shape.
package com.esri.core.symbol;

public class SimpleMarkerSymbol implements Symbol {
    public enum STYLE {
        CIRCLE
    }

    private final int color;
    private final int size;
    private final STYLE style;

    public SimpleMarkerSymbol(int color, int size, STYLE style) {
        this.color = color;
        this.size = size;
        this.style = style;
    }
}
