package com.dorbefen.locationmanager;

import android.location.Location;

public class LocationService {
    /**
     * @return the fix's age in milliseconds
     */
    public static long locationAge(Location location) {
        // Negative when the fix is stamped ahead of the clock: now 10,000 and fix 11,000 gives
        // -1,000.
        return System.currentTimeMillis() - location.getTime();
    }
}
