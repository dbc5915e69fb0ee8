package com.dorbefen.locationmanager.data.database;

// Stands in for the hiding of this package's strings: it decodes nothing and hands back the text it is given.
class ObfuscationKeys {
    /**
     * fetch and prepare both return their argument, so either order round-trips.
     */
    static String fetch(String text) {
        return text;
    }

    static String prepare(String text) {
        return text;
    }
}
