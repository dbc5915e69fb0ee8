/*
 * Declares the storage contract for location records: persisting a TSLocation or raw JSON, reading
 * records back as LocationModel lists, pruning, destroying, counting, and locking or unlocking
 * records.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.List;

import org.json.JSONObject;

public interface LocationDAO {
    boolean persist(TSLocation model);
    String persist(JSONObject json);
    void prune(int age);
    boolean clear();
    List<LocationModel> all();
    List<LocationModel> allWithLocking(Integer limit);
    LocationModel first();
    void destroyAll(List<LocationModel> models);
    boolean destroy(LocationModel model);
    int count();
    void close();
    boolean unlock();
    boolean unlock(LocationModel model);
    boolean unlock(List<LocationModel> models);
}
