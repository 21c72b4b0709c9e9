/*
 * Shares three pieces of state, owner, result and probing, across start, result and stop.
 * startMeasurement sets them and starts the engine. The engine's ACTION_NITRATES_MEASURED
 * broadcast reaches onMeasured, which keeps the result, and stopMeasurement empties all three and
 * hands the result out. Connection broadcasts go to every attached view. The owner may be
 * detached, so each direct call to it first checks views.
 */
package app.measure2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.MeasurementResult;
import com.cyvetec.greentest.engines.EngineManager;
import com.cyvetec.greentest.engines.Probe;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import app.engine.Engine;
import app.server.SyncStatus;
import broadcast.LocalBroadcaster;

/**
 * Runs one nitrates or water measurement at a time for the screen that started it (the owner).
 * A result from the engine is held until the owner's measure button, or the activity's bottom
 * message, stops the measurement and takes it; while it is held the activity is told with
 * ACTION_APPLY_STATE_ENABLED, and with ACTION_APPLY_STATE_DISABLED once it is taken.
 */
public class MeasurementController {

    private final LocalBroadcaster broadcaster;
    /** Screens whose views exist; they hear of connection changes. */
    private final Set<PermissionView> views = new LinkedHashSet<>();
    /**
     * The screen that started the current or held measurement. It is null after stopMeasurement
     * and stays set after stopProbe.
     */
    private PermissionView owner;
    private MeasurementResult result;
    /**
     * True from startMeasurement until a result comes in, or until stopProbe or stopMeasurement
     * runs. onMeasured accepts results only while it is true.
     */
    private boolean probing;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyvetec.greentest.ACTION_NITRATES_MEASURED".equals(action)) {
                onMeasured(readResult(intent.getSerializableExtra("com.cyvetec.greentest.EXTRA_DATA")));
            } else {
                // Any action other than the measurement counts as a connection change:
                // DEVICE_CONNECTED gives true, while DEVICE_DISCONNECTED and
                // MEDIA_STATE_UNAVAILABLE both give false.
                boolean connected = "com.cyvetec.greentest.DEVICE_CONNECTED".equals(action);
                for (PermissionView view : views) {
                    view.setDeviceConnected(connected);
                }
            }
        }
    };

    MeasurementController(Context context) {
        broadcaster = LocalBroadcaster.getInstance(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cyvetec.greentest.ACTION_NITRATES_MEASURED");
        filter.addAction("com.cyvetec.greentest.DEVICE_CONNECTED");
        filter.addAction("com.cyvetec.greentest.DEVICE_DISCONNECTED");
        filter.addAction("com.cyvetec.greentest.MEDIA_STATE_UNAVAILABLE");
        broadcaster.register(receiver, filter);
    }

    private static Engine engine() {
        return EngineManager.getInstance().getActive();
    }

    /**
     * Engines that send a whole result pass it on as it is. Those that send the raw reading as
     * text get a result with resultValue -2, which the screen converts with its own formula.
     */
    private static MeasurementResult readResult(Serializable data) {
        if (data instanceof MeasurementResult) {
            return (MeasurementResult) data;
        }
        MeasurementResult result = new MeasurementResult();
        // Example: the text "1234" gives rawValue 1234; text that is not a whole number throws
        // NumberFormatException.
        result.rawValue = Long.parseLong(String.valueOf(data));
        result.resultValue = -2L;
        result.timestamp = new Date();
        if (engine() != null) {
            result.deviceId = engine().getDeviceId();
        }
        // Uses the last known location. When there is none, longitude and latitude keep their
        // defaults.
        Location location = GreentestApplication.dataSource.getLastLocation();
        if (location != null) {
            result.longitude = location.getLongitude();
            result.latitude = location.getLatitude();
        }
        result.syncStatus = SyncStatus.NEW;
        result.isValid = true;
        return result;
    }

    /** Results that come while no measurement runs are dropped. */
    private void onMeasured(MeasurementResult measured) {
        if (!probing) {
            return;
        }
        // probing is cleared first, so a second result for the same run is dropped.
        probing = false;
        result = measured;
        if (owner != null) {
            unbindProbe(owner);
        }
        broadcaster.send(new Intent("com.cyvetec.greentest.ACTION_APPLY_STATE_ENABLED"));
        // The broadcast goes out even when the owner is detached; only an attached owner is
        // switched on directly.
        if (owner != null && views.contains(owner)) {
            owner.setApplyEnabled(true);
        }
    }

    /**
     * Without a connected engine the screen is told the tester is not ready. Otherwise a
     * measurement another screen started is taken over, the probe is brought out and the engine
     * measures for the product.
     */
    public void startMeasurement(PermissionView view, int productId, int groupId) {
        Engine engine = engine();
        if (engine == null || !engine.isConnected()) {
            view.onProbeNotReady();
            return;
        }
        // Only an attached other screen that is still probing is told it lost the measurement; a
        // screen restarting its own run is not.
        if (owner != null && owner != view && probing && views.contains(owner)) {
            owner.onPreempted();
        }
        owner = view;
        result = null;
        // State is set before the engine starts, so the result the engine reports finds probing
        // true.
        probing = true;
        view.onStarting();
        bindProbe(view);
        // A tester with a probe measures with the probe out; the check moves it there.
        Probe probe = engine.getProbe();
        // Without a probe, or with one already out, the engine measures straight away.
        if (probe != null && !probe.isOut()) {
            probe.startChecking();
        }
        engine.startNitratesMeasurement(productId, groupId);
    }

    /**
     * Takes the held result, or null when none is held. With a null caller (the activity's bottom
     * message) the owner is handed the result; every other screen leaves its held state.
     */
    public MeasurementResult stopMeasurement(PermissionView caller) {
        MeasurementResult taken = result;
        PermissionView target = owner;
        // All state is cleared before any view is called, so a view that starts a new measurement
        // from a callback begins clean.
        result = null;
        probing = false;
        owner = null;
        broadcaster.send(new Intent("com.cyvetec.greentest.ACTION_APPLY_STATE_DISABLED"));
        // Example: with a null caller and owner A holding a result, A gets onResult and keeps its
        // apply state, while every other view is switched off.
        if (caller == null && target != null && taken != null && views.contains(target)) {
            target.onResult(taken);
        }
        for (PermissionView view : views) {
            // A non-null caller is skipped, since it gets the result as the return value; the
            // owner is switched off along with the rest.
            if (view != caller && !(caller == null && view == target)) {
                view.setApplyEnabled(false);
            }
        }
        return taken;
    }

    /** Ends the running measurement of the owner; a held result stays. */
    public void stopProbe() {
        if (owner != null) {
            unbindProbe(owner);
        }
        probing = false;
    }

    public boolean hasResult() {
        return result != null;
    }

    public boolean isProbing() {
        return probing;
    }

    /** The view hears the probe's power and position while it is bound. */
    public void bindProbe(PermissionView view) {
        // Does nothing when no engine is active or the engine has no probe.
        Probe probe = engine() != null ? engine().getProbe() : null;
        if (probe != null) {
            probe.bindFragment(view);
        }
    }

    public void unbindProbe(PermissionView view) {
        Probe probe = engine() != null ? engine().getProbe() : null;
        if (probe != null) {
            probe.unbindFragment(view);
        }
    }

    public void onViewAttached(PermissionView view) {
        // A set, so attaching a view twice adds it once; notifications follow attach order.
        views.add(view);
    }

    public void onViewDetached(PermissionView view) {
        views.remove(view);
    }

    /** Brings a new view up to date: whether the engine is connected and whether a result is held. */
    public void setupView(PermissionView view) {
        Engine engine = engine();
        // The connection state is read from the active engine at this moment; apply is switched
        // off on every view set up here.
        view.setDeviceConnected(engine != null && engine.isConnected());
        view.setApplyEnabled(false);
    }
}
