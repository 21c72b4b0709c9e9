/*
 * Callback that receives each location update accepted by a location source.
 */
package location;

import android.location.Location;

public interface LocationCallback
{
	void onLocationChanged( Location location );
}
