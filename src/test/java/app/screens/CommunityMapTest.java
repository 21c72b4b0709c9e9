/*
 * Opens the map screen of MainActivity through the home fragment, with location permitted, against
 * an in-process BackendServer whose URL is set on TokenManager for the whole class. Before each
 * test, a GPS fix is simulated through the shadow LocationManager and the test waits for markers,
 * so every test starts with the places of the visible area loaded. The helpers read map state
 * indirectly. markers() filters the overlays, draw() renders into a Canvas that records drawCircle
 * calls, tap() sends a down and up pair, and waitFor() mixes main-looper time with real sleeps so
 * network threads can answer.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.server.TokenManager;
import backend.BackendServer;
import ui.home.HomeFragment;

@RunWith(RobolectricTestRunner.class)
public class CommunityMapTest {

    private static BackendServer server;
    private View page;
    private MapView mapView;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take a free port, and url() then carries the port it got.
        server = new BackendServer(0);
        TokenManager.serverUrl = server.url();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Resetting the static URL keeps later test classes from pointing at a stopped server.
        TokenManager.serverUrl = null;
    }

    /** Opens the map, as the home list does once location is permitted, at a fix by the Central Market. */
    @Before
    public void openMap() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity is built, so the home list can open the map
        // as it does once location is permitted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findFragment(HomeFragment.class).showMapFragment();
        // Idling the main looper lets the fragment transaction commit, so findFragment can then
        // find MapFragment and its view.
        shadowOf(Looper.getMainLooper()).idle();
        page = main.findFragment(MapFragment.class).getView();
        mapView = page.findViewById(R.id.map);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.752);
        fix.setLongitude(37.6175);
        fix.setAccuracy(10);
        // The fix is dated now with 10 m accuracy; the places are searched around its position.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The server answers on another thread, so the test waits for markers rather than checking
        // for them at once.
        waitFor(() -> markers().size() > 0);
    }

    @Test
    public void showsThePlacesOfTheVisibleAreaFromTheServer() {
        ArrayList<String> titles = new ArrayList<>();
        // Titles are gathered in overlay order, so the expected string also fixes that order.
        for (Marker marker : markers()) titles.add(marker.getTitle());
        // The river market lies 600 km away, outside the searched area.
        assertEquals("[Central Market, Green Farm Shop]", titles.toString());
    }

    @Test
    public void layerDialogSwitchesToTheRadiationGridAndDrawsIt() {
        // At zoom 11 the view spans about four cells each way.
        mapView.getController().setZoom(11.0);
        page.findViewById(R.id.layers).performClick();
        // The layers button shows a dialog, which is taken as the latest dialog shown.
        LinearLayout rows = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Rows alternate with dividers: Places, divider, Radiation.
        assertEquals("Radiation", ((TextView) rows.getChildAt(2)).getText().toString());
        rows.getChildAt(2).performClick();
        ArrayList<float[]> circles = new ArrayList<>();
        // Each round clears the list and redraws, so circles holds only the latest frame's
        // drawCircle calls. The wait ends once the grid has been fetched and drawn.
        waitFor(() -> {
            circles.clear();
            draw(circles);
            return circles.size() > 0;
        });

        // Switching to the radiation layer also takes the place markers off the overlays.
        assertTrue(markers().isEmpty());
        // The latest date has three cells, centred on these points.
        assertEquals(3, circles.size());
        for (GeoPoint cell : new GeoPoint[]{new GeoPoint(55.775, 37.625), new GeoPoint(55.775, 37.675), new GeoPoint(55.825, 37.625)}) {
            // Each expected cell centre is projected to pixels and must match some recorded circle
            // to within 1 pixel on both axes, which allows for float rounding.
            Point centre = mapView.getProjection().toPixels(cell, null);
            assertTrue(circles.stream().anyMatch(c -> Math.abs(c[0] - centre.x) <= 1 && Math.abs(c[1] - centre.y) <= 1));
        }
    }

    @Test
    public void tappingAPlaceOpensItsDetailsWithItsMeasuresCounted() {
        // The map is drawn once, with the circles thrown away, before its projection is used to
        // convert a point.
        draw(new ArrayList<>());
        Point point = mapView.getProjection().toPixels(new GeoPoint(55.752, 37.6175), null);
        // The tap lands 10 pixels above the fix, on the marker icon, which osmdroid draws above
        // its anchor point by default.
        tap(point.x, point.y - 10);
        TabLayout tabs = page.findViewById(R.id.tabs);
        // Potato's norm is 250: 40 reads 48 (normal) and 400 reads 480 (caution).
        String normal = mapView.getContext().getString(R.string.normal) + " (1):";
        // The details come from the server, so the first tab is awaited. Both switcher children
        // are searched, so the check holds while the label is still switching.
        waitFor(() -> texts(tabs.getTabAt(0).getCustomView()).contains(normal));

        assertTrue(texts(page.findViewById(R.id.place_name)).contains("Central Market"));
        assertTrue(texts(tabs.getTabAt(1).getCustomView()).contains(mapView.getContext().getString(R.string.elevated) + " (1):"));
        assertTrue(texts(tabs.getTabAt(2).getCustomView()).contains(mapView.getContext().getString(R.string.nitrates_danger) + " (0):"));
        // The first tab stays selected once the counts have loaded.
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    private ArrayList<Marker> markers() {
        ArrayList<Marker> markers = new ArrayList<>();
        // Only Marker overlays are counted; any other overlay is skipped.
        for (Object overlay : mapView.getOverlays()) {
            if (overlay instanceof Marker) markers.add((Marker) overlay);
        }
        return markers;
    }

    private void draw(ArrayList<float[]> circles) {
        // The bitmap matches the map view's size. The overriding Canvas never calls super, so
        // circles are recorded as centre x, centre y and radius instead of being painted.
        mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                circles.add(new float[]{cx, cy, radius});
            }
        });
    }

    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, make a single tap rather than a drag or a
        // long press.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The texts of a switcher's two views: the one shown and the one it switched from. */
    private static ArrayList<String> texts(View view) {
        TextSwitcher switcher = (TextSwitcher) view;
        ArrayList<String> texts = new ArrayList<>();
        // Both children are read, so a check passes whether or not the switcher has finished
        // showing the new text.
        for (int i = 0; i < switcher.getChildCount(); i++) texts.add(((TextView) switcher.getChildAt(i)).getText().toString());
        return texts;
    }

    /** Lets the main looper and the network threads run until the condition holds, for up to 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is tested before each round, so one that already holds returns without
        // idling. Each round advances the looper's clock by 100 ms and sleeps 20 ms of real time;
        // the assertion fails with "timed out" after 10 s of wall time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
