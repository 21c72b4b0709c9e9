package events;

/**
 * Tells a DeviceEventListener that a device was attached.
 */
public class DeviceAttachedEvent {
}
