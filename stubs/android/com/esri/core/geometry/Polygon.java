// Stand-in for the Esri ArcGIS Android runtime (core geometry): one or more closed rings.
package com.esri.core.geometry;

public class Polygon extends MultiPath {
}
