/*
 * Describes a circular geofence and checks it before it can be used. A Builder collects the
 * identifier, radius, centre, the entry, exit and dwell flags, the loitering delay and the extras
 * as raw JSON text. build checks the identifier and radius, parses the extras and hands itself to
 * the private constructor, which copies each value into a final field. Invalid input surfaces as
 * the nested checked Exception.
 */
package com.dorbefen.locationmanager.geofence;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TSGeofence {
    private final String identifier;
    private final float radius;
    private final double latitude;
    private final double longitude;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;

    /**
     * The extras arrive as a separate, already parsed argument because the builder holds them only
     * as a string.
     */
    private TSGeofence(Builder builder, JSONObject extras) {
        identifier = builder.identifier;
        radius = builder.radius;
        latitude = builder.latitude;
        longitude = builder.longitude;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        this.extras = extras;
    }

    public String getIdentifier() { return identifier; }
    public float getRadius() { return radius; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public boolean getNotifyOnEntry() { return notifyOnEntry; }
    public boolean getNotifyOnExit() { return notifyOnExit; }
    public boolean getNotifyOnDwell() { return notifyOnDwell; }
    public int getLoiteringDelay() { return loiteringDelay; }
    public JSONObject getExtras() { return extras; }

    /**
     * This type has the same simple name as java.lang.Exception, so inside this file a bare
     * Exception means this nested type, including in build's throws clause.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    public static class Builder {
        private String identifier;
        private float radius;
        private double latitude;
        private double longitude;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        /**
         * The extras are kept as text until build, so invalid JSON is reported only there.
         */
        private String extras;

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setNotifyOnEntry(boolean notify) {
            this.notifyOnEntry = notify;
            return this;
        }

        public Builder setNotifyOnExit(boolean notify) {
            this.notifyOnExit = notify;
            return this;
        }

        public Builder setNotifyOnDwell(boolean notify) {
            this.notifyOnDwell = notify;
            return this;
        }

        public Builder setLoiteringDelay(int milliseconds) {
            this.loiteringDelay = milliseconds;
            return this;
        }

        /**
         * @param json extras as a JSON object, or null for none
         */
        public Builder setExtras(String json) {
            this.extras = json;
            return this;
        }

        public TSGeofence build() throws Exception {
            // TextUtils.isEmpty is true for both null and "", so both are refused.
            if (TextUtils.isEmpty(identifier)) {
                throw new Exception("A geofence needs an identifier");
            }
            // A radius that was never set stays 0 and is refused, and so is any negative value.
            if (radius <= 0) {
                throw new Exception("A geofence needs a radius above 0: " + identifier);
            }
            try {
                // Null extras give a geofence whose getExtras returns null rather than an empty
                // object; the text {"floor":3} becomes an object whose floor is 3.
                return new TSGeofence(this, (extras != null) ? new JSONObject(extras) : null);
            } catch (JSONException e) {
                // The message names the identifier, but the JSONException is not attached as the
                // cause.
                throw new Exception("Geofence extras are not valid JSON: " + identifier);
            }
        }
    }
}
