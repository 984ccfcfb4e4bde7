/*
 * Wraps a string so it can be kept in an NSDictionary and printed as it is.
 */
package com.midano.lib.nslocal;

public class NSString extends NSObject {
    private final String value;

    NSString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
