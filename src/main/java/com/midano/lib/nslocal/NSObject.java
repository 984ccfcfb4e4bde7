package com.midano.lib.nslocal;

/** Base type of the values kept in an NSDictionary. */
public abstract class NSObject {
}
