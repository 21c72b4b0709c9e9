/*
 * Lets the layer dialog reach the map without depending on the page class that implements it.
 */
package app.details;

import app.layer.LayerManager;

/**
 * The map page as the layer dialog sees it: the map's controller, its layers, and a refresh that
 * loads the selected layer onto the map.
 */
public interface MapScreen {
    MapController getController();
    LayerManager getLayerManager();
    void refresh();
}
