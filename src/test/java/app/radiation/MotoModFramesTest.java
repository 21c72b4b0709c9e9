/*
 * Drives DeviceConnection and EngineManager against a StandInMod that Robolectric's shadow
 * application returns when the mod service is bound, and checks how frames from the mod reach app
 * code. Before and after each test, the EngineManager singleton is cleared by reflection and the
 * saved engine choice is removed, so every test begins from the same state. Frames arrive on the
 * mod's own threads and are delivered through the main looper, so waitFor keeps idling that looper
 * until a condition holds.
 */
package app.radiation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.cyvetec.greentest.MeasurementResult;
import com.cyvetec.greentest.engines.EngineManager;
import com.motorola.mod.ModManager;
import com.motorola.mod.StandInMod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.engine.Engine;
import app.norrevel.DeviceConnection;
import broadcast.LocalBroadcaster;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class MotoModFramesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // The engine manager is a process singleton, and the preferences outlive a test here: the test
    // leaves them as a fresh install would, and starts as the app does.
    @After
    public void newProcess() throws Exception {
        // Clears the private static field behind getInstance so that the next call builds a fresh
        // manager; this depends on the field keeping the name "instance".
        Field instance = EngineManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Prefs.remove(EngineManager.activeEngineKey);
    }

    @Before
    public void start() throws Exception {
        newProcess();
        // init runs here with no saved engine choice, because newProcess has just removed it.
        EngineManager.getInstance().init(app);
    }

    // The mod answers on its own threads; their messages reach the main looper.
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 500 rounds of a 10 ms sleep, about 5 s, and idles the main looper each
        // round so posted messages are handled. The final assertion fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, done.getAsBoolean());
    }

    private StandInMod attachMod() {
        StandInMod mod = new StandInMod("GT-0042");
        // The package manager must know the mod service, and bindService must hand back the mod,
        // or the connection would have nothing to bind to.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(ModManager.MOD_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindService(ModManager.MOD_SERVICE, mod);
        return mod;
    }

    @Test
    public void everyHandlerOfAConnectionGetsEachFrame() throws Exception {
        StandInMod mod = attachMod();
        DeviceConnection connection = new DeviceConnection(app, StandInMod.VENDOR_ID, StandInMod.PRODUCT_ID);
        List<Integer> first = new ArrayList<>();
        List<Integer> second = new ArrayList<>();
        // Two handlers are set on one connection, and the test requires both to keep receiving
        // frames, so the second setHandler must not replace the first.
        connection.setHandler(new Handler(Looper.getMainLooper(), msg -> first.add(msg.what)));
        connection.setHandler(new Handler(Looper.getMainLooper(), msg -> second.add(msg.what)));
        // The test waits for message 7 at the first handler before asking the mod for a reading;
        // message 8 must then reach both handlers.
        waitFor(() -> first.contains(7));
        mod.measureRadiation(42);
        waitFor(() -> first.contains(8) && second.contains(8));
    }

    @Test
    public void modFramesBecomeANitratesBroadcastAndARadiationReading() throws Exception {
        StandInMod mod = attachMod();
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.cyvetec.greentest.ACTION_NITRATES_MEASURED");
        filter.addAction("com.cyvetec.greentest.DEVICE_CONNECTED");
        LocalBroadcaster.getInstance(app).register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        // a start with the Moto engine saved as the user's choice
        Prefs.put(EngineManager.activeEngineKey, "moto");
        // This second init runs after the choice has been saved, so it picks the mod engine, which
        // start's init did not.
        EngineManager.getInstance().init(app);
        Engine engine = EngineManager.getInstance().getActive();
        waitFor(() -> "GT-0042".equals(engine.getSerial()));
        // The device-connected broadcast must be the first one received, after the engine has
        // learned the serial.
        assertEquals("com.cyvetec.greentest.DEVICE_CONNECTED", received.get(0).getAction());

        mod.setNitrates(513);
        engine.startNitratesMeasurement(5, 10);
        // The nitrate result is the second broadcast, and it carries the value set on the mod as a
        // string extra.
        waitFor(() -> received.size() == 2);
        assertEquals("513", received.get(1).getStringExtra("com.cyvetec.greentest.EXTRA_DATA"));

        List<MeasurementResult> readings = new ArrayList<>();
        RadiationMeasurer measurer = new RadiationMeasurer(app);
        measurer.setListener(readings::add);
        mod.measureRadiation(42);
        // Two readings are awaited and only the second is checked; the first one delivered to the
        // listener is not inspected.
        waitFor(() -> readings.size() == 2);
        assertEquals(42, readings.get(1).resultValue);
        assertEquals(10, readings.get(1).deviceId);
    }
}
