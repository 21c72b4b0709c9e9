/*
 * Process-wide registry of the available engines, keyed by type key, that tracks which one is
 * active. Call init() first: it stores the context and broadcaster, builds the engines, and
 * restores the active engine from preferences or picks a default. activate() is the shared path
 * for switching engines: it resets the engine, saves its key and announces ACTION_ENGINE_CHANGED.
 * The chooser dialog and setDemoMode() both switch engines through activate().
 */
package com.cyvetec.greentest.engines;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import util.Prefs;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.R;

import broadcast.LocalBroadcaster;

import java.util.HashMap;

import app.engine.Engine;

public class EngineManager {
    public static String activeEngineKey = "active-engine";

    /**
     * Created on the first getInstance() call; init() must follow before engines exist.
     */
    private static EngineManager instance;
    private HashMap<String, Engine> engines = new HashMap<>();
    private LocalBroadcaster broadcaster;
    private Context context;
    private Engine active;
    /**
     * The engine that was active when demo mode was turned on, so turning it off can return to it.
     */
    private Engine previous;

    private EngineManager() {
    }

    private void activate(Engine engine) {
        active = engine;
        // Reset runs before the broadcast, so listeners of ACTION_ENGINE_CHANGED see an engine
        // that is ready.
        engine.reset();

        // The demo key is never saved here, so this path cannot make the app restart in demo mode.
        if (!engine.getTypeKey().equals(DemoEngine.typeKey)) {
            Prefs.put(activeEngineKey, engine.getTypeKey());
        }

        Intent intent = new Intent("com.cyvetec.greentest.ACTION_ENGINE_CHANGED");
        broadcaster.send(intent);
    }

    @SuppressLint("NewApi")
    private void registerEngines () {

        if (MotoModEngine.isAvailable(context)) {
            engines.put(MotoModEngine.ENGINE_ID, new MotoModEngine(context));
        }

        if (BleEngine.isBleSupported(context)) {
            engines.put(BleEngine.typeKey, new BleEngine(context));
        }

        // The demo engine is always registered, so the map and the chooser list always have at
        // least one entry.
        engines.put(DemoEngine.typeKey, new DemoEngine(context));
    }

    public static EngineManager getInstance() {

        if (instance == null) {
            instance = new EngineManager();
        }

        return instance;
    }

    /**
     * Any value of which other than BUTTON_POSITIVE is used as a list position into keys.
     */
    private void onEngineChosen(final String[] keys, DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) {
            Engine chosen = engines.get(keys[which]);
            activate(chosen);

            dialog.dismiss();
        }
    }

    private void onConfirm(AlertDialog dialog, final String[] keys, View v) {
        // getCheckedItemPosition returns -1 while nothing is selected. In that case the dialog
        // stays open, because this handler replaces the button's default dismiss. For example,
        // picking the second row activates keys[1].
        int which = dialog.getListView().getCheckedItemPosition();

        if (which != -1) {
            Engine chosen = engines.get(keys[which]);
            activate(chosen);

            dialog.dismiss();
        }
    }

    /**
     * Runs from the show listener because AlertDialog creates its buttons only when it is shown.
     * Setting the click listener here means the positive button no longer dismisses the dialog by
     * itself.
     */
    private void attachConfirmListener(final AlertDialog dialog, final String[] keys, DialogInterface di) {
        final Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener((View v) -> EngineManager.this.onConfirm(dialog, keys, v));
    }

    @SuppressLint("NewApi")
    private void restoreEngine () {
        // A saved key is restored without activate(): nothing is saved again or broadcast, and
        // init() performs the reset. If the saved engine is no longer registered, for example a
        // BLE key on a device without BLE, active becomes null.
        String key = Prefs.get(activeEngineKey, null);

        if (key != null) {
            active = engines.get(key);
        } else {

            // Restore in the default state if there is only one device supported without UI prompt
            // otherwise user has to choose the device manually

            if (engines.get(MotoModEngine.ENGINE_ID) != null) {
                // active stays null here.
                return;
            } else if (engines.get(BleEngine.typeKey) != null) {
                activate(engines.get(BleEngine.typeKey));
            } else {
                activate(engines.get(DemoEngine.typeKey));
            }
        }
    }

    public void setDemoMode(boolean enable) {
        // Returns early when the requested mode is already in effect. For example, enable=true
        // with demo active does nothing, and enable=false with the BLE engine active also does
        // nothing.
        String activeKey = getActive() != null ? getActive().getTypeKey() : null;

        if (enable == DemoEngine.typeKey.equals(activeKey)) {
            return;
        }

        if (enable) {
            previous = active;
            // A fresh DemoEngine is used, not the one in the map, and the current engine is kept
            // in previous.
            activate(new DemoEngine(context));
        } else {
            // If demo mode was not entered through this method, previous is null and disabling
            // changes nothing, so ignoreLowValues stays set.
            if (previous != null) {
                activate(previous);
                previous = null;

                GreentestApplication.ignoreLowValues = false;
            }
        }
    }

    public Engine getActive() {
        return active;
    }

    public void init(final Context ctx) {
        context = ctx;
        broadcaster = LocalBroadcaster.getInstance(ctx);
        registerEngines();
        restoreEngine();

        // active is null only when the user must pick an engine through showEngineChooser().
        if (active != null) {
            active.reset();
        }
    }

    public void showEngineChooser (Activity ctx, DialogInterface.OnDismissListener listener) {
        // items and keys have one slot per registered engine, so index never runs past the end.
        String[] items = new String[engines.size()];
        String[] keys = new String[engines.size()];
        int index = 0;

        // items and keys are filled in the same order, so a list position maps to its key.
        // HashMap order is not fixed, so the list order can vary.
        for (Engine engine: engines.values()) {
            items[index] = engine.getModel();
            keys[index] = engine.getTypeKey();
            index++;
        }

        // Not cancelable and with no preselected row (-1), so the only way to close it is to
        // confirm a selection.
        final AlertDialog dialog = new AlertDialog.Builder(ctx, R.style.GTAlertAppCompat).setCancelable(false)
                .setTitle(R.string.multiple_engines_supported)
                .setSingleChoiceItems(items, -1, null).setPositiveButton(R.string.ok, (d,w)->EngineManager.this.onEngineChosen(keys, d, w)).create();

        dialog.setOnShowListener((d)-> EngineManager.this.attachConfirmListener(dialog, keys, d));
        // Lets the caller continue once an engine has been confirmed and the dialog closes.
        dialog.setOnDismissListener(listener);
        dialog.show();
    }
}
