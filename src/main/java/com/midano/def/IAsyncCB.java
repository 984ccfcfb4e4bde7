/*
 * Callback that delivers a reply, tagged with a call ID, as raw parameter bytes.
 */
package com.midano.def;

public interface IAsyncCB {
    void asyncReply(String callID, byte[] params);
}
