/*
 * Declares the contract every sync backend meets, including those BESFactory creates. It covers
 * setup by UUID or from the active server, credential removal, token requests, offline use and
 * full or single-entry sync. It also covers private and external import and export, capability
 * queries and icon resources.
 */
package com.midano.plock6.synchronisation;

import com.midano.lib.DDXMLElement;
import com.midano.lib.PLActivity;
import com.midano.lib.nslocal.NSDictionary;

public interface IBEServer {

    /**
     * Lets a backend ask its screen to redraw after data changed.
     */
    interface IBEServerCB {
        void reloadContentView();
    }

    boolean initBEServerWithUUID(PLActivity parent, String uuid);
    boolean initWithActiveBEServer(PLActivity parent);

    boolean supportsPLSKEY();
    boolean needEnterpriseToken();

    boolean removeCredential(String service);

    String getServerUUID();
    String getUserUUID();

    /**
     * Static interface methods are not inherited, so implementations cannot override this, and the
     * call always returns null.
     */
    static String getSubTitleName(NSDictionary serverdef) {
        return null;
    }

    /**
     * Like getSubTitleName, this static method cannot be overridden and returns null for any
     * definition.
     */
    static String getDisplayName(NSDictionary serverdef) {
        return null;
    }

    boolean rqtGetToken();

    boolean useOffline();

    void fullAllSync(String usb_oi_pidx);

    void fullSingleSync(String usb_oi_pidx, NSDictionary phraseDict, DDXMLElement p4, boolean userAction);
    void setSyncState(DDXMLElement p4, String phrase_lidx, String orig_oi_pidx, String change_ts, String change_ft, boolean active);

    boolean supportsPrivateEncrytion();

    boolean hasPrivateSyncUp();
    boolean hasPrivateSyncDown();
    boolean hasExternSyncUp();
    boolean hasFullFeatureAllSync();
    boolean hasFullFeatureSingleSync();

    int getIconIntSync();
    int getIconExtSync();
    int getIcon72();

    void importAllPrivate(String usb_oi_pidx);
    void exportAllPrivate(String usb_oi_pidx);
    void importAllExtern(String usb_oi_pidx);


}
