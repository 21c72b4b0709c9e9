package events;

/**
 * A device was detached; see listener.DeviceEventListener.
 */
public class DeviceDetachedEvent {
}
