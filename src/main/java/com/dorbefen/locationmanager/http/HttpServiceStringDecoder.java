package com.dorbefen.locationmanager.http;

// Stands in for the hiding of this package's strings: it decodes nothing and hands back the text it is given.
class HttpServiceStringDecoder {
    /**
     * Null in gives null out; nothing here throws.
     */
    static String decode(String text) {
        return text;
    }
}
