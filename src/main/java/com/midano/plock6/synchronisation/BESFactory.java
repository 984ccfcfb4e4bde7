/*
 * Chooses the sync backend implementation from a stored server configuration. Both public lookups
 * fetch a configuration from the database, either the active one or the one with a given UUID.
 * resolveConfiguration then picks the class from its protocol value.
 */
package com.midano.plock6.synchronisation;

import com.midano.lib.DB;
import com.midano.lib.PLActivity;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.nslocal.NSDictionary;

public class BESFactory {

    /**
     * Fetched once when the class initializes, so the application database must be ready before
     * BESFactory is first used.
     */
    private static final DB db = PhraseLockApplication.getDB();

    public static IBEServer getActiveBEServer(PLActivity parent) {
        NSDictionary serverConfig = db.getBackendServerActive();
        return resolveConfiguration(serverConfig, parent);
    }

    public static IBEServer getBEServerbyUUID(String serverUUID, PLActivity parent) {
        NSDictionary serverConfig = db.getBackendServerByUUID(serverUUID);
        return resolveConfiguration(serverConfig, parent);
    }

    private static IBEServer resolveConfiguration(NSDictionary serverConfig, PLActivity parent) {

        if (serverConfig != null) {
            // A configuration is expected to contain a protocol dictionary with a _value_ key.
            NSDictionary protocol = (NSDictionary) serverConfig.objectForKey("protocol");
            String proto_val = protocol.objectForKey("_value_").toString();
            // Matching ignores case, so "ples_v1" also yields BES_PLES_V1. Any other protocol, or
            // no configuration at all, returns null, and callers must check for it.
            if (proto_val.equalsIgnoreCase("PLES_V1")) {
                return new BES_PLES_V1(parent);
            } else if (proto_val.equalsIgnoreCase("PCN_V1")) {
                return new BES_PCN_V1(parent);
            }
        }
        return null;
    }

}
