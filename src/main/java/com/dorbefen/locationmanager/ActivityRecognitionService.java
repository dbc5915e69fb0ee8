package com.dorbefen.locationmanager;

/**
 * lastActivity is always "unknown": nothing in this class ever assigns it.
 */
public class ActivityRecognitionService {
    // Nothing feeds activity detection on these machines, so no activity has been detected.
    private static String lastActivity = "unknown";

    public static String getLastActivity() {
        return lastActivity;
    }
}
