/*
 * Collects location fixes from the GPS and network providers and keeps the best one seen so far.
 * Callers call acquire and release in pairs. The first acquire registers one ProviderListener per
 * provider. Each incoming fix goes through handleLocation, which filters it with isBetterLocation,
 * stores it in lastLocation and forwards it to every listener registered by key. A separate
 * broadcast receiver handles a single pending-intent update and feeds it through the same path.
 */
package location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;

import util.Logger;

import com.cyvetec.greentest.GreentestApplication;

import java.util.HashMap;
import java.util.Map;

public class LocationTracker
	extends LocationSource
{
	/**
	 * Checked first by getLastLocation, acquire and release; when false, all three do nothing.
	 */
	private boolean enabled = true;
	
	private final long maxLocationAgeMs = 15 * 60 * 1000;
	/**
	 * Stays false until handleLocation accepts a fix, so the history location is recorded only
	 * once.
	 */
	private boolean hasLocation = false;
	/**
	 * Cleared by removeUpdates.
	 */
	private boolean requestingUpdates = false;
	private Location lastLocation;
	
	private final Context context;
	private final LocationManager locationManager;
	private final Criteria criteria;
	private final PendingIntent pendingIntent;
	
	/**
	 * Keyed by caller-chosen strings, so adding a listener under an existing key replaces the
	 * earlier listener.
	 */
	private final Map<String, LocationCallback> listeners = new HashMap<String, LocationCallback>();
	
	/**
	 * Receives updates for one provider and tracks whether that provider has produced a usable
	 * fix.
	 */
	private class ProviderListener
		implements LocationListener
	{
		String provider;
		Location location;
		/**
		 * Set only when handleLocation accepts a fix from this provider, and cleared when the
		 * provider is disabled, out of service or temporarily unavailable.
		 */
		boolean available = false;
		
		ProviderListener( String provider )
		{
			this.provider = provider;
			this.location = new Location(this.provider);
		}
		
		@Override
		public void onLocationChanged( Location loc )
		{
			if ( handleLocation(loc) )
				available = true;
		}
		
		@Override
		public void onProviderDisabled( String provider )
		{
			Logger.log("Provider disabled: " + provider);
			available = false;
		}
		
		@Override
		public void onProviderEnabled( String provider )
		{
			Logger.log("Provider enabled: " + provider);
		}
		
		@Override
		public void onStatusChanged( String provider, int status, Bundle extras )
		{
			Logger.log("Provider status changed - " + provider + ", status - " + status);
			if ( status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE )
			{
				available = false;
			}
		}
	} // ProviderListener
	
	/**
	 * Index 0 is GPS and index 1 is network; acquire relies on this order.
	 */
	private final ProviderListener[] providerListeners = new ProviderListener[] {
			new ProviderListener(LocationManager.GPS_PROVIDER), new ProviderListener(LocationManager.NETWORK_PROVIDER) };
	
	/**
	 * Counts outstanding acquire calls that have not yet been released.
	 */
	private int refCount;
	
	/**
	 * Handles one broadcast delivered through pendingIntent.
	 */
	private final BroadcastReceiver singleUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context ctx, Intent data )
		{
			// Unregisters before anything else, so the receiver also stops after a broadcast with
			// no extras or no location.
			ctx.unregisterReceiver(singleUpdateReceiver);
			Bundle receivedBundle = data.getExtras();
			if (receivedBundle == null)
				return;

			Location loc = (Location) receivedBundle.get(LocationManager.KEY_LOCATION_CHANGED);
			if ( loc == null )
			{
				Logger.log("received location is null");
				return;
			}
			
			// Pending-intent updates are cancelled only once a fix is accepted; a rejected fix
			// leaves them running.
			if ( handleLocation(loc) )
					removeUpdates();
		}
	    
	};
	
	public LocationTracker( Context ctx )
	{
		context = ctx;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		Intent intent = new Intent("com.example.greentest.SINGLE_LOCATION_UPDATE_ACTION");
		// From Android 12 (S), a PendingIntent must declare its mutability, and it needs
		// FLAG_MUTABLE so the system can add the location extra to it.
		int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
		pendingFlags |= PendingIntent.FLAG_UPDATE_CURRENT;
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent, pendingFlags);
	}
	
	/**
	 * Decides if the new location is better than the previous location
	 */
	private boolean isBetterLocation( Location curLocation, Location bestLocation )
	{
        // Example: a fix 30 s newer with accuracy 150 m against a best fix of 20 m gives
        // accuracyDelta 130. That fix is less accurate but not by more than 200 m, so it wins only
        // if both fixes come from the same provider.
        if ( bestLocation == null )
        {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = curLocation.getTime() - bestLocation.getTime();
        // A gap of more than 2 minutes (120000 ms) decides the result by age alone, before
        // accuracy is compared.
        boolean isSignificantlyNewer = timeDelta > 1000 * 60 * 2;
        boolean isSignificantlyOlder = timeDelta < -1000 * 60 * 2;
        boolean isNewer = timeDelta > 0;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(curLocation.getProvider(), bestLocation.getProvider());
        
        if ( isSignificantlyNewer )
        	return true;
        else if ( isSignificantlyOlder )
        	return false;
        
        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int)( curLocation.getAccuracy() - bestLocation.getAccuracy() );
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        
        if ( isMoreAccurate )
        	return true;
        else if ( isNewer && !isLessAccurate )
        	return true;
        else if ( isNewer && !isSignificantlyLessAccurate && isFromSameProvider )
        	return true;
        else
        	return false;
	}
	
	/** Checks whether two providers are the same */
    private boolean isSameProvider( String provider1, String provider2 )
    {
        if ( provider1 == null )
        {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
    
    private boolean handleLocation( Location loc )
    {
    	// A fix at exactly 0,0 latitude and longitude is rejected, and neither history nor
    	// listeners see it.
    	if ( loc.getLatitude() == 0 && loc.getLongitude() == 0 )
    		return false;
    	
    	if ( !hasLocation )
    	{
    		Logger.log("Got first location.");
    		// The first non-zero fix is stored even if isBetterLocation then rejects it.
    		GreentestApplication.storage.updateHistoryLocation(loc);
    	}
    	
    	// Determine whether to use the new or previous location
    	boolean isBetterLocation = isBetterLocation(loc, lastLocation);
    	
    	if ( isBetterLocation )
    	{
    		Logger.log("Set new location.");
    		lastLocation = loc;
    		
    		hasLocation = true;
    		
    		// Listeners are called on the caller's thread while the map is being iterated.
    		for ( LocationCallback cb : listeners.values() )
				cb.onLocationChanged(loc);
    		return true;
		}
    	return false;
    }
    
    private void removeUpdates()
    {
		Logger.log("-");
		locationManager.removeUpdates(pendingIntent);
		requestingUpdates = false;
	}
	
	@Override
	public void addListener( String key, LocationCallback listener )
	{
		listeners.put(key, listener);
	}
	
	@Override
	public void removeListener( String key )
	{
		listeners.remove(key);
	}
	
	@Override
	public void stopTracking()
	{
		removeUpdates();
	}
	
	@Override
	public Location getLastLocation()
	{
		if ( !enabled )
			return null;
		Logger.log(lastLocation != null ? "curLocation - " + lastLocation.getLatitude() + " " + lastLocation.getLongitude() :
				"curLocation - location is null");
		return lastLocation;
	}
	
	@Override
	public void acquire()
	{
		if ( !enabled )
			return;
		
		// Only the transition from 0 to 1 registers listeners; later calls just count.
		if ( ++refCount != 1 )
		{
			return;
		}
		
		Logger.log("-");
		
		if ( locationManager != null )
		{
			try
			{
				// The minimum interval is 30000 ms and the minimum distance is 500 m. Exceptions
				// are swallowed separately for each provider, so a missing permission or absent
				// network provider does not stop the GPS request below.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 500.0f, providerListeners[1]);
			}
			catch ( SecurityException e )
			{ }
			catch ( IllegalArgumentException e )
			{ }
			
			try
			{
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 500.0f, providerListeners[0]);
			}
			catch ( SecurityException e )
			{ }
			catch ( IllegalArgumentException e )
			{ }
		}
	}
	
	@Override
	public void release()
	{
		if ( !enabled )
			return;
		
		// When refCount is already 0, it is not decremented and control falls through to
		// unregister the listeners anyway.
		if ( refCount > 0 )
		{
			refCount--;
			if ( refCount != 0 ) {
				return;
			}
		}
		
		Logger.log("-");
		
		if ( locationManager != null )
		{
			for ( int i = 0; i < providerListeners.length; ++i )
				try
				{
					// Each provider's removal is guarded separately, so one failure does not keep
					// the other registered.
					locationManager.removeUpdates(providerListeners[i]);
				}
				catch ( Exception e )
				{ }
		}
	}

}
