// Stand-in for the Esri ArcGIS Android runtime (core symbols): a line drawn in one colour and width.
package com.esri.core.symbol;

public class SimpleLineSymbol implements Symbol {
    private int color;
    private final float width;

    public SimpleLineSymbol(int color, float width) {
        this.color = color;
        this.width = width;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
