/*
 * Reports whether the GPS or the network location provider is enabled, counting a provider whose
 * query throws as disabled.
 */
package app.core;

import android.content.Context;
import android.location.LocationManager;

public final class LocationChecker {
	
    public Context context;

    /**
     * Leaves context null, so it must be assigned before isLocationEnabled is called.
     */
    public LocationChecker() {

    }

    public LocationChecker(Context context) {
        this.context = context;
    }

    public final boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        try {
        	// Exceptions are swallowed so a failing query for one provider does not hide the state
        	// of the other.
        	gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception ex) {}
        	
        try {
        	networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch (Exception ex) {}
        	
        // Location is considered available when at least one of the providers is enabled
        return gpsEnabled || networkEnabled;
    }
}
