/*
 * Declares what a measuring device engine exposes: identity and hardware strings, connection and
 * permission setup, probe movement, nitrate and radiation measurements, volume control, start and
 * stop, and a listener for callbacks.
 */
package app.engine;

import com.cyvetec.greentest.engines.Probe;
import com.cyvetec.greentest.utils.PermissionRequester;

import java.util.ArrayList;

public interface Engine {
    String getDeviceName();
    Probe getProbe();
    /**
     * Implementations report back through the EngineCallback set here; NullEngine discards it.
     */
    void setListener(EngineCallback cb);

    void reset();

    void stopNitratesMeasurement();
    /**
     * A nitrate run is tied to a product id and a group id, and stopNitratesMeasurement ends it.
     */
    void startNitratesMeasurement(long productId, long groupId);

    void requestPermission(PermissionRequester requester);
    void prepare();
    boolean isConnected();

    String getTypeKey();
    int getDeviceId();
    void moveProbeIn(boolean retry);
    String getSerial();
    String getModel();
    String getHardwareRevision();
    String getFirmware();
    void setVolumeEnabled(boolean enabled);
    void moveProbeOut(boolean retry);
    void startRadiationMeasurement();
    void checkProbeState();
    void start();
    void stop();
    boolean isActive();
    boolean isVolumeEnabled();
    ArrayList<String> getSupportedModes();
}
