/*
 * Checks RadiationOverlay by drawing a laid-out osmdroid MapView into a recording Canvas. The
 * tests cover circle centres and radii, save and restore balance on a rotated map, and many cells
 * on one index. A last test loads a RadiationLayer twice from a local BackendServer.
 */
package app.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.cyvetec.greentest.server.model.GridCell;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import app.server.TokenManager;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RadiationOverlayTest {

    private MapView mapView;
    private final RadiationOverlay overlay = new RadiationOverlay();

    /** A 480 by 800 map at zoom 11 centred on 55.775 N, 0.025 E, the overlay on it. */
    @Before
    public void layOutMap() {
        mapView = new MapView(RuntimeEnvironment.getApplication());
        // No tiles are fetched, so drawing needs no network.
        mapView.setUseDataConnection(false);
        // Measuring and laying out give the map its 480 by 800 size, which its projection needs to
        // turn coordinates into pixels without a window.
        mapView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, 480, 800);
        mapView.getController().setZoom(11.0);
        mapView.getController().setCenter(new GeoPoint(55.775, 0.025));
        mapView.getOverlays().add(overlay);
    }

    /** The circles drawn, and whether any restore found no save to undo. */
    private ArrayList<float[]> draw(boolean[] underflow) {
        ArrayList<float[]> circles = new ArrayList<>();
        // The canvas records each circle instead of painting it, since drawCircle does not call
        // super.
        mapView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                circles.add(new float[]{cx, cy, radius});
            }

            @Override
            public void restore() {
                // At save count 1 nothing has been saved, so a restore now would undo more than
                // was saved; the flag records this before restoring.
                underflow[0] |= getSaveCount() <= 1;
                super.restore();
            }
        });
        return circles;
    }

    /** Cells come in grid indices; a cell of no readings is indexed and drawn like the others. */
    @Test
    public void drawsEachCellAtItsCentreWithTheRadiusOfOneCellDiagonal() {
        // Index 2915 by 3600 at step 0.05 is the cell centred on 55.775 N, 0.025 E.
        overlay.setData(new ArrayList<>(Arrays.asList(new Gson().fromJson(
                "[{lat:2915,lng:3600,stepLat:0.05,stepLng:0.05,value:12,valuesCount:0},"
                        + "{lat:2916,lng:3601,stepLat:0.05,stepLng:0.05,value:14,valuesCount:3}]", GridCell[].class))));

        ArrayList<float[]> circles = draw(new boolean[1]);

        assertEquals(2, circles.size());
        GeoPoint centre = new GeoPoint(55.775, 0.025);
        Point expected = mapView.getProjection().toPixels(centre, null);
        // The drawing order is not fixed, so the circle whose x matches the expected centre is
        // taken as the first cell.
        float[] first = circles.get(0)[0] == expected.x ? circles.get(0) : circles.get(1);
        // One pixel of slack covers rounding to whole pixels.
        assertEquals(expected.x, first[0], 1);
        assertEquals(expected.y, first[1], 1);
        // The diagonal runs from the centre one step north and east, 55.775 + 0.05 = 55.825 and
        // 0.025 + 0.05 = 0.075, converted from metres to pixels at this zoom.
        float diagonal = mapView.getProjection().metersToPixels((float) centre.distanceToAsDouble(new GeoPoint(55.825, 0.075)));
        assertEquals(diagonal, first[2], diagonal * 0.02);
    }

    /** On a turned map the overlay draws its cells and leaves the map's own canvas state alone. */
    @Test
    public void drawsOnARotatedMapWithoutRestoringMoreThanItSaved() {
        mapView.setMapOrientation(30);
        overlay.setData(new ArrayList<>(Arrays.asList(new Gson().fromJson(
                "[{lat:2915,lng:3600,stepLat:0.05,stepLng:0.05,value:12,valuesCount:1}]", GridCell[].class))));
        boolean[] underflow = new boolean[1];

        assertEquals(1, draw(underflow).size());
        assertFalse(underflow[0]);
    }

    /** More cells on one index than a tree node holds, as a grid listing a cell many times sends. */
    @Test
    public void indexesAndDrawsManyCellsOnOneIndex() {
        ArrayList<GridCell> cells = new ArrayList<>();
        // 60 identical cells, all on index 2915 by 3600.
        for (int i = 0; i < 60; i++) {
            cells.add(new Gson().fromJson("{lat:2915,lng:3600,stepLat:0.05,stepLng:0.05,value:12,valuesCount:1}", GridCell.class));
        }
        overlay.setData(cells);

        assertFalse(draw(new boolean[1]).isEmpty());
    }

    /** Loading the layer again, as switching back to it does, replaces its grid with the one fetched. */
    @Test
    public void aSecondLoadOfTheLayerKeepsOneCopyOfTheGrid() throws Exception {
        BackendServer server = new BackendServer(0);
        // Points the app's server URL at the local server. The finally block clears it and stops
        // the server even when an assertion fails.
        TokenManager.serverUrl = server.url();
        try {
            RadiationLayer layer = new RadiationLayer();
            Semaphore done = new Semaphore(0);
            // The second argument runs when loading is done, and each call releases one permit.
            layer.load(null, done::release);
            assertTrue(done.tryAcquire(10, TimeUnit.SECONDS));
            // The latest date has three cells.
            assertEquals(3, layer.mRadiationData.size());
            // With cells already loaded, onDone comes once at once and once after the fetch.
            layer.load(null, done::release);
            // Waits for two permits, one for each onDone call. A size of 3 rather than 6
            // afterwards shows that the grid was replaced, not added to.
            assertTrue(done.tryAcquire(2, 10, TimeUnit.SECONDS));
            assertEquals(3, layer.mRadiationData.size());
        } finally {
            server.stop();
            TokenManager.serverUrl = null;
        }
    }
}
