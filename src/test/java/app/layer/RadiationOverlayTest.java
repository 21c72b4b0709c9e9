package app.layer;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.cyvetec.greentest.server.model.GridCell;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RadiationOverlayTest {

    /** Cells come in grid indices; a cell of no readings is indexed and drawn like the others. */
    @Test
    public void drawsEachCellAtItsCentreWithTheRadiusOfOneCellDiagonal() {
        MapView mapView = new MapView(RuntimeEnvironment.getApplication());
        mapView.setUseDataConnection(false);
        mapView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, 480, 800);
        mapView.getController().setZoom(11.0);
        mapView.getController().setCenter(new GeoPoint(55.775, 0.025));
        RadiationOverlay overlay = new RadiationOverlay();
        mapView.getOverlays().add(overlay);
        // Index 2915 by 3600 at step 0.05 is the cell centred on 55.775 N, 0.025 E.
        overlay.setData(new ArrayList<>(Arrays.asList(new Gson().fromJson(
                "[{lat:2915,lng:3600,stepLat:0.05,stepLng:0.05,value:12,valuesCount:0},"
                        + "{lat:2916,lng:3601,stepLat:0.05,stepLng:0.05,value:14,valuesCount:3}]", GridCell[].class))));

        ArrayList<float[]> circles = new ArrayList<>();
        mapView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                circles.add(new float[]{cx, cy, radius});
            }
        });

        assertEquals(2, circles.size());
        GeoPoint centre = new GeoPoint(55.775, 0.025);
        Point expected = mapView.getProjection().toPixels(centre, null);
        float[] first = circles.get(0)[0] == expected.x ? circles.get(0) : circles.get(1);
        assertEquals(expected.x, first[0], 1);
        assertEquals(expected.y, first[1], 1);
        float diagonal = mapView.getProjection().metersToPixels((float) centre.distanceToAsDouble(new GeoPoint(55.825, 0.075)));
        assertEquals(diagonal, first[2], diagonal * 0.02);
    }
}
