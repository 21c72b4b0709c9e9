/*
 * Callback contract for device attach and detach events, each delivered with a Context.
 */
package listener;

import android.content.Context;

import events.DeviceAttachedEvent;
import events.DeviceDetachedEvent;

public interface DeviceEventListener {

    void onDeviceAttached(Context context,
                          DeviceAttachedEvent event);
    
    void onDeviceDetached(Context context,
                          DeviceDetachedEvent event);
}
