/*
 * Tracks the probe's position as a small state machine fed by local broadcasts, and keeps every
 * bound ToggleListener's power and visibility flags in line with that state. startChecking() asks
 * the engine to move the probe and arms a 10-second timeout. A final IN or OUT, an UNCERTAIN
 * report or a disconnect cancels the timeout; if it fires, showProblem() warns the user. An
 * UNCERTAIN report during a move retries that move once, and one at any other time also shows the
 * problem. Broadcasts reach this object only between register() and unregister().
 */
package com.cyvetec.greentest.engines;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.widget.Toast;

import util.Logger;

import com.cyvetec.greentest.GreentestApplication;

import broadcast.LocalBroadcaster;

import java.util.HashSet;

import app.engine.Engine;
import app.engine.ToggleListener;

public class Probe {

    public enum ProbeState {
        IN, OUT, MOVING_IN, MOVING_OUT, UNCERTAIN
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A final position cancels the pending timeout and shows listeners as powered and not
            // moving.
            if ("com.cyvetec.greentest.ACTION_PROBE_IN".equals(action)) {
                Logger.log("Received probe state IN");

                handler.removeCallbacks(timeoutTask);
                state = ProbeState.IN;

                for (ToggleListener f : fragments) {
                    f.onPowerChanged(true);
                    f.onVisibilityChanged(false);
                }

            } else if ("com.cyvetec.greentest.ACTION_PROBE_OUT".equals(action)) {
                Logger.log("Received probe state OUT");

                handler.removeCallbacks(timeoutTask);
                state = ProbeState.OUT;


                for (ToggleListener f : fragments) {
                    f.onPowerChanged(true);
                    f.onVisibilityChanged(false);
                }

            } else if ("com.cyvetec.greentest.ACTION_PROBE_MOVING_IN".equals(action)) {
                // Movement reports do not cancel the timeout, so a move that never settles still
                // ends in showProblem().
                Logger.log("Received probe state MOVING_IN");

                state = ProbeState.MOVING_IN;

            } else if ("com.cyvetec.greentest.ACTION_PROBE_MOVING_OUT".equals(action)) {
                Logger.log("Received probe state MOVING_OUT");

                state = ProbeState.MOVING_OUT;

            } else if ("com.cyvetec.greentest.ACTION_PROBE_UNCERTAIN".equals(action)) {
                Logger.log("Received probe state UNCERTAIN");

                // Whether to retry depends on the state before this report. After a retry the
                // state is UNCERTAIN, so a second UNCERTAIN with no new movement report shows the
                // problem.
                handler.removeCallbacks(timeoutTask);

                if (state == ProbeState.MOVING_IN) {
                    Logger.log("Retry MOVING_IN");
                    engine.moveProbeIn(true);
                } else if (state == ProbeState.MOVING_OUT) {
                    Logger.log("Retry MOVING_OUT");
                    engine.moveProbeOut(true);
                } else {
                    Logger.log("Set error");
                    showProblem();
                }

                state = ProbeState.UNCERTAIN;
            } else if ("com.cyvetec.greentest.DEVICE_DISCONNECTED".equals(action)) {
                // Losing the device powers listeners off and forgets the position until a new
                // report arrives.
                handler.removeCallbacks(timeoutTask);

                for (ToggleListener f : fragments) {
                    f.onPowerChanged(false);
                    f.onVisibilityChanged(false);
                }

                state = ProbeState.UNCERTAIN;
            } else if ("com.cyvetec.greentest.DEVICE_CONNECTED".equals(action)) {
                // After a reconnect the engine is asked again where the probe is.
                engine.checkProbeState();
            }
        }
    };

    /**
     * Starts UNCERTAIN, so the first listener bound triggers a state query.
     */
    private ProbeState state = ProbeState.UNCERTAIN;

    private Engine engine;
    /**
     * A set, so binding the same listener twice keeps a single entry and it is notified once.
     */
    private HashSet<ToggleListener> fragments = new HashSet<>();
    private Context context;
    private Handler handler = new Handler();
    /**
     * Posted by startChecking() and cancelled by the receiver. removeCallbacks drops every pending
     * copy, even when startChecking() ran more than once.
     */
    private Runnable timeoutTask = () ->  showProblem();

    Probe(Engine e) {
        context = GreentestApplication.getInstance().getApplicationContext();

        engine = e;
        state = ProbeState.UNCERTAIN;


        // The state is queried only when already connected; otherwise the DEVICE_CONNECTED branch
        // asks once the device connects.
        if (engine.isConnected()) {
            engine.checkProbeState();
        }
    }


    private void showProblem () {
        // The state is reset so the next startChecking() takes the UNCERTAIN branch.
        state = ProbeState.UNCERTAIN;

        for (ToggleListener f : fragments) {
            f.onPowerChanged(true);
            f.onVisibilityChanged(false);
        }
        Toast.makeText(context, "Problem with probe!", Toast.LENGTH_LONG).show();
    }

    /**
     * A new listener gets the current state at once. A moving probe shows visible with power off;
     * a known position shows hidden with power on; UNCERTAIN shows hidden with power off and asks
     * the engine for the state again.
     */
    public void bindFragment(ToggleListener fragment) {
        fragments.add(fragment);

        Logger.log("Fragment binded: " + fragment);
        Logger.log("Binded fragments count: " + fragments.size());

        final ProbeState s = state;

        if (s == ProbeState.MOVING_IN || s == ProbeState.MOVING_OUT) {
            fragment.onVisibilityChanged(true);
            fragment.onPowerChanged(false);
        } else {
            fragment.onVisibilityChanged(false);
            if (s == ProbeState.UNCERTAIN) {
                fragment.onPowerChanged(false);
                engine.checkProbeState();
            } else {
                fragment.onPowerChanged(true);
            }
        }
    }

    public boolean isOut() {
        return state == ProbeState.OUT;
    }

    void register(LocalBroadcaster manager) {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.cyvetec.greentest.ACTION_PROBE_IN");
        filter.addAction("com.cyvetec.greentest.ACTION_PROBE_OUT");
        filter.addAction("com.cyvetec.greentest.ACTION_PROBE_MOVING_IN");
        filter.addAction("com.cyvetec.greentest.ACTION_PROBE_MOVING_OUT");
        filter.addAction("com.cyvetec.greentest.ACTION_PROBE_UNCERTAIN");
        filter.addAction("com.cyvetec.greentest.DEVICE_DISCONNECTED");
        filter.addAction("com.cyvetec.greentest.DEVICE_CONNECTED");

        manager.register(receiver, filter);
    }

    /**
     * Ensures probe state
     */
    public void startChecking() {
        // Every listener switches to the moving view before the command is sent.
        for (ToggleListener f : fragments) {
            f.onPowerChanged(false);
            f.onVisibilityChanged(true);
        }

        // A probe that is IN is moved out. UNCERTAIN moves in with the flag set to true. OUT and
        // both moving states move in with the flag set to false.
        switch (state) {
            case IN:
                engine.moveProbeOut(false);
                break;
            case UNCERTAIN:
                engine.moveProbeIn(true);
                break;
            default:
                engine.moveProbeIn(false);
                break;
        }

        // report a problem if no probe state arrives in time
        handler.postDelayed(timeoutTask, 10000);
    }

    public void unbindFragment(ToggleListener fragment) {
        // Removing a listener that is not bound changes nothing; only the log line records the
        // call.
        fragments.remove(fragment);

        Logger.log("Fragment unbinded: " + fragment);
        Logger.log("Binded fragments count: " + fragments.size());
    }

    void unregister(LocalBroadcaster manager) {
        manager.unregister(receiver);
    }
}
