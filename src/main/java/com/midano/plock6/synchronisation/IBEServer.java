package com.midano.plock6.synchronisation;

import com.midano.lib.DDXMLElement;
import com.midano.lib.PLActivity;
import com.midano.lib.nslocal.NSDictionary;

/**
 * Common contract for the backend servers that BESFactory creates from the stored protocol.
 */
public interface IBEServer {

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
     * These static helpers always return null, and a static interface method cannot be overridden
     * by an implementation.
     */
    static String getSubTitleName(NSDictionary serverdef) {
        return null;
    }

    static String getDisplayName(NSDictionary serverdef) {
        return null;
    }

    /**
     * The boolean results below come from each implementation; this interface gives them no fixed
     * meaning.
     */
    boolean rqtGetToken();

    boolean useOffline();

    void fullAllSync(String enterpriseToken);

    void fullSingleSync(String enterpriseToken, NSDictionary entry, DDXMLElement sync, boolean verifyOnly);
    void setSyncState(DDXMLElement sync, String state_id, String dateVal, String text, String err_text, boolean removed);

    boolean supportsPrivateEncrytion();

    boolean hasPrivateSyncUp();
    boolean hasPrivateSyncDown();
    boolean hasExternSyncUp();
    boolean hasFullFeatureAllSync();
    boolean hasFullFeatureSingleSync();

    int getIconIntSync();
    int getIconExtSync();
    int getIcon72();

    void importAllPrivate(String enterpriseToken);
    void exportAllPrivate(String enterpriseToken);
    void importAllExtern(String enterpriseToken);


}
