/*
 * Shows a map that loads no tiles from the network. It is centred once on a location, and the
 * selected layer is reloaded for the visible area whenever the map stops moving. The view is built
 * in onCreateView, location tracking runs only between onResume and onPause, and the map
 * controller lives from view creation to onDestroyView. refresh starts an asynchronous load and
 * restores the layer on the UI thread only if it is still selected.
 */
package app.screens;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.R;

import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import app.details.MapController;
import app.details.MapScreen;
import app.layer.Layer;
import app.layer.LayerDialog;
import app.layer.LayerManager;
import base.BaseFragment;

/**
 * The community map: the selected layer, places or the radiation grid, over a map that loads no
 * tiles from the network. The layer reloads for the visible area whenever the map comes to rest.
 */
public class MapFragment extends BaseFragment implements MapScreen {

    private MapView mapView;
    private MapController controller;
    /**
     * Created with the fragment, not the view, so the layer selection survives a recreated view.
     */
    private final LayerManager layerManager = new LayerManager();
    /**
     * Only center sets this, to true. A view recreated in the same instance is therefore not
     * centred again, and its first load comes from the first-layout refresh.
     */
    private boolean centered;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        mapView = view.findViewById(R.id.map);
        // With no data connection, the map shows only tiles already available on the device.
        mapView.setUseDataConnection(false);
        mapView.getController().setZoom(13.0);
        Location location = GreentestApplication.dataSource.getLastLocation();
        // getLastLocation may return null before any fix. Centring then waits for the listener
        // added in onResume.
        if (location != null) {
            center(location);
        }
        // The controller drives the map and the place details panel. It is started here and
        // stopped in onDestroyView.
        controller = new MapController(mapView, view.findViewById(R.id.place_details));
        controller.start();
        view.findViewById(R.id.layers).setOnClickListener(v -> new LayerDialog(getContext(), this).show());
        // Without a fix yet, the first load waits for centring, which scrolls the map.
        mapView.addOnFirstLayoutListener((v, left, top, right, bottom) -> {
            if (centered) refresh();
        });
        // DelayedMapListener passes a scroll or zoom on only after events pause, so one drag or
        // pinch triggers one reload, not one per frame.
        mapView.addMapListener(new DelayedMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                refresh();
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                refresh();
                return false;
            }
        }));
        return wrapContentView(view);
    }

    /** The location is tracked while the map is shown, as the other screens do. */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Registered under the key "map", the same key that onPause removes.
        GreentestApplication.dataSource.addListener("map", this::center);
        // acquire here pairs with release in onPause, so each resume takes exactly one hold on the
        // location source.
        GreentestApplication.dataSource.acquire();
    }

    @Override
    public void onPause() {
        // Teardown runs in the reverse order of onResume.
        GreentestApplication.dataSource.release();
        GreentestApplication.dataSource.removeListener("map");
        mapView.onPause();
        super.onPause();
    }

    /** The map opens on the first fix; later fixes leave the user's panning alone. */
    private void center(Location location) {
        if (centered) return;
        centered = true;
        // Centring scrolls the map, which leads the delayed listener to reload the layer.
        mapView.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
    }

    @Override
    public void onDestroyView() {
        // The controller stops before the map detaches, the reverse of the order they were set up.
        controller.stop();
        mapView.onDetach();
        super.onDestroyView();
    }

    @Override
    public MapController getController() {
        return controller;
    }

    @Override
    public LayerManager getLayerManager() {
        return layerManager;
    }

    /** Loads the selected layer for the visible area, and puts it on the map once it is loaded. */
    @Override
    public void refresh() {
        // The layer is fixed when the call is made, so the completion can compare it with whatever
        // is selected once loading ends.
        Layer layer = layerManager.getLayers().get(layerManager.getSelectedIndex());
        // The local copy makes the completion post to the map this load started on, even if a
        // later onCreateView replaces mapView.
        MapView map = mapView;
        // A layer that was switched away from while it loaded stays off the map.
        layer.load(controller, () -> map.post(() -> {
            if (layerManager.getLayers().get(layerManager.getSelectedIndex()) == layer) layer.restore(controller);
        }));
    }
}
