/*
 * PIN request callbacks that default to no-ops, so implementers override selectively.
 */
package com.midano.lib;

public interface IPINCode {
    default void requestCanceledCB(){}
    default void requestForSecurityCB(String inAlertMsg){}
}
