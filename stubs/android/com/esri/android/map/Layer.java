// Stand-in for the Esri ArcGIS Android runtime (map): base of the layers a MapView stacks.
package com.esri.android.map;

public abstract class Layer {
    /** The map this layer was added to; null before. */
    MapView mapView;
}
