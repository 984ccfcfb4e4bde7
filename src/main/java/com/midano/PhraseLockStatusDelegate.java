package com.midano;

/**
 * Status callbacks of PhraseLock. All are no-ops by default, so implementers override only the
 * ones they need.
 */
public interface PhraseLockStatusDelegate {
    default void delegatePhraseLockConnectError() {}
    default void delegatePhraseLockConnectTimeOut() {}
    default void delegatePhraseLockCurrentConnectionState(int elapsedMs, String state) {}
    default void delegatePhraseLockDidConnect(String s, int a, int b) {}
    default void delegatePhraseLockDidDisconnect() {}
    default void delegateLogging(long mask, String line) {}
    default void delegateReceiveMasterKey(byte keyType, byte[] iv, byte[] key) {}
    default void delegateReceivePLData(byte[] data, int len) {}
    default void delegateReceiveUSBMode(byte mode) {}
    default void delegateSUOTAInstallProgress(double percent) {}
}
