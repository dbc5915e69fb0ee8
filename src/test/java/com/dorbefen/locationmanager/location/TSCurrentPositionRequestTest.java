/*
 * Exercises the current-position request against Robolectric's shadow LocationManager. Each step
 * plants a GPS last fix with a chosen age and accuracy, builds a request with a maximum age and 50
 * m desired accuracy, and records what reaches the callback. A fresh fix within 50 m is answered
 * once with its coordinates and extras. A zero maximum age, a fix older than the maximum and a fix
 * coarser than the desired accuracy each get no answer.
 */
package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.TSConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSCurrentPositionRequestTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<TSLocation> answers = new ArrayList<>();

    /**
     * The age is subtracted from the current time, so a negative age puts the fix time in the
     * future.
     */
    private void setLastFix(long age, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-73.6);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis() - age);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * The built request is discarded, so the assertions rely on a cached answer reaching the
     * callback before build returns.
     */
    private void request(long maximumAge, JSONObject extras) {
        new TSCurrentPositionRequest.Builder(app)
                .setMaximumAge(maximumAge)
                .setDesiredAccuracy(50)
                .setExtras(extras)
                .setCallback(answers::add)
                .build();
    }

    // TSLocationManager keeps the first application it is given, so every case runs in this one test.
    @Test
    public void answersFromTheCacheOnlyWithAFreshAccurateFix() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        setLastFix(1000, 20);
        request(60000L, new JSONObject().put("trip", 7));
        assertEquals(1, answers.size());
        // The answer is rendered to JSON so that its coordinates and extras can be read back.
        JSONObject json = answers.get(0).renderJson(TSConfig.getInstance(app));
        assertEquals(45.5, json.getDouble("latitude"), 0);
        assertEquals(-73.6, json.getDouble("longitude"), 0);
        assertEquals(7, json.getJSONObject("extras").getInt("trip"));

        // The list is emptied so that the three refused cases below can be checked together by a
        // single isEmpty.
        answers.clear();
        // A fix stamped a second ahead of the clock passes any age check, so only the guard on 0 refuses it.
        setLastFix(-1000, 20);
        request(0L, null);
        // The fix is 120 s old against a 60 s limit, so it is too old.
        setLastFix(120000, 20);
        request(60000L, null);
        // The fix is fresh, but 80 m is coarser than the 50 m desired accuracy.
        setLastFix(1000, 80);
        request(60000L, null);
        assertTrue(answers.isEmpty());
    }
}
