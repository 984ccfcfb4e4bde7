package com.midano.lib.ns;

/** A value of an NSDictionary; prints as the value it holds. */
public class NSObject {
    private final Object value;

    NSObject(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
