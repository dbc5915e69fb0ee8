/*
 * Wraps an Android Location together with the activity label, a random UUID fixed at construction
 * and optional extras. renderJson turns these into the JSON object of one location record, using
 * getTimestamp for the fix time.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TSLocation {
    private final Location location;
    private final String activity;
    /**
     * The UUID is generated once per object, so every render of the same instance carries the same
     * uuid.
     */
    private final String uuid = UUID.randomUUID().toString();
    private JSONObject extras;

    public TSLocation(Context context, Location location, String activity) {
        this.location = location;
        this.activity = activity;
    }

    public void setExtras(JSONObject extras) {
        this.extras = extras;
    }

    public String getUUID() {
        return uuid;
    }

    /**
     * @return the fix's time, ISO-8601 in UTC with milliseconds
     */
    public String getTimestamp() {
        // SimpleDateFormat is not thread-safe, and building one per call shares no state between
        // callers; a fix at epoch millisecond 0 gives 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Without this, the pattern's literal Z would be printed beside local-time digits.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(location.getTime()));
    }

    /**
     * The config argument is not read. The bearing goes out under the key heading, and extras
     * appears only when it has been set.
     */
    public JSONObject renderJson(TSConfig config) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("timestamp", getTimestamp());
        json.put("latitude", location.getLatitude());
        json.put("longitude", location.getLongitude());
        json.put("accuracy", location.getAccuracy());
        json.put("altitude", location.getAltitude());
        json.put("speed", location.getSpeed());
        json.put("heading", location.getBearing());
        json.put("activity", activity);
        if (extras != null) {
            json.put("extras", extras);
        }
        return json;
    }
}
