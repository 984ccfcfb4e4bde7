/*
 * Bit flags for debug and logging options, combined into one long mask with OR and tested with
 * AND.
 */
package com.midano.lib;

public interface Configuration {

    // Debug option bit flags
    long FORCE_DEBUG  = 0x01;
    long LOG_PL       = 0x02;
    long LOG_FDO_RW   = 0x04;
    long LOG_KEYS     = 0x08;
    long LOG_CTAP     = 0x10;
    long LOG_CBOR     = 0x20;
    long LOG_DMP      = 0x40;
    long LOG_INIT     = 0x80;
    long LOG_BLE_RW   = 0x100;
    long LOG_DGB_BLE  = 0x200;
    long LOG_DGB_BLE_FINE = 0x400;

}
