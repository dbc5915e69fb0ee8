/*
 * Exposes one shared SLF4J logger and helpers that prefix a message with a level tag, such as
 * "[WARN] low battery"; the helpers only build strings and log nothing.
 */
package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TSLog {
    public static final Logger logger = LoggerFactory.getLogger(TSLog.class);

    public static String ok(String message) {
        return "[OK] " + message;
    }

    public static String info(String message) {
        return "[INFO] " + message;
    }

    public static String warn(String message) {
        return "[WARN] " + message;
    }

    public static String error(String message) {
        return "[ERROR] " + message;
    }
}
