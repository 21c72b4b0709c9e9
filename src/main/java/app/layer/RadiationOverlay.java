/*
 * Map overlay that draws radiation grid cells as fading circles. setData stores the cells in a
 * QuadTree keyed by grid indices and takes the grid step from the first cell. draw converts the
 * visible map box into index space, queries the tree, and paints a radial gradient at the centre
 * of each cell it gets back.
 */
package app.layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import util.PerfTimer;
import util.Logger;

import java.util.ArrayList;
import java.util.Collection;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

import spatial.index.BoundingBox2;
import spatial.index.QuadTree;

import com.cyvetec.greentest.server.model.GridCell;

public class RadiationOverlay extends Overlay {
    private QuadTree<GridCell> mGrid;
    private double mStepLat;
    private double mStepLng;

    /**
     * Maps a row index to the latitude of that cell's centre. With step 0.5, index 0 gives 0.25 -
     * 90 = -89.75.
     */
    private double toLatitude(double y, double step) {
        y = y * step + step * 0.5d;
        return y - 90;
    }

    /**
     * Same conversion for columns, starting from -180. With step 1, index 10 gives 10.5 - 180 =
     * -169.5.
     */
    private double toLongitude(double x, double step) {
        x = x * step + step * 0.5d;
        return x - 180;
    }

    private int mDrawCount = 0;

    @Override
    public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        if(!isEnabled()) return;
        if (shadow) return;
        if (mGrid == null) return;
        int timeStart = PerfTimer.start();

        Logger.log("drawCount: " + mDrawCount);
        mDrawCount++;
        final Projection pj = mapView.getProjection();
        final BoundingBox bb = pj.getBoundingBox();

        // Inverse of the two helpers above, without the half-step offset. With step 2, longitude
        // -180 maps to 0 and longitude 0 maps to 90.
        BoundingBox2 bbGrid = new BoundingBox2((bb.getLonWest() + 180) / mStepLng, (bb.getLonEast() + 180) / mStepLng,
                (bb.getLatSouth() + 90) / mStepLat, (bb.getLatNorth() + 90) / mStepLat);

        // Two neighbouring cell centres, one step apart on both axes, give the on-screen length of
        // a cell diagonal, which is used as the circle radius.
        GeoPoint gr1 = new GeoPoint(toLatitude(bbGrid.centerY, mStepLat), toLongitude(bbGrid.centerX, mStepLng));
        GeoPoint gr2 = new GeoPoint(toLatitude(bbGrid.centerY + 1, mStepLat), toLongitude(bbGrid.centerX + 1, mStepLng));

        float drawRadius = pj.metersToPixels((float) gr1.distanceToAsDouble(gr2));
        // Computed from the unclamped radius. A 5 px radius gives (int)(4 + 1) * 10 = 50, and a 40
        // px radius gives (int)(0.5 + 1) * 10 = 10, so smaller cells allow more results.
        int limit = ((int) ((20.0f / drawRadius) + 1)) * 10;

        // Clamped after the limit is computed, so circles are never drawn smaller than 20 px
        // across the radius.
        if (drawRadius < 20) drawRadius = 20;

        Collection<GridCell> collection = mGrid.query(bbGrid, limit);
        Logger.log("drawrad: found: " + collection.size());

        // Matched by the restore after the loop, which would otherwise undo the map's own save.
        if (mapView.getMapOrientation() != 0.0f) {
            canvas.save();
        }

        Paint paint = new Paint();

        int drawn = 0;
        for (GridCell point : collection) {
            GeoPoint gpoint = new GeoPoint(toLatitude(point.lat, mStepLat), toLongitude(point.lng, mStepLng));
            Point screenPoint = pj.toPixels(gpoint, null);
            Logger.log("drawRadius: " + drawRadius);
            drawn++;
            // Same colour throughout, at alpha 0xCC out to 60% of the radius and fading to alpha 0
            // at the edge.
            paint.setShader(
                    new RadialGradient(screenPoint.x, screenPoint.y, drawRadius, new int[] {
                            0xCC3FAB3C,
                            0x003FAB3C }, new float[] { .6f, 1.f }, Shader.TileMode.CLAMP));
            canvas.drawCircle(screenPoint.x, screenPoint.y, drawRadius, paint);
        }

        Logger.log("Drawn points: " + drawn);

        if (mapView.getMapOrientation() != 0.0f) {
            canvas.restore();
        }

        PerfTimer.stop(timeStart, "Draw completed");
    }

    public void setData(ArrayList<GridCell> data) {
        // The old tree is dropped first, so null input leaves draw with nothing to paint.
        mGrid = null;
        if (data == null) return;
        // With an empty list the steps keep their previous values. Before any data has arrived
        // they are 0, and the tree bounds below then become infinite.
        if (data.size() > 0) {
            mStepLat = data.get(0).stepLat;
            mStepLng = data.get(0).stepLng;
        }
        // The tree spans the whole globe in index space. Step 1 on both axes gives 360 columns by
        // 180 rows.
        mGrid = new QuadTree<>(0.0, 360.0 / mStepLng, 0.0, 180.0 / mStepLat, GridCell.class);
        mGrid.addAll(data);
    }
}
