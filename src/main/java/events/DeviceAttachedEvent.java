package events;

/**
 * A device was attached; see listener.DeviceEventListener.
 */
public class DeviceAttachedEvent {
}
