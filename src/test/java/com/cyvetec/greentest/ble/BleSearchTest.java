/*
 * Tests the Bluetooth search path under Robolectric: BleScanner reporting discovered devices, a
 * connected BleGattDevice being disconnected, BleManager skipping unknown names and blacklisted
 * testers, and the cancel, continue and confirm buttons of BleSearchDialog. Discovery is simulated
 * by sending ACTION_FOUND broadcasts to the application and idling the main looper. A connection
 * is simulated by handing the manager a Candidate and sending the DEVICE_CONNECTED local
 * broadcast. Before and after every test the EngineManager and BleManager singletons and three
 * preference keys are reset, and the adapter is switched on with scan and connect permissions
 * granted before BleManager.getInstance is called.
 */
package com.cyvetec.greentest.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.engines.EngineManager;
import com.cyvetec.greentest.ui.view.LoadingDotsView;
import com.cyvetec.greentest.ui_new.BleSearchDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import broadcast.LocalBroadcaster;
import util.PrefKeys;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class BleSearchTest {
    /**
     * The Robolectric application; broadcasts sent to it reach the receivers registered by the
     * scanner, the manager and the dialog.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private BleManager manager;

    // A tester that connected; the real ones stop at their hidden UUIDs.
    static class Candidate extends BleGattDevice {
        /**
         * Passes null as the second BleGattDevice argument; the tests here only connect,
         * disconnect and read the model name.
         */
        Candidate(BluetoothDevice device) {
            super(device, null);
        }

        /**
         * Left empty because no test requests a measurement.
         */
        public void requestMeasurement(long a, long b, int c, ReadWriteListener l) {
        }

        /**
         * This is the name that getHumanName reports once the tester has been confirmed in the
         * dialog test.
         */
        public String getModelName() {
            return "Greentest 7";
        }

        /**
         * Returns null for every characteristic, since no test reads values.
         */
        protected Long parseValue(BluetoothGattCharacteristic c) {
            return null;
        }
    }

    // The managers are process singletons, and the preferences outlive a test here: each test
    // leaves them as a fresh install would, and starts as the app does.
    @After
    public void newProcess() throws Exception {
        // Setting the static instance field to null by reflection makes the next getInstance build
        // a new object instead of reusing one that holds state from the previous test.
        for (Class<?> singleton : new Class<?>[]{EngineManager.class, BleManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // With the saved engine, address and name removed, there is no saved device; the demo-mode
        // test depends on that.
        Prefs.remove(EngineManager.activeEngineKey);
        Prefs.remove(PrefKeys.DEVICE_ADDRESS);
        Prefs.remove(PrefKeys.DEVICE_NAME);
    }

    @Before
    public void start() throws Exception {
        // The reset also runs before a test, in case a state was left behind by another test class
        // in the same process.
        newProcess();
        EngineManager.getInstance().init(app);
        // Grants both runtime permissions so the code under test is allowed to scan and connect.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The shadow adapter is switched on so discovery can start and isDiscovering can be
        // asserted.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        manager = BleManager.getInstance();
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void found(BluetoothDevice device, int rssi) {
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        // The RSSI is put as a short because the platform delivers EXTRA_RSSI as a short extra.
        intent.putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi);
        app.sendBroadcast(intent);
        // Idling runs the receivers before this returns, so the caller can assert the outcome
        // straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannerReportsOnlyDevicesWithSignalUntilStopped() {
        List<BluetoothDevice> reported = new ArrayList<>();
        // The callback records each reported device in order, so the list shows both how many were
        // reported and which ones.
        BleScanner scanner = new BleScanner(app, adapter, event -> reported.add(event.getDevice()));
        assertTrue(scanner.startScan());
        // a finished round starts the next one, and each device is still reported once
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothDevice far = device("00:00:00:00:00:01", "GT v7");
        BluetoothDevice near = device("00:00:00:00:00:02", "GT v7");
        // far at -81 is not reported and near at -80 is, so the signal cutoff lies between -81 and
        // -80.
        found(far, -81);
        found(near, -80);
        scanner.stopScan();
        // This later sighting of near, after stopScan, adds nothing, so the list still holds near
        // alone.
        found(near, -40);
        assertEquals(1, reported.size());
        assertEquals(near, reported.get(0));
    }

    @Test
    public void disconnectingAConnectedTesterTellsItsListener() {
        BluetoothDevice device = device("00:00:00:00:00:08", "GT v7");
        Candidate candidate = new Candidate(device);
        List<BleDeviceState> states = new ArrayList<>();
        candidate.connect(app, event -> states.add(event.state));
        // The shadow reports a successful connection so the candidate is in its connected state
        // before disconnect is called.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Drops the states sent while connecting, so states.get(0) is the first state sent after
        // disconnect.
        states.clear();
        candidate.disconnect();
        // No GATT callback is simulated, so both the state and the listener must be updated inside
        // disconnect itself.
        assertEquals(BleDeviceState.DISCONNECTED, candidate.getState());
        assertEquals(BleDeviceState.DISCONNECTED, states.get(0));
    }

    @Test
    public void managerSkipsUnknownModelsAndBlacklistedDevices() {
        manager.init(app);
        manager.startScan();
        found(device("00:00:00:00:00:03", "Headset"), -50);
        found(device("00:00:00:00:00:04", null), -50);
        // Discovery still running after both sightings is the test's sign that neither device was
        // taken up.
        assertTrue(adapter.isDiscovering());

        // a tester skipped once stays skipped, though its model is known
        BluetoothDevice skipped = device("00:00:00:00:00:05", "GT v7");
        manager.connectDevice(new Candidate(skipped));
        // addToBlacklist takes no argument and acts on the device just passed to connectDevice, so
        // these two calls must stay in this order.
        manager.addToBlacklist();
        manager.startScan();
        found(skipped, -50);
        // The known model name does not override the blacklist: the scan goes on after the skipped
        // tester is seen again.
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void searchCancelledWithNoSavedDeviceTurnsDemoModeOn() {
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        // A second init is needed because start ran init before the BLE feature was declared; with
        // the feature present and nothing saved, the ble engine is chosen.
        EngineManager.getInstance().init(app);
        assertEquals("ble", EngineManager.getInstance().getActive().getTypeKey());

        BleSearchDialog dialog = new BleSearchDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        // Showing the dialog starts discovery by itself.
        assertTrue(adapter.isDiscovering());
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(adapter.isDiscovering());
        // Because no device address is saved, cancelling switches the active engine to demo.
        assertEquals("demo", EngineManager.getInstance().getActive().getTypeKey());
    }

    @Test
    public void searchContinuesPastASkippedTesterAndKeepsTheConfirmedOne() {
        manager.init(app);
        Intent bluetoothOn = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Counts the ACTION_STATE_CHANGED receivers before the dialog exists, so the later check
        // shows the dialog removed all the receivers it added.
        int listeners = shadowOf(app).getReceiversForIntent(bluetoothOn).size();
        BleSearchDialog dialog = new BleSearchDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        BluetoothDevice first = device("00:00:00:00:00:06", "GT v7");
        candidateConnects(first);
        // A connected tester makes the buttons row appear so the user can confirm it or continue
        // the search.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.buttons).getVisibility());

        // Continue keeps the dialog open and hides the buttons; finding the first tester again
        // then leaves discovery running instead of stopping for it.
        dialog.findViewById(R.id.continue_scan).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.buttons).getVisibility());
        found(first, -50);
        assertTrue(adapter.isDiscovering());

        BluetoothDevice second = device("00:00:00:00:00:07", "GT v7");
        candidateConnects(second);
        dialog.findViewById(R.id.confirm).performClick();
        assertFalse(dialog.isShowing());
        // the search has ended: no scan, and the closed dialog listens no more
        assertFalse(adapter.isDiscovering());
        assertEquals(listeners, shadowOf(app).getReceiversForIntent(bluetoothOn).size());
        // The second tester's address is saved, not the first one's, and the human name comes from
        // Candidate.getModelName.
        assertEquals(second.getAddress(), Prefs.getString(PrefKeys.DEVICE_ADDRESS, null));
        assertEquals("Greentest 7", manager.getHumanName());
    }

    @Test
    public void searchDotsStepOncePerIntervalAfterTheirIndexIsSet() throws Exception {
        manager.init(app);
        BleSearchDialog dialog = new BleSearchDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        LoadingDotsView dots = dialog.findViewById(R.id.loading_dots);
        // Setting the index starts the stepping; the first idle runs the posts that fire at once,
        // and the 250 ms that follow are taken as exactly one step.
        dots.setCurIndex(0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        // Index 0 lights dot 1 at once, and one interval later dot 2.
        Field color = dots.getChildAt(2).getClass().getDeclaredField("color");
        color.setAccessible(true);
        assertEquals(ContextCompat.getColor(app, R.color.colorAccent), color.get(dots.getChildAt(2)));
    }

    /**
     * Simulates a real connection: the manager gets a Candidate, then the DEVICE_CONNECTED local
     * broadcast carries the device name that the dialog reacts to, and idling lets it react before
     * the next assertion.
     */
    private void candidateConnects(BluetoothDevice device) {
        manager.connectDevice(new Candidate(device));
        Intent connected = new Intent("com.cyvetec.greentest.DEVICE_CONNECTED");
        connected.putExtra("com.cyvetec.greentest.EXTRA_DEVICE_NAME", device.getName());
        LocalBroadcaster.getInstance(app).send(connected);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
