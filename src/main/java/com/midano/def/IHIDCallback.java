/*
 * Single-method callback that receives an asynchronous response as raw bytes.
 */
package com.midano.def;

public interface IHIDCallback {
    void asyncHIDResponse(byte[] params);
}
