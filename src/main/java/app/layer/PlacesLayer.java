/*
 * Map layer that fetches places around the map centre and keeps the last result. load derives a
 * search radius from the visible bounds, calls fetchByArea and, when the listener fires, stores
 * the list and signals onDone. restore then hands that list to the controller, and removeFrom
 * clears the controller's places.
 */
package app.layer;

import com.cyvetec.greentest.server.model.Place;

import app.details.Bounds;
import app.details.LatLng;
import app.details.MapController;
import app.server.PlacesListener;
import app.server.RadiationApi;

import java.util.ArrayList;

public class PlacesLayer implements Layer  {
    private ArrayList<Place> mPlaces;
    private RadiationApi mPlacesLoader = new RadiationApi();

    public PlacesLayer() {
    }

    @Override
    public String getName() {
        return "Places";
    }

    @Override
    public void removeFrom(MapController ctrl) {
        ctrl.setPlaces(null);
    }

    @Override
    public void load(MapController ctrl, Callback2 listener) {

        // Search radius is half of the larger side of the visible bounds
        Bounds bounds = ctrl.getBounds();
        LatLng center = ctrl.getCenter();

        double areaX = bounds.maxX - bounds.minX;
        double areaY = bounds.maxY - bounds.minY;

        // Takes half the larger side in the bounds' own units. For example, bounds 4 wide and 10
        // tall give a radius of 5.
        double searchRadiusM = areaX > areaY ? (areaX/2) : (areaY/2);

        mPlacesLoader.fetchByArea(center.lat, center.lng, searchRadiusM, new PlacesListener() {
            @Override
            public void onPlacesLoaded(ArrayList<Place> places) {
                // The stored list is replaced, not merged, so only the latest area's places are
                // kept.
                mPlaces = places;
                listener.onDone();
            }
        });
    }

    @Override
    public void restore(MapController ctrl) {
        // Until a load has delivered a list, restore leaves the controller unchanged.
        if (mPlaces != null)
            ctrl.setPlaces(mPlaces);
    }
}
