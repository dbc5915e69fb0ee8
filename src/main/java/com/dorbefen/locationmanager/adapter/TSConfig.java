/*
 * Holds one process-wide configuration. getInstance builds it lazily under the class lock, the
 * record limit and sort order are fixed values, and plugin-to-event numbers live in a map that
 * setPluginForEvent fills and getPluginForEvent reads.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class TSConfig {
    private static TSConfig instance = null;

    // -1 keeps every record.
    private final Integer maxRecordsToPersist = -1;
    private final String locationsOrderDirection = "ASC";
    private final Map<String, Integer> pluginEvents = new HashMap<>();

    /**
     * The context is not used: the first call creates the instance and every later call returns
     * that same one.
     */
    public static synchronized TSConfig getInstance(Context context) {
        if (instance == null) {
            instance = new TSConfig();
        }
        return instance;
    }

    public Integer getMaxRecordsToPersist() {
        return maxRecordsToPersist;
    }

    public String getLocationsOrderDirection() {
        return locationsOrderDirection;
    }

    /**
     * The map is keyed by plugin name, so setting the same plugin again replaces its event number.
     */
    public void setPluginForEvent(int event, String plugin) {
        pluginEvents.put(plugin, event);
    }

    public int getPluginForEvent(String plugin) {
        Integer event = pluginEvents.get(plugin);
        // A plugin that was never set yields 0 rather than null.
        return (event != null) ? event : 0;
    }
}
