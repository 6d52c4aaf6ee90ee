/*
 * Callbacks for location updates starting, stopping, and delivering each new Location fix.
 */
package com.telnoro.api.delegate;

import android.location.Location;

public interface LocationApiDelegate {
	public void locationApiDidStart();
	public void locationApiDidStop();
	public void locationApiDidUpdateLocation(Location location);
}
