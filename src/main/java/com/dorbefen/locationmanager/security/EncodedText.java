package com.dorbefen.locationmanager.security;

// Stands in for the hiding of this package's strings: it decodes nothing and hands back the text it is given.
class EncodedText {
    /**
     * Null in gives null out; nothing here throws.
     */
    static String of(String text) {
        return text;
    }
}
