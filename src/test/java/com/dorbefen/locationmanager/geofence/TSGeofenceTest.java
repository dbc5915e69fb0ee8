/*
 * Tests the geofence builder under Robolectric, which supplies TextUtils. A complete builder keeps
 * every value, while a missing identifier, a zero radius or non-JSON extras each make build throw.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSGeofenceTest {
    /**
     * Each call returns a fresh builder, so a test can change one field without affecting any
     * other case.
     */
    private TSGeofence.Builder home() {
        return new TSGeofence.Builder()
                .setIdentifier("home")
                .setRadius(150f)
                .setLatitude(45.5)
                .setLongitude(-73.6)
                .setNotifyOnEntry(true)
                .setLoiteringDelay(30000)
                .setExtras("{\"floor\":3}");
    }

    @Test
    public void keepsTheValuesOfACompleteGeofence() throws Exception {
        TSGeofence geofence = home().build();
        assertEquals("home", geofence.getIdentifier());
        assertEquals(150f, geofence.getRadius(), 0);
        assertEquals(45.5, geofence.getLatitude(), 0);
        assertEquals(-73.6, geofence.getLongitude(), 0);
        assertTrue(geofence.getNotifyOnEntry());
        assertEquals(30000, geofence.getLoiteringDelay());
        // The extras were given as the text {"floor":3} and come back parsed, so getInt reads 3.
        assertEquals(3, geofence.getExtras().getInt("floor"));
    }

    @Test
    public void refusesAMissingIdentifierANoRadiusAndExtrasThatAreNotJson() {
        // Each line starts from the valid home builder and breaks one field, so the throw can come
        // only from that field's check.
        assertThrows(TSGeofence.Exception.class, () -> home().setIdentifier(null).build());
        assertThrows(TSGeofence.Exception.class, () -> home().setRadius(0).build());
        assertThrows(TSGeofence.Exception.class, () -> home().setExtras("floor 3").build());
    }
}
