package app.engine;

/**
 * Told once when an engine is ready. Callback2 is the same interface under another name.
 */
public interface EngineCallback {
    void onComplete();
}
