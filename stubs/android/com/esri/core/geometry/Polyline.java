// Stand-in for the Esri ArcGIS Android runtime (core geometry): one or more open paths.
package com.esri.core.geometry;

public class Polyline extends MultiPath {
}
