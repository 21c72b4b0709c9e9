/*
 * One no-argument notification; it carries no result and no error.
 */
package app.engine;

/**
 * Told when an engine is ready: DemoEngine at once, BleEngine when its worker is ready, MotoModEngine
 * when the mod service connects.
 */
public interface EngineCallback {
    void onComplete();
}
