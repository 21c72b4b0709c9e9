/*
 * Gives measuring fragments default behaviour that the controller and the probe can call without
 * checks. setupView finds the measure button, which probe power and visibility changes then
 * switch. restoreIdleState puts the button back to enabled with no progress. Camera access goes
 * through the activity's permission requester, and destroying the fragment ends its probe work
 * through onStopProbe.
 */
package app.measure2;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cyvetec.greentest.MeasurementResult;
import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;
import com.cyvetec.greentest.ui.weight.submit.CircularProgressButton;
import com.cyvetec.greentest.utils.PermissionRequester;

import java.util.EnumSet;

import app.engine.ToggleListener;
import base.BaseFragment;
import me.yokeyword.fragmentation.SupportFragment;

/**
 * Base of the screens that measure through MeasurementController. The controller calls the first
 * name of each pair below; by default it passes on to the second, so a screen overrides whichever
 * name it uses. While bound to the probe, the action button follows the probe: off while the probe
 * has no power, spinning while it is checked.
 */
public abstract class PermissionView extends BaseFragment implements ToggleListener {

    protected Button actionButton;

    /** Runs action once the camera permission is granted. */
    public void requestCameraThen(Runnable action) {
        // The cast requires a MainActivity host and throws ClassCastException for any other
        // activity.
        PermissionRequester requester = ((MainActivity) getActivity()).getPermissionRequester();
        requester.addWithFlags(
                Manifest.permission.CAMERA,
                R.string.permission_request_explanation_camera,
                EnumSet.of(PermissionRequester.Flag.USER_ACTION));
        requester.start(grantResults -> {
            // The first grant result is read as the camera's. If it was denied, action never runs
            // and nothing is shown.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                action.run();
            }
        });
    }

    public void showDetail(SupportFragment fragment) {
        showFragment(fragment);
    }

    public void showNotReady() {
        Toast.makeText(getContext(), R.string.device_not_ready_message, Toast.LENGTH_LONG).show();
    }

    public void setupView(View root) {
        // An override that skips this lookup leaves the button null, so the probe callbacks then
        // change nothing.
        bindProbeViews(root);
    }

    public void bindProbeViews(View root) {
        actionButton = root.findViewById(R.id.measure_button);
    }

    public void restoreIdleState() {
        if (actionButton instanceof CircularProgressButton) {
            ((CircularProgressButton) actionButton).setProgressInstant(0);
        }
        if (actionButton != null) {
            actionButton.setEnabled(true);
        }
    }

    @Override
    public void onPowerChanged(boolean on) {
        // Before setupView the button is null, so power changes are ignored.
        if (actionButton != null) {
            actionButton.setEnabled(on);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Only a CircularProgressButton reacts; when the probe becomes hidden, the progress stays
        // as it was.
        if (visible && actionButton instanceof CircularProgressButton) {
            ((CircularProgressButton) actionButton).setProgress(50);
        }
    }

    /** The fragment is gone for good, so its measurement ends with it. */
    @Override
    public void onDestroy() {
        // onStopProbe runs before the fragment's own teardown, while its state still exists.
        onStopProbe();
        super.onDestroy();
    }

    public void onPreempted() {
        onProbeRemoved();
    }

    /**
     * Empty by default, so a preempted screen, which reaches this through onPreempted, does
     * nothing unless it overrides one of the two.
     */
    public void onProbeRemoved() {
    }

    public void onProbeNotReady() {
        showNotReady();
        onMeasurementAborted();
    }

    public void onMeasurementAborted() {
    }

    public void onStarting() {
        onMeasurementStarted();
    }

    public void onMeasurementStarted() {
    }

    protected void onStopProbe() {
        releaseProbe();
    }

    protected void releaseProbe() {
    }

    public void setApplyEnabled(boolean animated) {
        // The controller passes true to animated when a result is held, and false when apply is
        // switched off.
        onProbeStateChanged(animated);
    }

    public void onProbeStateChanged(boolean animated) {
    }

    public void setDeviceConnected(boolean connected) {
        onConnectionChanged(connected);
    }

    public void onConnectionChanged(boolean connected) {
    }

    public void onResult(MeasurementResult result) {
        onMeasurementResult(result);
    }

    public void onMeasurementResult(MeasurementResult result) {
    }

    public void onStateReset() {
        clearAppliedState();
    }

    public void clearAppliedState() {
    }
}
