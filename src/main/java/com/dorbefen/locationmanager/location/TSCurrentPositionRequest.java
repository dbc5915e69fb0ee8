package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.ActivityRecognitionService;
import com.dorbefen.locationmanager.LocationService;

public class TSCurrentPositionRequest extends SingleLocationRequest {
    private long maximumAge;

    /**
     * With the default maximumAge of 0 the cache is never consulted.
     */
    protected TSCurrentPositionRequest(Builder builder) {
        super(builder);
        action = 2;
        maximumAge = builder.maximumAge;
        // Answer at once from the last known location when it is recent and accurate enough.
        if (maximumAge > 0) {
            TSLocationManager locationManager = TSLocationManager.getInstance(context);
            Location lastLocation = locationManager.getLastLocation();
            // The checks are inclusive: a fix exactly maximumAge old with accuracy equal to
            // desiredAccuracy still qualifies.
            if ((lastLocation != null) &&
                    (LocationService.locationAge(lastLocation) <= maximumAge) &&
                    (lastLocation.getAccuracy() <= desiredAccuracy)) {
                // Setting samples to zero once the cached fix has been answered.
                samples = 0;
                TSLocation tsLocation = new TSLocation(context, lastLocation, ActivityRecognitionService.getLastActivity());
                if (extras != null) { tsLocation.setExtras(extras); }
                // This callback fires inside the constructor, before build() has returned the
                // request to the caller.
                callback.onLocation(tsLocation);
            }
        }
    }

    public long getMaximumAge() {
        return maximumAge;
    }

    static public class Builder extends SingleLocationRequest.Builder<Builder> {
        private long maximumAge = 0;

        public Builder(Context context) {
            super(context);
        }

        @Override
        public TSCurrentPositionRequest build() {
            return new TSCurrentPositionRequest(this);
        }

        /**
         * Set the maximum age of a reading to return from cache.
         * @param milliseconds Set the maximum age of the cache location.  Defaults to 0.
         */
        public Builder setMaximumAge(Long milliseconds) {
            // The parameter is a boxed Long but the field is a primitive long, so passing null
            // throws a NullPointerException here.
            this.maximumAge = milliseconds;
            return this;
        }
    }
}
