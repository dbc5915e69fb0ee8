/*
 * Keeps one process-wide handle on the system LocationManager and picks the freshest last known
 * fix among the enabled providers.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class TSLocationManager {
    private static TSLocationManager instance = null;

    private final LocationManager locationManager;

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The application context is stored rather than the caller's, so an Activity passed in is not
     * held, and later calls ignore their context argument.
     */
    public static synchronized TSLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TSLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The newest last known fix among the enabled providers.
     * @return Location or null when no provider has one
     */
    public Location getLastLocation() {
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Only a strictly newer fix replaces the current one, so on equal times the provider
            // listed first wins; with gps at 1000 and network at 2000, the network fix is
            // returned.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
