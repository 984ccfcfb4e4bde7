package com.midano.def;

public interface IPLSecurity {

    /**
     * Both callbacks default to no-ops; implementers override only those they need.
     */
    default void accesGranted() {};
    default void accesDenied() {};
}
