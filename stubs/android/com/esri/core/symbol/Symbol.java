// Stand-in for the Esri ArcGIS Android runtime (core symbols): how a graphic is drawn.
package com.esri.core.symbol;

public interface Symbol {
}
