/*
 * Tests how EngineManager chooses, saves and switches the measurement engine: the chooser dialog
 * when ModManager's service is installed, demo mode turned on and off, and the demo engine's timed
 * nitrates result. Each test starts with a fresh singleton and no saved engine key and calls init
 * on the application. Tests that change installed services or features call init again afterwards.
 * Engine changes and results are observed as LocalBroadcaster intents, and the demo timer is
 * advanced on the main looper's fake clock.
 */
package com.cyvetec.greentest.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.cyvetec.greentest.MeasurementResult;
import com.motorola.mod.ModManager;
import com.motorola.mod.StandInMod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import broadcast.LocalBroadcaster;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class EngineManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private EngineManager manager;

    // The manager is a process singleton, and the preferences outlive a test here: each test leaves
    // them as a fresh install would, and starts as the app does.
    @After
    public void newProcess() throws Exception {
        // Setting the static instance field to null by reflection makes getInstance build a new
        // manager instead of returning the previous test's one.
        Field instance = EngineManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Prefs.remove(EngineManager.activeEngineKey);
    }

    @Before
    public void start() throws Exception {
        newProcess();
        manager = EngineManager.getInstance();
        manager.init(app);
    }

    @Test
    public void chosenEngineIsSavedAndRestoredAtTheNextStart() {
        // with the Moto mod service there and no saved choice, the user picks the engine
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(ModManager.MOD_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindService(ModManager.MOD_SERVICE, new StandInMod("GT-0042"));
        // init must run again because start called it before the service existed.
        manager.init(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.showEngineChooser(activity, null);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the row by its label instead of by position, so the test does not depend on the
        // order of the chooser's entries.
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if ("Sample Moto Mod".equals(dialog.getListView().getItemAtPosition(i))) {
                dialog.getListView().setItemChecked(i, true);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button applies the checked row and saves its type key under
        // activeEngineKey.
        assertEquals("moto", Prefs.getString(EngineManager.activeEngineKey, null));
        assertEquals("moto", manager.getActive().getTypeKey());

        // demo mode on and off hands the mod to a new connection, and the old one lets go
        manager.setDemoMode(true);
        manager.setDemoMode(false);
        // Exactly one bound connection and one detach receiver remain, so switching demo mode off
        // again released the earlier connection and receiver instead of keeping them next to the
        // new ones.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("com.motorola.mod.action.MOD_DETACH")).size());

        // demo mode is never saved, so the next start restores the chosen engine
        manager.setDemoMode(true);
        // init reads the saved key again, which still holds moto because demo mode wrote nothing.
        manager.init(app);
        assertEquals("moto", manager.getActive().getTypeKey());
    }

    @Test
    public void demoModeOffBeforeTheChooserRunsLeavesTheChoiceToIt() throws Exception {
        // Resets again because start has already run init before the service is registered here.
        newProcess();
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(ModManager.MOD_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindService(ModManager.MOD_SERVICE, new StandInMod("GT-0042"));
        EngineManager.getInstance().init(app);
        EngineManager.getInstance().setDemoMode(false);
        // Turning demo mode off when it was never on selects no engine, so the active engine stays
        // null until the chooser sets one.
        assertNull(EngineManager.getInstance().getActive());
    }

    @Test
    public void demoModeSwitchesEnginesAndGivesANitratesResultAfterThreeSeconds() {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.cyvetec.greentest.ACTION_ENGINE_CHANGED");
        filter.addAction("com.cyvetec.greentest.ACTION_NITRATES_MEASURED");
        // Registered before any engine switch so that both the engine change and the measurement
        // result are captured.
        LocalBroadcaster.getInstance(app).register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        manager.init(app);
        // With the BLE feature present and nothing saved, the re-run init chooses ble.
        assertEquals("ble", manager.getActive().getTypeKey());
        manager.setDemoMode(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("demo", manager.getActive().getTypeKey());
        // Only the last broadcast is checked, so any earlier entries in the list do not affect the
        // result.
        assertEquals("com.cyvetec.greentest.ACTION_ENGINE_CHANGED", received.get(received.size() - 1).getAction());

        received.clear();
        // 17 is the product id, which comes back in the result.
        manager.getActive().startNitratesMeasurement(17, 0);
        // After 2900 ms nothing has been sent, and 100 ms later (3000 ms in all) the result
        // arrives, so the result is due at three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(received.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MeasurementResult result = (MeasurementResult) received.get(0).getSerializableExtra("com.cyvetec.greentest.EXTRA_DATA");
        assertEquals(17, result.productId);
        // The demo engine always reports the ZERO state for this measurement.
        assertEquals(MeasurementResult.MeasurementState.ZERO, result.state);

        manager.setDemoMode(false);
        // Turning demo mode off brings back ble, the engine that was active before it.
        assertEquals("ble", manager.getActive().getTypeKey());
    }
}
