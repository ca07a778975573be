// Stand-in for the Esri ArcGIS Android runtime (core symbols): an area filled with one colour.
package com.esri.core.symbol;

public class SimpleFillSymbol implements Symbol {
    private final int color;

    public SimpleFillSymbol(int color) {
        this.color = color;
    }
}
