/*
 * Passes a single value of type T back to a listener.
 */
package app.engine;

public interface ResultCallback<T> {
    void onResult(T result);
}
