// Stand-in for the Esri ArcGIS Android runtime (core geometry): base type of every geometry.
package com.esri.core.geometry;

public abstract class Geometry {
}
