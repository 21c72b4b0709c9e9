/*
 * An Engine that does nothing, so callers can hold an Engine before any device exists. Every
 * action method is empty, and every query returns null, false or 0, so callers must check the
 * string, Probe and list results for null.
 */
package app.engine;

import com.cyvetec.greentest.engines.Probe;
import com.cyvetec.greentest.utils.PermissionRequester;

import java.util.ArrayList;

public class NullEngine implements Engine {
    @Override
    public String getDeviceName() {
        return null;
    }

    @Override
    public Probe getProbe() {
        return null;
    }

    @Override
    public void setListener(EngineCallback cb) {

    }

    @Override
    public void reset() {

    }

    @Override
    public void stopNitratesMeasurement() {

    }

    @Override
    public void startNitratesMeasurement(long productId, long groupId) {

    }

    @Override
    public void requestPermission(PermissionRequester requester) {

    }

    @Override
    public void prepare() {

    }

    @Override
    public boolean isConnected() {
        // Always false, which together with isActive lets callers treat this engine as having no
        // device.
        return false;
    }

    @Override
    public String getTypeKey() {
        return null;
    }

    @Override
    public int getDeviceId() {
        // Always reports device id 0.
        return 0;
    }

    @Override
    public void moveProbeIn(boolean retry) {

    }

    @Override
    public String getSerial() {
        return null;
    }

    @Override
    public String getModel() {
        return null;
    }

    @Override
    public String getHardwareRevision() {
        return null;
    }

    @Override
    public String getFirmware() {
        return null;
    }

    @Override
    public void setVolumeEnabled(boolean enabled) {

    }

    @Override
    public void moveProbeOut(boolean retry) {

    }

    @Override
    public void startRadiationMeasurement() {

    }

    @Override
    public void checkProbeState() {

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isActive() {
        // Start and stop keep no state, so this stays false even after start().
        return false;
    }

    @Override
    public boolean isVolumeEnabled() {
        return false;
    }

    @Override
    public ArrayList<String> getSupportedModes() {
        // Returns null rather than an empty list, so looping over the result without a null check
        // throws NullPointerException.
        return null;
    }
}
