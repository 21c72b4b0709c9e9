/*
 * Base type for location sources: listeners are registered under string keys, and tracking is
 * reference-counted through acquire and release.
 */
package location;

import android.location.Location;

/**
 * Abstract class for location source
 */
public abstract class LocationSource
{
	private boolean initialized = true;
	
	public LocationSource()
	{ }
	
	public abstract void addListener( String key, LocationCallback listener );
	public abstract void removeListener( String key );
	public abstract void stopTracking();
	
	public abstract Location getLastLocation();
	
	public abstract void acquire();
	public abstract void release();
	
}
