/*
 * Tracks device location as a lazily created singleton and passes accepted fixes on to registered
 * delegates. start reads a mode and an interval from ConfigurationApi. Mode 1 uses GPS, 2 uses the
 * network provider and 3 uses both, with the interval in seconds as the update period.
 * onLocationChanged filters incoming fixes before storing one and notifying delegates. stop
 * removes the updates and tells delegates; the last stored fix stays readable afterwards.
 */
package com.telnoro.api;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.telnoro.Debug;
import com.telnoro.api.delegate.LocationApiDelegate;

import java.util.ArrayList;

public class LocationApi implements LocationListener {
	
	private static LocationApi instance = null;
	/**
	 * Duplicates are allowed: a delegate registered twice is called twice, and each unregister
	 * removes only one entry.
	 */
	private ArrayList<LocationApiDelegate> delegates = new ArrayList<LocationApiDelegate>();
	private LocationManager locationManager = null;
	private Location location = null;
	/**
	 * Wall-clock time of start in milliseconds; the first fix must be no older than this, so a fix
	 * from before start is ignored.
	 */
	private long timestamp;
	/**
	 * Besides start and stop, the provider callbacks change this flag for whichever provider
	 * reports.
	 */
	private boolean enabled = false;

	private LocationApi() {}
	
	public static synchronized LocationApi getInstance() {
		if (null == instance) {
			instance = new LocationApi();
		} 
		return instance;
	}
	
	public void start(Context context) {
		// Nothing happens while a manager is held, so repeated calls do not register the listener
		// twice.
		if (null == locationManager) {
			Debug.out("LocationApi", "start");
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				timestamp = System.currentTimeMillis();
				Criteria locationCriteria = new Criteria();
				locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
				locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
				locationCriteria.setSpeedRequired(true);
				locationCriteria.setBearingRequired(true);
				try {
					int mode = ConfigurationApi.getInstance().getInt(ConfigurationApi.C_LOCALIZATION_MODE);
					int interval = ConfigurationApi.getInstance().getInt(ConfigurationApi.C_LOCALIZATION_INTERVAL);
					Debug.out("LocationApi", "starting in mode: " + mode + ", interval: " + interval);
					if (mode == 1 || mode == 3) {
						if (true == locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
							// The interval is converted to milliseconds, so 30 becomes 30000. GPS
							// uses a minimum distance of 0 and the network provider a minimum
							// distance of 5 metres.
							locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval * 1000, 0, this);
							enabled = true;
						}					
					}
					if (mode == 2 || mode == 3) {
						if (true == locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
							locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval * 1000, 5, this);
							enabled = true;
						}					
					}
				} catch (IllegalArgumentException e) {
					
				}
				// Delegates hear of a start only when at least one provider was registered. Without
				// one the manager is dropped, so a later start tries again.
				if (enabled) {
					for (LocationApiDelegate delegate : delegates) {
						delegate.locationApiDidStart();
					}
				} else {
					locationManager = null;
				}
			}
		}
	}
	
	public void stop() {
		if (locationManager != null) {
			Debug.out("LocationApi", "stop");
			locationManager.removeUpdates(this);
			locationManager = null;
			enabled = false;
			for (LocationApiDelegate delegate : delegates) {
				delegate.locationApiDidStop();
			}
		}
	}
	
	public boolean enabled() {
		return enabled;
	}
	
	public Location location() {
		return location;
	}
	
	public void registerDelegate(LocationApiDelegate delegate) {
		if (null != delegate) {
			delegates.add(delegate);
		}
	}
	
	public void unregisterDelegate(LocationApiDelegate delegate) {
		if (null != delegate) {
			delegates.remove(delegate);
		}
	}	

	@Override
	public void onLocationChanged(Location loc) {
		// Fixes without accuracy are rejected. A fix within 60 s of the stored one, before or
		// after it, must be at least as accurate. Otherwise it is accepted only if newer. With a
		// stored fix at 100 s and 20 m: one at 130 s with 25 m is rejected, one at 200 s is
		// accepted, one at 20 s is rejected.
		boolean acceptable = false;
		if (loc.hasAccuracy()) {
			if (null == this.location) {
				if (loc.getTime() >= timestamp) {
					acceptable = true;
				}
			} else {
				int diff = (int)((loc.getTime() - this.location.getTime()) / 1000);
				if (Math.abs(diff) < 60) {
					if (loc.getAccuracy() <= this.location.getAccuracy()) {
						acceptable = true;
					}
				} else if (diff > 0) {
					acceptable = true;
				}
			}
		}
		if (acceptable) {
			this.location = loc;
			this.outLocation(loc);
			for (LocationApiDelegate delegate : delegates) {
				delegate.locationApiDidUpdateLocation(loc);
			}
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		// Cleared even if the other provider is still registered.
		enabled = false;
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		enabled = true;
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	public void outLocation(Location loc) {
		Debug.out("LocationApi", loc.toString());
	}
	
	/**
	 * Counts the satellites the GPS status reports; 0 before start or after stop.
	 */
	public int numberOfSatellites() {
		int count = 0;
		if (null != locationManager) {
			Iterable<GpsSatellite> satellites = locationManager.getGpsStatus(null).getSatellites();
			for (GpsSatellite sat : satellites) {
				count++;
			}
		}
		return count;
	}
}
