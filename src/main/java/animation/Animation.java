/*
 * Declares the control calls and state queries an animation must offer, with no shared behaviour.
 */
package animation;

/**
 * An animation that can be started, paused and cleared, and tells which state it is in.
 */
public interface Animation {
    void start();

    void pause();

    void clear();

    boolean isRunning();

    boolean isFinished();

    boolean isCancelled();
}
