/*
 * Keeps the ordered layer list, with Places at index 0 and Radiation at index 1, plus the selected
 * index, which starts at 0. getLayers returns the live list itself.
 */
package app.layer;

import java.util.ArrayList;

public class LayerManager {
    private ArrayList<Layer> mLayers = new ArrayList<>();

    private int mSelected = 0;

    public LayerManager(){
        mLayers.add(new PlacesLayer());
        mLayers.add(new RadiationLayer());
    }

    public int getSelectedIndex(){
        return mSelected;
    }
    public ArrayList<Layer> getLayers() {
        return mLayers;
    }
    public void setSelectedIndex(int index) {
        mSelected = index;
    }
}
