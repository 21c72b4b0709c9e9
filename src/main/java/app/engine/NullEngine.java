package app.engine;

import com.cyvetec.greentest.engines.Probe;
import com.cyvetec.greentest.utils.PermissionRequester;

import java.util.ArrayList;

/**
 * Engine that does nothing. Every action and setter is empty, and getters return null, false or 0.
 * Callers must null-check getProbe, the string getters and getSupportedModes.
 */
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
    public void connect() {

    }

    @Override
    public void setRange(long from, long to) {

    }

    @Override
    public void requestPermission(PermissionRequester requester) {

    }

    @Override
    public void prepare() {

    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public int getMode() {
        // Always reports mode 0.
        return 0;
    }

    @Override
    public void setDebug(boolean debug) {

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
    public String getStatus() {
        return null;
    }

    @Override
    public String getFirmware() {
        return null;
    }

    @Override
    public void setLogging(boolean enable) {

    }

    @Override
    public void setVerbose(boolean enable) {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void clearErrors() {

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public ArrayList<String> getSupportedModes() {
        // Returns null, not an empty list, so iterating the result without a check throws
        // NullPointerException.
        return null;
    }
}
