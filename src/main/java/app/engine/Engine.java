package app.engine;

import com.cyvetec.greentest.engines.Probe;
import com.cyvetec.greentest.utils.PermissionRequester;

import java.util.ArrayList;

/**
 * Contract for a device engine. NullEngine implements it as a no-op, so callers holding an Engine
 * may get null, false or 0 back.
 */
public interface Engine {
    String getDeviceName();
    Probe getProbe();
    void setListener(EngineCallback cb);

    void reset();

    void connect();
    void setRange(long from, long to);

    void requestPermission(PermissionRequester requester);
    void prepare();
    boolean isConnected();

    String getVersion();
    int getMode();
    void setDebug(boolean debug);
    String getSerial();
    String getModel();
    String getStatus();
    String getFirmware();
    void setLogging(boolean enable);
    void setVerbose(boolean enable);
    void refresh();
    void clearErrors();
    void start();
    void stop();
    boolean isActive();
    boolean isEnabled();
    ArrayList<String> getSupportedModes();
}
