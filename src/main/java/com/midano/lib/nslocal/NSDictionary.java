/*
 * Maps string keys to NSObject values. put wraps a plain string in an NSString, and count and size
 * both give the number of entries.
 */
package com.midano.lib.nslocal;

import java.util.LinkedHashMap;

/** Keeps insertion order; putting an existing key again keeps its position. */
public class NSDictionary extends NSObject {
    private final LinkedHashMap<String, NSObject> map = new LinkedHashMap<>();

    /**
     * A null value is stored as it is, so objectForKey then returns null, just as it does for a
     * missing key.
     */
    public void put(String key, NSObject value) {
        map.put(key, value);
    }

    public void put(String key, String value) {
        map.put(key, new NSString(value));
    }

    public NSObject objectForKey(String key) {
        return map.get(key);
    }

    public int count() {
        return map.size();
    }

    public int size() {
        return map.size();
    }

    public String[] allKeys() {
        return map.keySet().toArray(new String[0]);
    }
}
