/*
 * Keeps string keys mapped to NSObject values in insertion order. put wraps any value that is not
 * already an NSObject, so objectForKey gives an NSObject, or null for an unknown key.
 */
package com.midano.lib.ns;

import java.util.LinkedHashMap;

public class NSDictionary extends NSObject {
    private final LinkedHashMap<String, NSObject> map = new LinkedHashMap<>();

    public NSDictionary() {
        // The dictionary holds no value of its own, so its inherited toString prints "null" and
        // not its entries.
        super(null);
    }

    public void put(String key, Object value) {
        map.put(key, (value instanceof NSObject) ? (NSObject) value : new NSObject(value));
    }

    public NSObject objectForKey(String key) {
        return map.get(key);
    }

    public int count() {
        return map.size();
    }

    public String[] allKeys() {
        return map.keySet().toArray(new String[0]);
    }
}
