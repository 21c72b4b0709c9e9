/*
 * Owns the overlays of one osmdroid MapView and a PlaceDetailsPanel. The radiation overlay is
 * added once. Place markers are swapped as a whole group on each setPlaces. getBounds and
 * getCenter read the current viewport for the layers, and start and stop bracket the panel's
 * worker.
 */
package app.details;

import android.view.ViewGroup;

import com.cyvetec.greentest.server.model.GridCell;
import com.cyvetec.greentest.server.model.Place;
import com.cyvetec.greentest.server.model.PlaceName;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import java.util.ArrayList;

import app.layer.RadiationOverlay;
import util.PrefKeys;
import util.Prefs;

/**
 * What the layers draw on the map: a marker for each place, whose tap shows the place in the
 * details panel, and the radiation grid.
 */
public class MapController {
    private final MapView mapView;
    /**
     * Added in the constructor and never removed, so markers added later draw above it.
     */
    private final RadiationOverlay radiationOverlay = new RadiationOverlay();
    private final ArrayList<Marker> placeMarkers = new ArrayList<>();
    private final PlaceDetailsPanel detailsPanel;

    public MapController(MapView mapView, ViewGroup placeDetails) {
        this.mapView = mapView;
        mapView.getOverlays().add(radiationOverlay);
        detailsPanel = new PlaceDetailsPanel(mapView.getContext(), placeDetails);
    }

    /** Replaces the place markers; null leaves none. */
    public void setPlaces(ArrayList<Place> places) {
        // Old markers leave the map before the list is cleared, since afterwards nothing would
        // refer to them.
        mapView.getOverlays().removeAll(placeMarkers);
        placeMarkers.clear();
        if (places != null) {
            for (Place place : places) {
                Marker marker = new Marker(mapView);
                marker.setPosition(new GeoPoint(place.lat, place.lng));
                marker.setTitle(place.mainText);
                // Each listener keeps its own place; returning true marks the tap as handled.
                marker.setOnMarkerClickListener((m, map) -> {
                    showPlace(place);
                    return true;
                });
                placeMarkers.add(marker);
            }
        }
        mapView.getOverlays().addAll(placeMarkers);
        mapView.invalidate();
    }

    /** Hands the grid to the radiation overlay; null clears it. */
    public void setRadiationData(ArrayList<GridCell> data) {
        radiationOverlay.setData(data);
        mapView.invalidate();
    }

    public Bounds getBounds() {
        BoundingBox box = mapView.getBoundingBox();
        // Width is the ground distance in metres along the centre latitude from the west edge to
        // the east edge. Height is the distance along the centre longitude from north to south.
        double width = new GeoPoint(box.getCenterLatitude(), box.getLonWest())
                .distanceToAsDouble(new GeoPoint(box.getCenterLatitude(), box.getLonEast()));
        double height = new GeoPoint(box.getLatNorth(), box.getCenterLongitude())
                .distanceToAsDouble(new GeoPoint(box.getLatSouth(), box.getCenterLongitude()));
        // The box starts at 0, so it gives the size of the visible extent only, not where it lies.
        return new Bounds(0, width, 0, height);
    }

    public LatLng getCenter() {
        IGeoPoint center = mapView.getMapCenter();
        return new LatLng(center.getLatitude(), center.getLongitude());
    }

    /** The details panel sorts the place's measures on its own thread between these two. */
    public void start() {
        detailsPanel.startBackground();
    }

    public void stop() {
        detailsPanel.stopBackground();
    }

    private void showPlace(Place place) {
        detailsPanel.setName(place.mainText);
        String language = Prefs.getString(PrefKeys.LANGUAGE, "en");
        // Without names the loop is empty. When several names match the language, the last one's
        // address is set; when none match, setAddress is not called.
        for (PlaceName name : place.placeNames == null ? new PlaceName[0] : place.placeNames) {
            if (name.language.equals(language)) detailsPanel.setAddress(name.address);
        }
        detailsPanel.bindPlace(place);
        detailsPanel.peekPanel();
    }
}
