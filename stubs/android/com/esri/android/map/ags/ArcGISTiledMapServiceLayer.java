// Stand-in for the Esri ArcGIS Android runtime: a tiled basemap layer that keeps its service URL and draws no tiles.
package com.esri.android.map.ags;

import com.esri.android.map.Layer;

public class ArcGISTiledMapServiceLayer extends Layer {
    private final String url;

    public ArcGISTiledMapServiceLayer(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
