package events;

/**
 * Tells a DeviceEventListener that a device was detached.
 */
public class DeviceDetachedEvent {
}
