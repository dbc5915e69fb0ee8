/*
 * Receives a finished TSLocation from a location request.
 */
package com.dorbefen.locationmanager.location;

public interface TSLocationCallback {
    void onLocation(TSLocation location);
}
