package app.events;

/**
 * What a StateListener is told on each update.
 */
public class StateInfo {
}
