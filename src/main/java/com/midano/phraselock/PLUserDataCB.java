package com.midano.phraselock;

import android.os.ParcelUuid;

/**
 * Asked by PhraseLock for the core data of a key (service UUID, protocol, token); null when the
 * UUID belongs to no known key.
 */
public interface PLUserDataCB {
    byte[] getCoreDataForServiceUUID(ParcelUuid serviceUuid);
}
