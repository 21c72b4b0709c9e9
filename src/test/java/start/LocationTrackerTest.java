/*
 * Robolectric test of the app-wide location source held in GreentestApplication.dataSource, fed
 * with simulated fixes through the shadow LocationManager. A fix counts only between acquire and
 * release, and a fix at 0,0 is not kept.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.cyvetec.greentest.GreentestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The app's location source, with Robolectric's location manager as the GPS.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

    /**
     * Builds a GPS fix with 10 m accuracy, stamped with the current wall-clock and
     * elapsed-realtime times so it is fresh when simulated.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void anAcquiredSourceKeepsRealFixesUntilReleased() {
        // Both location permissions are granted before acquire, so the source runs with location
        // access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        GreentestApplication.dataSource.acquire();

        shadowOf(gps).simulateLocation(fix(0, 0));
        // Every fix is followed by 31 seconds of looper time, so delayed or periodic handling runs
        // before the check; the 0,0 fix must still leave no location.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertNull(GreentestApplication.dataSource.getLastLocation());

        shadowOf(gps).simulateLocation(fix(55.75, 37.62));
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals(55.75, GreentestApplication.dataSource.getLastLocation().getLatitude(), 1e-9);

        // After release the source must ignore new fixes and keep the last one taken, latitude
        // 55.75.
        GreentestApplication.dataSource.release();
        shadowOf(gps).simulateLocation(fix(48.85, 2.35));
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals(55.75, GreentestApplication.dataSource.getLastLocation().getLatitude(), 1e-9);
    }
}
