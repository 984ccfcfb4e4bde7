/*
 * Synchronises locally stored phrases with a REST backend that keeps one JSON record per
 * credential, plus a separate FIDO detail record for each. The inner PcnData class wraps one such
 * JSON record and encrypts or decrypts its string fields with a per-user key. The outer class
 * reads its backend configuration in verifyConfig and keeps a bearer token fresh through
 * updateBearer and rqtGetToken. It maps local P4 elements to and from PcnData records in
 * exportPhraseToJSON and makeDictForImport. A single phrase flows through fullSingleSync,
 * verifySynchronisation and executeSynchronisation; fullAllSync walks the server list one entry
 * per handler message. Every rqt* request needs a prior successful init call, because that call
 * creates mRestX and sets mUrl; each synchronous request leaves its body in mRestX for
 * getSyncRespone.
 */
package com.midano.plock6.synchronisation;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.midano.lib.AESPlnk;
import com.midano.lib.DB;
import com.midano.lib.DDXMLElement;
import com.midano.lib.FC;
import com.midano.lib.PLActivity;
import com.midano.lib.PLAlertBuilder;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.PhraseX;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.plock6.R;
import com.midano.plock6.setup.BESKey;
import com.midano.plock6.worker.DisplayPXDiff;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Backend adapter bound to one configured server. It also receives the result of the DisplayPXDiff
 * dialog through the launcher registered in the constructor. Its fields hold the configuration,
 * the bearer token and the cursor of a running full sync, so a single instance should drive one
 * sync at a time.
 */
public class BES_PCN_V1 implements IBEServer , DisplayPXDiff.ILDataDiffDelegate
{
    /**
     * Shared handle obtained once from the application and used for every local read and write in
     * this class, including inside the inner PcnData.
     */
    private static final DB db = PhraseLockApplication.getDB();
    /**
     * Set only by verifyConfig from the device section of the server configuration; sent as the
     * uuid header when a token is requested.
     */
    private String mDeviceUUID;
    private String mUserUUID;
    /**
     * Passed to BESKey as the server UUID for every per-user key lookup and written into P4 data
     * by setSyncState.
     */
    private String mServerUUID;

    /**
     * Holds one parsed backend credential record and the optional AES key built from the user's
     * server key. Every accessor first checks the shape of the stored value and returns a neutral
     * result on a mismatch, so callers never see a JSON exception.
     */
    private class PcnData
    {
        /**
         * Null when parsing failed; every getter then returns null, -1 or false and every setter
         * does nothing.
         */
        private JSONObject mJsonObj;
        /**
         * Null means no private encryption: reads return the stored strings unchanged and writes
         * store plain text.
         */
        private AESPlnk mAesKey;

        /**
         * Used on export: jsCont is normally the empty PCN_CRED_CONTAINER template, and skey is
         * the user's server key or null when the phrase is not privately encrypted.
         */
        public void initWithSkey(String jsCont, DDXMLElement skey)
        {
            try {
                mJsonObj = new JSONObject(jsCont);
            } catch (Exception e) {
                if(DB.DBGEN ) Log.d(DB.DBGLEVEL,"EXCEPTION BES_PCN_V1::PcnData::initWithSkey: " + e.getMessage());
            }
            if ( skey != null ) {
                mAesKey = new AESPlnk(skey);
            }
        }

        /**
         * Used on import: the key is not passed in but looked up from the record's own plain
         * useruuid field, together with the given backend UUID.
         */
        public void initSkeyFromRecord(String besUUID, String jsCont )
        {
            try {
                mJsonObj = new JSONObject(jsCont);
            } catch (Exception e) {
                if(DB.DBGEN ) Log.d(DB.DBGLEVEL,"EXCEPTION BES_PCN_V1::PcnData::initSkeyFromRecord: " + e.getMessage());
            }
            String useruuid = getValue(USERUUID, false);
            // Without a backend UUID or user UUID the record stays parsed but keyless, so later
            // encrypted reads return the raw stored strings.
            if ( besUUID == null || besUUID.length() <= 0  || useruuid == null || useruuid.length() <= 0 ) return;
            DDXMLElement skey = BESKey.getBESUserSkeyByUUID(besUUID,useruuid);
            if ( skey != null ) {
                mAesKey = new AESPlnk(skey);
            }
        }

        /**
         * Reads a top-level string field and decrypts it from base64 only when decryptV1 is set
         * and a key exists. A missing key makes JSONObject.get throw, which is caught and yields
         * null, as does a non-string value or a failing decryption.
         */
        public String getValue(String k1, boolean decryptV1)
        {
            if ( mJsonObj == null ) return null;
            try {
                Object v1 = mJsonObj.get(k1);
                if ( v1 == null ) return null;
                // Only an exact String class passes, so a numeric or nested value stored under a
                // string key reads as null rather than as its text.
                if ( !v1.getClass().equals(String.class) ) return null;
                // When decryption is requested but no key exists, the stored value is returned as
                // it is; with an unencrypted origin record that is the plain text.
                if ( decryptV1) {
                    if ( mAesKey != null ) {
                        return mAesKey.decryptStringFromB64((String)v1);
                    }
                }
                return (String)v1;
            } catch (Exception e) {
                if(DB.DBGEN ) Log.d(DB.DBGLEVEL,"EXCEPTION BES_PCN_V1::PcnData::getValue(k1,..): " + e.getMessage());
            }
            return null;
        }

        /**
         * Same rules as the one-key variant, applied to field k2 inside the nested object k1, for
         * example FIDO then FIDO_TOKEN; a k1 that is not a JSON object gives null.
         */
        public String getValue(String k1, String k2, boolean decryptV2)
        {
            if ( mJsonObj == null ) return null;
            try {
                Object v1 = mJsonObj.get(k1);
                if (v1 == null || !v1.getClass().equals(JSONObject.class)) return null;
                JSONObject val1 = (JSONObject)v1;
                Object v2 = val1.get(k2);
                if (v2 == null ||!v2.getClass().equals(String.class)) return null;
                if ( decryptV2 ) {
                    if ( mAesKey != null ) {
                        return mAesKey.decryptStringFromB64((String)v2);
                    }
                }
                return (String)v2;
            } catch (Exception e) {
                if(DB.DBGEN ) Log.d(DB.DBGLEVEL,"EXCEPTION BES_PCN_V1::PcnData::getValue(k1,k2,..): " + e.getMessage());
            }
            return null;
        }

        /**
         * Returns -1 for a missing object, missing field or a value whose class is not exactly
         * Integer. A parsed value such as 1.5 becomes a Double and also yields -1, which callers
         * cannot tell apart from a stored -1.
         */
        public int getIntValue(String k1, String k2)
        {
            if ( mJsonObj == null ) return -1;
            try {
                Object v1 = mJsonObj.get(k1);
                if (v1 == null || !v1.getClass().equals(JSONObject.class)) return -1;
                JSONObject val1 = (JSONObject)v1;
                Object v2 = val1.get(k2);
                if (v2 == null ||!v2.getClass().equals(Integer.class)) return -1;
                return (Integer) v2;
            } catch (Exception e) {
                if(DB.DBGEN ) Log.d(DB.DBGLEVEL,"EXCEPTION BES_PCN_V1::PcnData::getValue(k1,k2,..): " + e.getMessage());
            }
            return -1;
        }

        /**
         * A missing flag reads as false, so a record without operation.private is treated as not
         * privately encrypted by makeDictForImport.
         */
        public boolean getBoolValue(String k1, String k2)
        {
            if ( mJsonObj == null ) return false;
            try {
                Object v1 = mJsonObj.get(k1);
                if (v1 == null || !v1.getClass().equals(JSONObject.class)) return false;
                JSONObject val1 = (JSONObject)v1;
                Object v2 = val1.get(k2);
                if (v2 == null ||!v2.getClass().equals(Boolean.class)) return false;
                return (boolean) v2;
            } catch (Exception e) {
                if(DB.DBGEN ) Log.d(DB.DBGLEVEL,"EXCEPTION BES_PCN_V1::PcnData::getBoolValue(k1,k2,..): " + e.getMessage());
            }
            return false;
        }

        /**
         * Overwrites a top-level string field, but only if that key already holds a String. Fields
         * absent from the container template are therefore never created, so the template decides
         * which keys an export can carry.
         */
        public void setValue(String k1, String value, boolean encryptedV1)
        {
            if ( mJsonObj == null ) return;
            try {
                Object v1 = mJsonObj.get(k1);
                if (v1 == null || !v1.getClass().equals(String.class)) return;
                // Null or empty input is stored as the empty string without encryption, even when
                // encryptedV1 is set, so an empty field never carries ciphertext.
                if ( value == null || value.length() == 0 ) {
                    mJsonObj.put(k1,"");
                    return;
                }
                // Without a key the encrypted flag is ignored and the plain value falls through to
                // the unencrypted put below.
                if ( encryptedV1  ) {
                    if ( mAesKey != null ) {
                        mJsonObj.put(k1,mAesKey.encryptStringToB64(value));
                        return;
                    }
                }
                mJsonObj.put(k1,value);
                return;
            } catch (Exception e) {
                if(DB.DBGEN ) Log.d(DB.DBGLEVEL,"EXCEPTION BES_PCN_V1::PcnData::setValue(k1,..): " + e.getMessage());
            }
            return ;
        }

        /**
         * Nested variant of setValue with the same rules: k1 must hold an object and k2 must
         * already hold a string.
         */
        public void setValue(String k1, String k2, String value,  boolean encryptedV2)
        {
            if ( mJsonObj == null ) return;
            try {
                Object v1 = mJsonObj.get(k1);
                if (v1 == null || !v1.getClass().equals(JSONObject.class)) return ;
                JSONObject val1 = (JSONObject)v1;
                Object v2 = val1.get(k2);
                if (v2 == null ||!v2.getClass().equals(String.class)) return ;
                if ( value == null || value.length() == 0 ) {
                    val1.put(k2,"");
                    return;
                }
                if ( encryptedV2 ) {
                    if ( mAesKey != null ) {
                        val1.put(k2,mAesKey.encryptStringToB64(value));
                        return;
                    }
                }
                val1.put(k2,value);
                return;
            } catch (Exception e) {
                if(DB.DBGEN ) Log.d(DB.DBGLEVEL,"EXCEPTION BES_PCN_V1::PcnData::setValue(k1,k2,..): " + e.getMessage());
            }
            return ;
        }

        /**
         * Writes only where the template already holds an Integer, which holds for fido.counter,
         * otp.len and otp.intv because they start as 0.
         */
        public void setIntValue(String k1, String k2, int value)
        {
            if ( mJsonObj == null ) return;
            try {
                Object v1 = mJsonObj.get(k1);
                if (v1 == null || !v1.getClass().equals(JSONObject.class)) return ;
                JSONObject val1 = (JSONObject)v1;
                Object v2 = val1.get(k2);
                if (v2 == null ||!v2.getClass().equals(Integer.class)) return ;
                val1.put(k2,value);
                return;
            } catch (Exception e) {
                if(DB.DBGEN ) Log.d(DB.DBGLEVEL,"EXCEPTION BES_PCN_V1::PcnData::setIntValue(k1,k2,..): " + e.getMessage());
            }
            return ;
        }

        /**
         * Writes only where a Boolean already exists; in the template that is operation.private
         * alone.
         */
        public void setBoolValue(String k1, String k2, boolean value)
        {
            if ( mJsonObj == null ) return;
            try {
                Object v1 = mJsonObj.get(k1);
                if (v1 == null || !v1.getClass().equals(JSONObject.class)) return ;
                JSONObject val1 = (JSONObject)v1;
                Object v2 = val1.get(k2);
                if (v2 == null ||!v2.getClass().equals(Boolean.class)) return ;
                val1.put(k2,value);
                return;
            } catch (Exception e) {
                if(DB.DBGEN ) Log.d(DB.DBGLEVEL,"EXCEPTION BES_PCN_V1::PcnData::setIntValue(k1,k2,..): " + e.getMessage());
            }
            return ;
        }


        /**
         * Serialises the current state of the record; null only when the initial parse failed.
         */
        public String makeJSONForExport()
        {
            if ( mJsonObj != null )
                return mJsonObj.toString();
            return null;
        }

        /**
         * Builds a new P4 element from the record, re-encrypting the secrets with the local
         * usbKey. The origin record's private flag is read first, because it decides whether the
         * stored strings are ciphertext at all. For example, a record with private=false and
         * p1="abc" keeps "abc" even when a user key was found.
         */
        public DDXMLElement makeDictForImport(AESPlnk usbKey)
        {
            boolean orig_privateenc = getBoolValue(OPERATION,OPS_PRIV_ENC);
            if ( !orig_privateenc ) {
                mAesKey = null;         /* Origin system has no private key --> universal password */
            }
            String p1 = getValue(P1,true);
            String p2 = getValue(P2,true);
            String p3 = getValue(P3,true);
            String link = getValue(LINK,true);
            String useruuid = getValue(USERUUID,false);
            String fidotoken = getValue(FIDO,FIDO_TOKEN,true);
            String fidopin = getValue(FIDO,FIDO_PIN,true);
            String otpbase = getValue(OTP,OTP_BASE,true);

            // The last argument is an empty string; the flags below are applied to the new element
            // after creation.
            DDXMLElement p4 = PhraseX.makeNewP4(usbKey,p1,p2,p3,link,"");
            PhraseX.setPrivateEncrytion(p4,orig_privateenc);
            if ( useruuid != null ) {
                PhraseX.setUserUUID(p4,useruuid);
            }
            PhraseX.setSyncActive(p4,true);

            // OTP is marked active only when a non-empty base secret was read; len and intv from
            // the record are not used here.
            if ( otpbase != null && otpbase.length() > 0 ) {
                PhraseX.setOTPTimerType(p4);
                PhraseX.setOTPSecretCode(usbKey,p4,otpbase);
                PhraseX.setOTPActive(p4,true);
            }
            else {
                PhraseX.setOTPActive(p4,false);
            }

            // FIDO is marked active only when token and pin are both non-empty; one of them alone
            // deactivates it.
            if ( fidotoken != null && fidotoken.length() > 0 && fidopin != null && fidopin.length() > 0 ) {
                PhraseX.setFidoToken(usbKey,p4,fidotoken);
                PhraseX.setFidoPin(usbKey,p4,fidopin);
                PhraseX.setFidoActivation(p4,true);
            }
            else {
                PhraseX.setFidoActivation(p4,false);
            }


            return p4;
        }

        /**
         * Returns null, meaning nothing to send, for a null credUUID or empty LData. Otherwise it
         * returns the PCN_FIDO_CREDS_DMP text with the MD5 in upper case and the data either
         * encrypted or only base64 encoded, depending on key and flag.
         */
        String makeJSONForFidoCredsDump(String credUUID,String LData,boolean privateenc )
        {
            if ( credUUID == null ) {
                return null;
            }
            if ( LData != null && LData.length() > 0 ) {
                // The MD5 is taken over the plain dump before encryption, so it describes the
                // content and not the transported form.
                String md5s = DB.makeMD5(LData).toUpperCase();
                String b64s = null;
                if ( mAesKey != null && privateenc ) b64s = mAesKey.encryptStringToB64(LData);
                else b64s = AESPlnk.b64encode2String(LData);

                return String.format(PCN_FIDO_CREDS_DMP,credUUID,md5s,b64s);
            }
            return null;
        }

    };

    /**
     * JSON field names of a backend credential record. They are instance fields, not constants,
     * and must match the keys in PCN_CRED_CONTAINER for the guarded setters to write them.
     */
    String CREDUUID = "creduuid";
    String USERUUID = "useruuid";
    String SERVERUUID = "serveruuid";
    String CREDNAME = "name";
    String P1 = "p1";
    String P2 = "p2";
    String P3 = "p3";
    String LINK = "link";
    String FIDO = "fido";
    String FIDO_TOKEN = "token";
    String FIDO_PIN = "pin";
    String FIDO_COUNTER = "counter";
    String OPERATION = "operation";
    String OPS_PRIV_ENC = "private";
    String OPS_FDO_CRED_HS = "fidocredshash";
    String OTP = "otp";
    String OTP_LEN = "len";
    String OTP_INTV = "intv";
    String OTP_BASE = "base";

    String FLAGS = "flags";
    String RIGHTS = "rights";

    /**
     * Empty record template loaded into PcnData before each export. Its value types fix what the
     * setters accept: strings for the top-level fields and fido.token, fido.pin and otp.base;
     * integers for counter, len and intv; a boolean for operation.private.
     */
    String PCN_CRED_CONTAINER = "{\"creduuid\": \"\",\"useruuid\": \"\",\"name\": \"\",\"p1\": \"\",\"p2\": \"\",\"p3\": \"\",\"link\": \"\",\"fido\": {\"token\": \"\",\"pin\": \"\",\"counter\": 0},\"operation\": { \"private\": false, \"fidocredshash\": \"\" }, \"otp\": {\"len\": 0,\"intv\": 0,\"base\": \"\"}}}";
    /**
     * Format of the FIDO detail body: the credential UUID becomes the single top-level key, and
     * importFidoCredentials looks the record up under that key. The values are inserted without
     * JSON escaping.
     */
    String PCN_FIDO_CREDS_DMP = "{ \"%s\": { \"version\": \"v1\",  \"md5\": \"%s\",  \"dmp\": \"%s\" }}";

    /**
     * Wait time in milliseconds passed to every synchronous RestX read.
     */
    int SYNCHRON_WAIT_TIME_MS = 2000;
    int HTTP_OK = 200;

    /* class member */
    PLActivity mActivty;
    /**
     * Set by the init methods when the activity implements the callback interface; null otherwise,
     * in which case view reloads are skipped.
     */
    IBEServer.IBEServerCB mIBEServerCB ;
    String mServername;
    String mPassPhrase;
    /**
     * Base URL from the configuration; every request path is appended to it directly, so it must
     * not end with a slash.
     */
    String mUrl;
    /**
     * Complete Authorization header value, already prefixed with "Bearer ", set by rqtGetToken.
     */
    String mBearer;

    /**
     * Created by fullAllSync; until then invokeNextSynchronisationAction does nothing, so single
     * syncs that call it have no follow-up step.
     */
    private Handler itemListHandler = null;
    /**
     * Cursor over the list returned by the backend: mJSCredIdx is the index of the next entry the
     * handler processes.
     */
    JSONArray mJSCredList;
    int mJSCredIdx;
    /**
     * Reassigned by exportPhraseToJSON, executeSynchronisation and fullAllSync, so it only
     * reflects the most recent record handled.
     */
    PcnData pcnData;

    /**
     * Expiry of the current bearer in seconds since the epoch; 0 forces a new token on the next
     * request.
     */
    long mBearerAge = 0;
    /**
     * Null until verifyConfig succeeds. Synchronous requests leave their response in it, and the
     * caller reads it with getSyncRespone.
     */
    RestX mRestX;

    /**
     * Context of the last fullSingleSync call, read later by the activation dialog in
     * verifySynchronisation and by the diff dialog launch.
     */
    String mUsb_oi_pidx ;
    DDXMLElement mP4;
    NSDictionary mPhraseDict;
    AESPlnk mAesKey;

    /**
     * Launches the DisplayPXDiff dialog; its result code decides whether the
     * returned data are imported or exported.
     */
    private ActivityResultLauncher<Intent> launchSynchronisation = null;

    /**
     * The launcher must be registered while the activity is being created, because AndroidX
     * rejects registerForActivityResult once the activity has started. With a null activity no
     * launcher exists.
     */
    public BES_PCN_V1(PLActivity ac )
    {
        mActivty = ac;

        if ( mActivty != null ) {
            launchSynchronisation = mActivty.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                    (ActivityResult result) -> {
                        Intent data = result.getData();
                        // A result without data is ignored, whatever its code; the import and
                        // export branches need the extras of this intent.
                        if (data != null) {
                            switch(result.getResultCode())
                            {
                                case DisplayPXDiff.DIFFPX_IMPORT:
                                    // Passing the intent with null arguments makes importLData and
                                    // exportLData read the phrase index and P4 XML from the
                                    // extras.
                                    importLData(data,null,null,null);
                                    break;

                                case DisplayPXDiff.DIFFPX_EXPORT:
                                    exportLData(data,null,null,null);
                                    break;

                                case DisplayPXDiff.DIFFPX_ABORT:
                                    Log.d(DB.DBGLEVEL,"DisplayPXDiff.DIFFPX_ABORT");
                                    break ;

                                case DisplayPXDiff.DIFFPX_CONTINUE:
                                    break ;

                                default: Log.d(DB.DBGLEVEL,"DisplayPXDiff...Unknown");
                            }
                        }
                    }
            );
        }
    }

    @Override
    public int getIcon72() {
        return R.drawable.nextmin;
    }

    @Override
    public int getIconExtSync() {
        return R.drawable.nextmin_sync;
    }

    @Override
    public int getIconIntSync() {
        return R.drawable.nextmin_sync;
    }

    @Override
    public boolean hasExternSyncUp() {
        return false;
    }

    @Override
    public void exportAllPrivate(String usb_oi_pidx) {

    }

    @Override
    public void importAllExtern(String usb_oi_pidx) {

    }

    @Override
    public void importAllPrivate(String usb_oi_pidx) {

    }

    @Override
    public boolean supportsPrivateEncrytion()
    {
        return true ;    /* Private Encrytion shall be used */
    }

    @Override
    public boolean hasPrivateSyncUp() {
        return false;
    }

    @Override
    public boolean hasPrivateSyncDown() {
        return false;
    }

    @Override
    public boolean needEnterpriseToken() {
        return false;
    }

    @Override
    public boolean useOffline() {
        return true;
    }

    /**
     * Reports success without sending any request to the backend.
     */
    @Override
    public boolean removeCredential(String usb_oi_pidx ) {
        return true;
    }

    @Override
    public boolean hasFullFeatureSingleSync() {
        return true;
    }

    @Override
    public boolean hasFullFeatureAllSync() { return true; }

    @Override
    public String getServerUUID() {
        return mServerUUID ;
    }

    @Override
    public String getUserUUID() {
        return mUserUUID ;
    }

    @Override
    public boolean supportsPLSKEY() {
        return false;
    }

    /**
     * Decodes the base64 JSON stored under configData and loads the device section into the
     * identity and connection fields. Any missing key makes getJSONObject or getString throw,
     * which is caught and gives false. Fields already assigned keep their new values even when a
     * later check fails.
     */
    public boolean verifyConfig(NSDictionary serverConfig)
    {
        String configB64 = null;
        if ( serverConfig  == null ) return false;

        NSDictionary configData = (NSDictionary) serverConfig.objectForKey("configData");
        configB64 = DB.getDictStringValue(configData,"_value_");
        if ( configB64 == null ) return false;
        String configJson = AESPlnk.b64decode2String(configB64);
        if ( configJson == null ) {
            return false;
        }
        try {
            JSONObject jsonObj = new JSONObject(configJson);
            JSONObject jsonDevice = jsonObj.getJSONObject("device");
            if ( jsonDevice != null ){
                mServerUUID = jsonDevice.getString("nmuuid");
                mDeviceUUID = jsonDevice.getString("uuid");
                mUserUUID = jsonDevice.getString("useruuid");
                mServername = jsonDevice.getString("nmname");
                mPassPhrase = jsonDevice.getString("passphrase");
                mUrl = jsonDevice.getString("url");
                if ( mServerUUID == null || mServerUUID.length() < 0 ) {
                    return false;
                }
                if ( mDeviceUUID == null || mDeviceUUID.length() < 0 ) {
                    return false;
                }
                if ( mUserUUID == null || mUserUUID.length() < 0 ) {
                    return false;
                }
                if ( mServername == null || mServername.length() < 0 ) {
                    return false;
                }
                // An empty passphrase is rejected because it is the only credential rqtGetToken
                // sends next to the device UUID.
                if ( mPassPhrase == null || mPassPhrase.length() <= 0 ) {
                    return false;
                }
                if ( mUrl == null || mUrl.length() < 0 ) {
                    return false;
                }
                // A fresh RestX per successful verification; it is what makes all later requests
                // possible.
                mRestX = new RestX();

                return true;
            }
        } catch (Exception e) {
            Log.d(DB.DBGLEVEL,"Exception in BES_PCN_V1::initBEServer: " + e.getMessage());
        }
        return false;
    }

    /**
     * Reuses the token until its expiry, otherwise fetches a new one. For example, at now=1000 s
     * with age 0 a token is requested and the age becomes 2800, so calls until 2800 s skip the
     * request. Any failure resets the age to 0, so the next call retries, and shows an alert.
     */
    private boolean updateBearer()
    {
        // The value is in seconds despite the variable name, which matches the 1800 s lifetime
        // added below.
        long curTimeMs = System.currentTimeMillis() / 1000L;
        if ( mBearerAge < curTimeMs ) {
            // The expiry is set before the request; on failure the code below clears it again.
            mBearerAge = curTimeMs+1800L ;
            if ( rqtGetToken() ) return true;
        }
        else {
            return true;
        }
        mBearerAge = 0L;
        new PLAlertBuilder(mActivty)
                .setTitle(mActivty.mTx.item("PHRASE_LOCK_NAME"))
                .setMessage(mActivty.mTx.item("BES_CONNECTION_TEST_ERROR"))
                .setPositiveButton("Ok",null)
                .create()
                .show();
        return false;
    }

    /**
     * Shows the abort dialog. Its abort button only reloads the content view through the callback
     * and does not stop running requests. Exceptions are swallowed, so a sync proceeds without a
     * dialog.
     */
    void StartIdle()
    {
        try {
            mActivty.startIdleAbortDlg(0, mActivty.mTx.item("_IDLE_PLS_BE_PATIENT_", null), mActivty.mTx.item("ABORT", null),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if ( mIBEServerCB != null ) {
                                mIBEServerCB.reloadContentView();
                            }
                        }
                    }
            );
        } catch (Exception e) {
        }
    }

    void StopIdle()
    {
        try {
            mActivty.stopIdleAbortDlg();
        } catch (Exception e) {
        }
    }

    /**
     * Updates the dialog title with the entry name during fullAllSync; a null name is passed on as
     * it is.
     */
    protected void updateIdleMessage(String message )
    {
        try {
            if ( mActivty.mIdleAbortDlg != null ) {
                mActivty.mIdleAbortDlg.setTitle(message);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posts an empty message to the fullAllSync handler, which then processes the next list entry
     * on the main thread.
     */
    protected void invokeNextSynchronisationAction(){
        if (itemListHandler != null) { itemListHandler.sendMessage(itemListHandler.obtainMessage());}
    }

    /**
     * Uploads the local FIDO credential list of a phrase to the backend record identified by its
     * p5 value. The dump is encrypted only when the phrase is privately encrypted and a server key
     * exists for its user; otherwise it is only base64 encoded. Returns the HTTP status, or 200
     * when there is nothing to send.
     */
    public int exportFidoCredentials(NSDictionary phraseNSDict, DDXMLElement p4)
    {
        String usb_oi_pidx = DB.getDictStringValue((NSDictionary) phraseNSDict.objectForKey("usb_oi_pidx"), "_value_");
        String active_phrase_lidx = DB.getDictStringValue((NSDictionary) phraseNSDict.objectForKey("lidx"), "_value_");
        String p5s = DB.getDictStringValue((NSDictionary) phraseNSDict.objectForKey("p5"), "_value_");

        String usruuid = PhraseX.getUserUUID(p4);
        DDXMLElement skey = null;
        // The skey is looked up only under private encryption; otherwise PcnData gets no key and
        // the dump stays unencrypted.
        if ( usruuid != null && PhraseX.isPrivateEncrytion(p4)) {
            skey = BESKey.getBESUserSkeyByUUID(mServerUUID, usruuid);
        }
        PcnData pcnData = new PcnData();
        pcnData.initWithSkey(PCN_CRED_CONTAINER,skey);
        AESPlnk uKey = AESPlnk.getCorrectAesKeyForPhrase(mActivty,active_phrase_lidx, false);
        String fidocreds = db.dumpCredList_V3(uKey,usb_oi_pidx,p5s);
        // Always true, so the choice of encryption in makeJSONForFidoCredsDump depends only on
        // whether a key was found above.
        boolean privateenc = true;
        String fidocredsjs = pcnData.makeJSONForFidoCredsDump(p5s, fidocreds, privateenc);
        // An empty credential list counts as success, so callers checking for 200 do not report an
        // error for phrases without FIDO credentials.
        if (fidocredsjs == null ) return HTTP_OK;
        int status = rqtPutFIDOCredentials(p5s,fidocredsjs,null);
        if ( status == HTTP_OK ) {
            // The response body is read and discarded.
            mRestX.getSyncRespone();
        }
        return status;
    }

    /**
     * Downloads the FIDO detail for p5s, decodes it and stores each contained CRED element through
     * db.storeResidentKeyRecord. The HTTP status is returned even when parsing or storing fails
     * afterwards; such failures are only logged.
     */
    public int importFidoCredentials(String p5s, DDXMLElement p4 )
    {
        int status = rqtGetFIDOCredentials(p5s, null);
        if ( status == HTTP_OK ) {
            String fidocreds = mRestX.getSyncRespone();
            if ( fidocreds != null && fidocreds.length() > 0 )
            {
                try {
                    JSONObject jsonFidoCreds = new JSONObject(fidocreds);
                    // getJSONObject throws when the response has no entry for p5s, which ends in
                    // the catch below without storing anything.
                    JSONObject jsRecord = jsonFidoCreds.getJSONObject(p5s);
                    if ( jsRecord != null ) {
                        String version = jsRecord.getString("version");
                        String md5 = jsRecord.getString("md5");
                        String base64s = jsRecord.getString("dmp");
                        if ( base64s != null ) {
                            String decodedLData = null;
                            String usruuid = PhraseX.getUserUUID(p4);
                            // The key is looked up as on export: only for a privately encrypted
                            // phrase that has a user UUID.
                            if (usruuid != null && PhraseX.isPrivateEncrytion(p4)) {
                                DDXMLElement skey = BESKey.getBESUserSkeyByUUID(mServerUUID, usruuid);
                                if ( skey != null) {
                                    AESPlnk aesKey = new AESPlnk(skey);
                                    decodedLData = aesKey.decryptStringFromB64(base64s);
                                }
                            }
                            // Falls back to plain base64 decoding when there is no key or
                            // decryption gave null, which covers records exported without private
                            // encryption.
                            if ( decodedLData == null) {
                                decodedLData = AESPlnk.b64decode2String(base64s);
                            }
                            if ( decodedLData != null && decodedLData.length() > 0 ) {
                                // The dump may hold several sibling CRED elements; wrapping them
                                // gives one root element so the XML can be parsed as a single
                                // document.
                                String XMLData = String.format("<roo>%s</roo>",decodedLData);
                                DDXMLElement root = DDXMLElement.initWithXMLString(XMLData);
                                if ( root != null ) {

                                    if ( root != null ) {
                                        NodeList all_cred = root.getElementsByTagName("CRED");

                                        if ( all_cred != null ) {
                                            int num_cred = all_cred.getLength();
                                            for ( int i = 0; i < num_cred; i++ ) {
                                                Node o = all_cred.item(i);
                                                DDXMLElement el = new DDXMLElement(o);

                                                // Missing child elements are read as empty strings,
                                                // so an incomplete CRED is still stored with empty
                                                // fields.
                                                String credUUID = el.firstElementStringValue("credUUID", "");
                                                String credDomain = el.firstElementStringValue("credDomain", "");
                                                String credName = el.firstElementStringValue("credName", "");
                                                String  accountid = el.firstElementStringValue("userid", "");
                                                String  account_name = el.firstElementStringValue("uname", "");
                                                String  account_domain = el.firstElementStringValue("dname", "");
                                                String  rph = el.firstElementStringValue("rpidhash", "");
                                                String  cridhash = el.firstElementStringValue("cridhash", "");
                                                String residentkey = el.firstElementStringValue("residentkey", "");
                                                String privkey = el.firstElementStringValue("privkey", "");
                                                db.storeResidentKeyRecord(credUUID,credDomain,credName,account_name,accountid,account_domain,rph,cridhash,residentkey,privkey);
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }

                } catch (Exception e) {
                    if(DB.DBGEN ) Log.d(DB.DBGLEVEL,"EXCEPTION(2) BES_PCN_V1::importFidoCredentials: " + e.getMessage());
                }
            }


        }
        return status;
    }


    /**
     * Called in two ways: from the diff dialog result with an intent carrying PHRASELIDX, P4CUR
     * and P4IMP, or directly with the phrase dictionary and both P4 elements. The p5 value of the
     * phrase names the backend record whose FIDO detail is imported after a successful merge.
     */
    @Override
    public void importLData(Intent data, NSDictionary phraseNsDict, DDXMLElement p4Cur, DDXMLElement p4Imp)
    {
        // Merges the imported P4 data into the current ones and saves the result
        String p5c = null;
        String lidx = null;
        // With an intent the P4 arguments are replaced by the XML sent back by the dialog, so the
        // user's choices there are what gets merged.
        if ( data != null ) {
            lidx = data.getStringExtra("PHRASELIDX");
            String p4CurVal = new String(data.getByteArrayExtra("P4CUR"));
            String p4ImpVal = new String(data.getByteArrayExtra("P4IMP"));
            p4Cur = DDXMLElement.initWithXMLString(p4CurVal);
            p4Imp = DDXMLElement.initWithXMLString(p4ImpVal);

        }
        else {
            lidx = DB.getDictStringValue((NSDictionary) phraseNsDict.objectForKey("lidx"), "_value_");
        }
        p5c = db.getPhraseUUIDByLidx(lidx);

        if(p4Cur == null || p4Imp == null)
            return;

        // The current P4 is marked as synchronised and saved before the merge, so the sync flags
        // persist even when the merge returns null.
        setSyncState(p4Cur, lidx, null,null,null, true );
        // The import is first aligned to the current P4 structure. Only then does mergeImport get
        // both elements, using the key of the phrase at lidx.
        p4Imp = PhraseX.homogeniziseInputWithCurrent(p4Cur,p4Imp);
        DDXMLElement merge = PhraseX.mergeImport(AESPlnk.getCorrectAesKeyForPhrase(mActivty,lidx, false),p4Cur, p4Imp);
        if ( merge != null ) {
            // Integer.parseInt throws on a non-numeric lidx. In that case the merge is not saved
            // and the FIDO import is skipped.
            PhraseX.saveP4ByLidx(merge, Integer.parseInt(lidx)) ;
            importFidoCredentials(p5c,merge);
        }
        // The view is reloaded in every case where both P4 elements were present, whether or not
        // the merge succeeded.
        if ( mIBEServerCB != null ) mIBEServerCB.reloadContentView();
    }

    /**
     * Sends the local P4 of a phrase as an update to its backend record, then uploads its FIDO
     * credentials, and reports both results in one alert. With an intent the phrase dictionary is
     * reloaded from the index it carries, since the dialog result only contains the index and XML.
     */
    @Override
    public void exportLData(Intent data, NSDictionary phraseNsDict, DDXMLElement localP4Data, DDXMLElement syncExternData)
    {
        String lidx = null;
        if ( data != null ) {
            lidx = data.getStringExtra("PHRASELIDX");
            String p4CurVal = new String(data.getByteArrayExtra("P4CUR"));
            localP4Data = DDXMLElement.initWithXMLString(p4CurVal);
            // A non-numeric PHRASELIDX makes Integer.parseInt throw here, before any request is
            // sent.
            phraseNsDict  = db.dumpPhraseByLidx(Integer.parseInt(lidx)) ;
        }
        String usb_oi_pidx = DB.getDictStringValue((NSDictionary) phraseNsDict.objectForKey("usb_oi_pidx"), "_value_");
        String p5s = DB.getDictStringValue((NSDictionary) phraseNsDict.objectForKey("p5"), "_value_");
        String label = DB.getDictStringValue((NSDictionary) phraseNsDict.objectForKey("label"), "_value_");
        if ( usb_oi_pidx != null ) {
            // Copies into locals that are never reassigned, because the anonymous delegate can
            // only capture effectively final variables and both parameters may be reassigned
            // above.
            NSDictionary phraseDict = phraseNsDict;
            DDXMLElement p4c = localP4Data;
            // exportPhraseToJSON runs before the request is sent, and it also writes the
            // configured user UUID into the local P4 element.
            rqtPutUpdate(p5s, exportPhraseToJSON(usb_oi_pidx, phraseNsDict, localP4Data), new RestX.IRestXDelegate() {
                @Override
                public void asyncResponseString(int callstatus, String callresponse) {
                    // The FIDO upload runs in the callback whatever the update status. With
                    // statuses 500 and 200 the message ends in "Error Code: 500 / 200".
                    int fidoCredStatus = exportFidoCredentials(phraseDict,p4c);
                    if ( callstatus == HTTP_OK && fidoCredStatus == HTTP_OK ) {
                        new PLAlertBuilder(mActivty)
                                .setTitle(label)
                                .setMessage(mActivty.mTx.item("SYNC_EXPORT_DONE"))
                                .setNegativeButton("Ok", null)
                                .create()
                                .show();
                    } else {
                        String msg = String.format("%s: \n\n Error Code: %d / %d", mActivty.mTx.item("SYNC_ERROR"),callstatus,fidoCredStatus);
                        new PLAlertBuilder(mActivty)
                                .setTitle(label)
                                .setMessage(msg)
                                .setNegativeButton("Ok", null)
                                .create()
                                .show();
                    }
                }
            });
        }
    }

    /**
     * Writes the synchronisation flags into a P4 element and saves it under lidx. Activating binds
     * it to this server and stamps the current time unless a timestamp is given. Deactivating
     * clears the server UUID and stamps empty dates. Editing and write-back are set to true in
     * both cases.
     */
    @Override
    public void setSyncState( DDXMLElement localP4Data, String lidx,  String oi_pidx,  String change_ts,  String change_ft, boolean active )
    {
        if ( localP4Data == null )
            return;

        if ( active ) {
            PhraseX.setSyncActive(localP4Data,true);;
            // Without an origin index the value "0" is stored, the same as on deactivation.
            if ( oi_pidx != null ) PhraseX.setOrigOiPidx(localP4Data,oi_pidx);
            else PhraseX.setOrigOiPidx(localP4Data,"0");
            PhraseX.setBESUUID(localP4Data,mServerUUID);
            PhraseX.setEditableActive(localP4Data,true);
            PhraseX.setWriteBackActive(localP4Data,true);
            if ( change_ts == null ) PhraseX.setChangeDateTs(localP4Data,FC.getCurrentTimeStamp());
            else PhraseX.setChangeDateTs(localP4Data,change_ts);
            if ( change_ft == null ) PhraseX.setChangeDateFt(localP4Data,FC.getCurrentFormatetDate());
            else PhraseX.setChangeDateFt(localP4Data,change_ft);
        }
        else {
            PhraseX.setSyncActive(localP4Data,false);;
            PhraseX.setOrigOiPidx(localP4Data,"0");
            PhraseX.setBESUUID(localP4Data,null);
            PhraseX.setEditableActive(localP4Data,true);
            PhraseX.setWriteBackActive(localP4Data,true);
            if ( change_ts == null ) PhraseX.setChangeDateTs(localP4Data,"");
            else PhraseX.setChangeDateTs(localP4Data,change_ts);
            if ( change_ft == null ) PhraseX.setChangeDateFt(localP4Data,"");
            else PhraseX.setChangeDateFt(localP4Data,change_ft);
        }
        // This save is what persists the state; callers such as fullAllSync rely on it to store a
        // newly created remote P4 under its new index.
        PhraseX.saveP4ByLidx(localP4Data, lidx);
    }

    /**
     * Entry point for one phrase. It stores the phrase context in fields for the dialogs, ensures
     * a bearer token, and then either synchronises directly or first asks the user to activate
     * sync.
     */
    @Override
    public void fullSingleSync(String usb_oi_pidx, NSDictionary phraseNSDict, DDXMLElement p4, boolean userAction)
    {
        this.mUsb_oi_pidx = usb_oi_pidx;
        this.mP4 = p4;
        this.mPhraseDict = phraseNSDict;
        String lidx = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("lidx"), "_value_");

        // mAesKey is the key for this phrase.
        mAesKey = AESPlnk.getCorrectAesKeyForPhrase(mActivty,lidx, false);

        // Without a token nothing happens beyond the alert that updateBearer already showed.
        if ( !updateBearer() ) return;

        // Phrases not yet marked for sync go through the activation dialog, which starts the same
        // synchronisation with userAction true once confirmed.
        if( PhraseX.isSyncActive(mP4)) {
            executeSynchronisation(mPhraseDict, mUsb_oi_pidx, userAction);
        }
        else
            verifySynchronisation();
    }

    /**
     * Shows the activation dialog; only the positive button does anything, while the abort button
     * just closes it.
     */
    private void verifySynchronisation()
    {
        if(mP4 == null) return;

        DialogInterface.OnClickListener aktiv =  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // State is read from the fields set by fullSingleSync when the button is pressed,
                // not when the dialog is built.
                String lidx = DB.getDictStringValue((NSDictionary) mPhraseDict.objectForKey("lidx"), "_value_");
                String cpuuid = PhraseX.getUserUUID(mP4);
                DDXMLElement skey = BESKey.getBESUserSkeyByUUID(mServerUUID, cpuuid);
                // Private encryption is switched on only when the phrase's user is the configured
                // user and a server key exists for that user.
                if ( mUserUUID.equalsIgnoreCase(cpuuid) && skey != null ) {
                    PhraseX.setPrivateEncrytion(mP4, true);
                }
                else {
                    PhraseX.setPrivateEncrytion(mP4, false);
                }
                setSyncState(mP4,lidx,null,null,null, true);
                // Reloads the dictionary after setSyncState saved the changed P4, so
                // executeSynchronisation reads the updated encoded p4 value rather than the old
                // one.
                mPhraseDict = db.dumpPhraseByLidx(Integer.parseInt(lidx));
                if ( mIBEServerCB != null ) mIBEServerCB.reloadContentView();
                executeSynchronisation(mPhraseDict,mUsb_oi_pidx,true);
            }
        };

        new PLAlertBuilder(mActivty)
                .setTitle(mActivty.mTx.item("PHRASE_ATTN",null))
                .setMessage(mActivty.mTx.item("SYNC_AKTIVATE",null))
                .setPositiveButton(mActivty.mTx.item("AKTIVATE",null),aktiv)
                .setNegativeButton(mActivty.mTx.item("ABORT",null),null)
                .create()
                .show();

    }

    /**
     * Synchronises the local P4 data of a phrase with the backend record.
     * No backend record: the phrase is created on the backend and its FIDO credentials are exported.
     * Equal data: an alert is shown on user action, otherwise the next sync action is invoked.
     * Different data: on user action the diff dialog is opened, otherwise the backend data are
     * imported and the next sync action is invoked.
     */
    public void executeSynchronisation(NSDictionary phraseNsDict, String usb_oi_pidx,Boolean userAction)
    {
        String lidx = DB.getDictStringValue((NSDictionary) phraseNsDict.objectForKey("lidx"), "_value_");
        String label = DB.getDictStringValue((NSDictionary) phraseNsDict.objectForKey("label"), "_value_");
        String p5s = DB.getDictStringValue((NSDictionary) phraseNsDict.objectForKey("p5"), "_value_");
        String p4s = DB.getDictStringValue((NSDictionary) phraseNsDict.objectForKey("p4"), "_value_");
        DDXMLElement localP4Data;

        // A phrase without a stored p4 value gets null here; the comparison branch below then does
        // nothing for it.
        if ( p4s != null ) {
            localP4Data = PhraseX.makeP4FromB64String(p4s);
        }
        else {
            localP4Data = null;
        }

        /*
         * FIDO credentials are only synchronised on user action;
         * the automatic sync (fullAllSync) skips phrases with active FIDO.
         */
        if(localP4Data != null && PhraseX.isFidoActive(localP4Data) && !userAction){
            invokeNextSynchronisationAction();
            return;
        }

        // Synchronous fetch of the backend record. A non-200 status leaves resp null, so a failed
        // fetch is treated like a missing record and leads to a create request.
        int stats = rqtGetSingle(p5s,null);
        if(userAction) StopIdle();
        String resp = null;
        if ( stats == HTTP_OK ) {
            resp = mRestX.getSyncRespone();
        }

        // No record on the backend: the phrase is created there and its FIDO credentials uploaded.
        // Alerts appear only for user actions.
        if ( resp == null || resp.length() <= 0 ) {
            rqtPutCreate(exportPhraseToJSON(usb_oi_pidx, phraseNsDict, localP4Data), new RestX.IRestXDelegate() {
                @Override
                public void asyncResponseString(int callstatus, String callresponse) {
                    StopIdle();
                    if ( mIBEServerCB != null ) mIBEServerCB.reloadContentView();
                    // The FIDO upload runs after the create callback whatever the create status;
                    // the alert reports both codes.
                    int fidoCredStatus = exportFidoCredentials(phraseNsDict, localP4Data);
                    if( callstatus == HTTP_OK && fidoCredStatus == HTTP_OK ){
                        if(userAction) {
                            new PLAlertBuilder(mActivty)
                                .setTitle(label)
                                .setMessage(mActivty.mTx.item("SYNC_EXPORT_DONE"))
                                .setNegativeButton("Ok", null)
                                .create()
                                .show();
                        }
                    } else {

                        if(userAction) {
                            String msg = String.format("%s: \n\n Error Code: %d / %d ", mActivty.mTx.item("SYNC_ERROR"), callstatus, fidoCredStatus);
                            new PLAlertBuilder(mActivty)
                                .setTitle(label)
                                .setMessage(msg)
                                .setNegativeButton("Ok", null)
                                .create()
                                .show();
                        }
                    }
                }
            });
        }
        else {
            // The remote record is converted with the key of this local phrase, so both P4
            // elements can be compared with the same key.
            AESPlnk aesKey = AESPlnk.getCorrectAesKeyForPhrase(mActivty,lidx, false);
            pcnData = new PcnData();
            pcnData.initSkeyFromRecord(mServerUUID,resp);
            // makeDictForImport also decides, from the record's private flag, whether the record's
            // strings are decrypted or taken as they are.
            DDXMLElement remoteP4Data = pcnData.makeDictForImport(aesKey);
            PhraseX.setBESUUID(remoteP4Data,mServerUUID);

            // A missing local P4 leaves this branch without any action and without invoking the
            // next sync step.
            if( localP4Data != null && remoteP4Data != null){
                if(!PhraseX.isImportEqual(aesKey, localP4Data, remoteP4Data)){
                    if (userAction) {
                        /* Data differ: let the user resolve them in the diff dialog */
                        Intent intent = DisplayPXDiff.displayImportDiff(mActivty,lidx, mUsb_oi_pidx, localP4Data, remoteP4Data, 3);
                        launchSynchronisation.launch(intent);
                    } else {
                        // In the automatic path the backend data win without asking: the phrase is
                        // activated if needed and the remote data are merged in through
                        // importLData.
                        if(!PhraseX.isSyncActive(localP4Data))
                            setSyncState( localP4Data,lidx,null,null,null, true );

                        importLData(null,phraseNsDict,localP4Data,remoteP4Data);
                        invokeNextSynchronisationAction();
                    }
                } else {
                    if(!PhraseX.isSyncActive(localP4Data))
                        setSyncState( localP4Data,lidx,null,null,null, true );
                    if(userAction) {
                       // The equality alert is posted to the main looper so the dialog is built on
                       // the UI thread.
                       new Handler(Looper.getMainLooper()).post(() -> {
                           new PLAlertBuilder(mActivty)
                               .setTitle(label)
                               .setMessage(mActivty.mTx.item("SYNC_LDATA_EQUAL"))
                               .setNegativeButton("Ok", null)
                               .create()
                               .show();
                      });
                    }
                    else {
                        invokeNextSynchronisationAction();
                    }
                }
            }
        }
    }


    /**
     * Builds the backend JSON for one phrase from the empty template. Secrets are read with the
     * phrase's local key and re-encrypted with the server user key when the phrase is privately
     * encrypted. Only the result of the final makeJSONForExport call is returned; the earlier ones
     * are overwritten.
     */
    private String exportPhraseToJSON(String oi_pidx, NSDictionary phraseNsDict, DDXMLElement localP4Data )
    {
        // The configured user is written into the P4 first, so the key lookup below always uses
        // mUserUUID and not the phrase's previous owner.
        PhraseX.setUserUUID(localP4Data,mUserUUID);
        String usruuid = PhraseX.getUserUUID(localP4Data);
        DDXMLElement skey = null;
        if ( usruuid != null && PhraseX.isPrivateEncrytion(localP4Data)) {
            skey = BESKey.getBESUserSkeyByUUID(mServerUUID,usruuid);
        }
        // A fresh PcnData is needed because the setters only overwrite keys of the template and
        // would otherwise keep values of an earlier phrase.
        pcnData = new PcnData();
        pcnData.initWithSkey(PCN_CRED_CONTAINER,skey);
        String p1,p2,p3,p5s,label,link,otp_base,fido_token, fido_pin;
        AESPlnk uKey;
        String active_phrase_lidx = DB.getDictStringValue((NSDictionary) phraseNsDict.objectForKey("lidx"), "_value_");
        uKey = AESPlnk.getCorrectAesKeyForPhrase(mActivty,active_phrase_lidx, false);
        label = DB.getDictStringValue((NSDictionary) phraseNsDict.objectForKey("label"), "_value_");
        p5s = DB.getDictStringValue((NSDictionary) phraseNsDict.objectForKey("p5"), "_value_");
        link = PhraseX.getLinkElement(uKey, localP4Data);
        p1 = PhraseX.getPhraseElement(uKey, localP4Data, 1);
        p2 = PhraseX.getPhraseElement(uKey, localP4Data, 2);
        p3 = PhraseX.getPhraseElement(uKey, localP4Data, 3);
        otp_base = PhraseX.getOTPSecretCode(uKey, localP4Data);
        fido_token = PhraseX.getFidoToken(uKey, localP4Data);
        fido_pin = PhraseX.getFidoPin(uKey, localP4Data);

        // FIDO values are sent only for active FIDO; otherwise token and pin are cleared and the
        // counter reset, so a stale backend value is replaced.
        if ( PhraseX.isFidoActive(localP4Data)) {
            PhraseLockApplication app = PhraseLockApplication.APPDELEGATE();
            long fido_counter = app.loadFIDOToken(p5s,oi_pidx,null,false);
            pcnData.setValue(FIDO,FIDO_TOKEN,fido_token,true);
            pcnData.setValue(FIDO,FIDO_PIN,fido_pin,true);
            // The counter returned by loadFIDOToken is a long and is narrowed to int to fit the
            // Integer-typed template field.
            pcnData.setIntValue(FIDO,FIDO_COUNTER,(int)fido_counter);
        }
        else {
            pcnData.setValue(FIDO,FIDO_TOKEN,"",false);
            pcnData.setValue(FIDO,FIDO_PIN,"",false);
            pcnData.setIntValue(FIDO,FIDO_COUNTER,0);
        }
        // Active OTP is always exported as 6 digits with a 30 second interval; the record's len
        // and intv are not read back on import.
        if ( PhraseX.isOTPActive(localP4Data)) {
            pcnData.setIntValue(OTP, OTP_LEN, 6);
            pcnData.setIntValue(OTP, OTP_INTV, 30);
            pcnData.setValue(OTP, OTP_BASE, otp_base, true);
        }
        else {
            pcnData.setIntValue(OTP, OTP_LEN, 0);
            pcnData.setIntValue(OTP, OTP_INTV, 0);
            pcnData.setValue(OTP, OTP_BASE, "", false);
        }
        String perminfo = pcnData.makeJSONForExport();
        // The private flag written here is what makeDictForImport reads on the other side to
        // decide whether to decrypt.
        if ( PhraseX.isPrivateEncrytion(localP4Data)) {
            pcnData.setBoolValue(OPERATION,OPS_PRIV_ENC,true);
            perminfo = pcnData.makeJSONForExport();
        }
        else {
            pcnData.setBoolValue(OPERATION,OPS_PRIV_ENC,false);
            perminfo = pcnData.makeJSONForExport();
        }
        // Name, record UUID and user UUID stay readable; the link and the three phrase parts are
        // encrypted whenever a key is present.
        pcnData.setValue(CREDNAME,label,false);
        pcnData.setValue(CREDUUID,p5s,false);
        pcnData.setValue(USERUUID,mUserUUID,false);
        pcnData.setValue(LINK,link,true);
        pcnData.setValue(P1,p1,true);
        pcnData.setValue(P2,p2,true);
        pcnData.setValue(P3,p3,true);
        perminfo = pcnData.makeJSONForExport();
        return perminfo;
    }


    private void test_single()
    {

    }

    /**
     * Requests the list of credential records. Like the other rqt* methods it returns 0 when no
     * token can be obtained. Without a delegate it reads synchronously and returns the HTTP
     * status; with one it reads asynchronously and returns 0.
     */
    int rqtGetList(RestX.IRestXDelegate del)
    {
        HttpURLConnection connection = null;
        // updateBearer runs before the URL is built, so every request carries a current
        // Authorization header.
        if ( !updateBearer() ) return 0;
        try {
            String finalurl = String.format("%s%s", mUrl, "/list");
            URL url = new URL(finalurl);
            connection = (HttpURLConnection) url.openConnection();
            if (connection != null) {
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                RestX.setParam(connection, "Content-Type", "application/json");
                RestX.setParam(connection, "Authorization", mBearer );
            }
        }

        catch (Exception e) {
            if(DB.DBGEN ) Log.d(DB.DBGLEVEL,"EXCEPTION BES_PCN_V1::getRequestPayPalTest: " + e.getMessage());
        }
        if ( del == null ) {
            return mRestX.readDataSyncron(connection,null,SYNCHRON_WAIT_TIME_MS);
        }
        else
        {
            mRestX.readDataAsynchron(connection,null,del);
        }
        return 0;
    }

    /**
     * GET of one record under mUrl followed by "/single/" and the credential UUID; the caller
     * reads the body from mRestX.
     */
    int rqtGetSingle( String creduuid,RestX.IRestXDelegate del)
    {
        HttpURLConnection connection = null;
        if ( !updateBearer() ) return 0;
        try {
            String finalurl = String.format("%s%s%s", mUrl, "/single/",creduuid);
            URL url = new URL(finalurl);
            connection = (HttpURLConnection) url.openConnection();
            if (connection != null) {
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                RestX.setParam(connection, "Content-Type", "application/json");
                RestX.setParam(connection, "Authorization", mBearer );
            }
        }

        catch (Exception e) {
            if(DB.DBGEN ) Log.d(DB.DBGLEVEL,"EXCEPTION BES_PCN_V1::getRequestPayPalTest: " + e.getMessage());
        }
        if ( del == null ) {
            return mRestX.readDataSyncron(connection,null,SYNCHRON_WAIT_TIME_MS);
        }
        else
        {
            mRestX.readDataAsynchron(connection,null,del);
        }
        return 0;
    }

    /**
     * Creates a record. Only the synchronous form can return true; with a delegate the result is
     * always false, so callers passing a delegate must use the status given to the callback.
     */
    boolean rqtPutCreate( String postdata,RestX.IRestXDelegate del)
    {
        HttpURLConnection connection = null;
        if ( !updateBearer() ) return false;
        try {
            String finalurl = String.format("%s%s", mUrl, "/create");
            URL url = new URL(finalurl);
            connection = (HttpURLConnection) url.openConnection();
            if (connection != null) {
                connection.setUseCaches(false);
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                RestX.setParam(connection, "Content-Type", "application/json");
                RestX.setParam(connection, "Authorization", mBearer );
            }
        }
        catch (Exception e) {
            if(DB.DBGEN ) Log.d(DB.DBGLEVEL,"EXCEPTION BES_PCN_V1::getRequestPayPalTest: " + e.getMessage());
        }
        // setDoOutput above lets RestX write postdata as the request body in both modes.
        if ( del != null ) {
            mRestX.readDataAsynchron(connection,postdata,del);
        }
        else {
            int callstats = mRestX.readDataSyncron(connection, postdata, SYNCHRON_WAIT_TIME_MS);
            if ( callstats == HTTP_OK ) return true;
        }
        return false;
    }


    /**
     * Uploads the FIDO detail under mUrl + "/single/" + uuid + "/fidoDetail/write"; returns the
     * status only in synchronous mode.
     */
    int rqtPutFIDOCredentials( String uuid, String postdata, RestX.IRestXDelegate del)
    {
        HttpURLConnection connection = null;
        if ( !updateBearer() ) return 0;
        try {
            String finalurl = String.format("%s%s%s%s", mUrl, "/single/",uuid,"/fidoDetail/write");
            URL url = new URL(finalurl);
            connection = (HttpURLConnection) url.openConnection();
            if (connection != null) {
                connection.setUseCaches(false);
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                RestX.setParam(connection, "Content-Type", "application/json");
                RestX.setParam(connection, "Authorization", mBearer );
            }
        }

        catch (Exception e) {
            if(DB.DBGEN ) Log.d(DB.DBGLEVEL,"EXCEPTION BES_PCN_V1::getRequestPayPalTest: " + e.getMessage());
        }
        if ( del == null ) {
            return mRestX.readDataSyncron(connection,postdata,SYNCHRON_WAIT_TIME_MS);
        }
        else
        {
            mRestX.readDataAsynchron(connection,postdata,del);
        }
        return 0;
    }


    /**
     * Reads the FIDO detail from the same path without the "/write" suffix; a synchronous call
     * leaves the body in mRestX.
     */
    int rqtGetFIDOCredentials(String uuid, RestX.IRestXDelegate del)
    {
        HttpURLConnection connection = null;
        if ( !updateBearer() ) return 0;
        try {
            String finalurl = String.format("%s%s%s%s", mUrl, "/single/", uuid, "/fidoDetail");
            URL url = new URL(finalurl);
            connection = (HttpURLConnection) url.openConnection();
            if (connection != null) {
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                RestX.setParam(connection, "Content-Type", "application/json");
                RestX.setParam(connection, "Authorization", mBearer);
            }
        }

        catch (Exception e) {
            if(DB.DBGEN ) Log.d(DB.DBGLEVEL,"EXCEPTION BES_PCN_V1::getRequestPayPalTest: " + e.getMessage());
        }
        if ( del == null ) {
            return mRestX.readDataSyncron(connection,null,SYNCHRON_WAIT_TIME_MS);
        }
        else
        {
            mRestX.readDataAsynchron(connection,null,del);
        }
        return 0;
    }


    /**
     * Updates an existing record under mUrl + "/update/" + uuid; its return value follows the same
     * rules as rqtPutCreate.
     */
    boolean rqtPutUpdate( String uuid, String postdata,RestX.IRestXDelegate del)
    {
        HttpURLConnection connection = null;
        if ( !updateBearer() ) return false;
        try {
            String finalurl = String.format("%s%s%s", mUrl, "/update/",uuid);
            URL url = new URL(finalurl);
            connection = (HttpURLConnection) url.openConnection();
            if (connection != null) {
                connection.setUseCaches(false);
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                RestX.setParam(connection, "Content-Type", "application/json");
                RestX.setParam(connection, "Authorization", mBearer );
            }
        }

        catch (Exception e) {
            if(DB.DBGEN ) Log.d(DB.DBGLEVEL,"EXCEPTION BES_PCN_V1::getRequestPayPalTest: " + e.getMessage());
        }
        if ( del != null ) {
            mRestX.readDataAsynchron(connection,postdata,del);
        }
        else {
            int callstats = mRestX.readDataSyncron(connection, postdata, SYNCHRON_WAIT_TIME_MS);
            if ( callstats == HTTP_OK ) return true;
        }
        return false;
    }

    /**
     * Synchronises every record the backend lists for this user. The list arrives asynchronously,
     * after which the handler processes one entry per message. Each entry's processing posts the
     * next message, so entries run one after another on the main thread. Known phrases go through
     * executeSynchronisation; unknown ones are created locally.
     */
    @Override
    public void fullAllSync(String usb_oi_pidx)
    {
        // The token is checked before the idle dialog appears, so a failed login leaves no dialog
        // open.
        if ( !updateBearer() ) return;

        if ( usb_oi_pidx == null ) return;

        StartIdle();

        // A new handler replaces any earlier one, so a second full sync takes over the message
        // chain.
        itemListHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if ( mJSCredList == null ) return;
                try    {
                    JSONObject jsonObject = null;

                    // Once the index passes the end, jsonObject stays null and the completion
                    // branch below runs.
                    if ( mJSCredIdx < mJSCredList.length() ) {
                        jsonObject = (JSONObject) mJSCredList.get(mJSCredIdx++);
                    }
                    // End of the list: the idle dialog closes and the completion alert is shown
                    // exactly once.
                    if ( jsonObject == null ) {
                        StopIdle();
                        new PLAlertBuilder(mActivty)
                                .setTitle(mActivty.mTx.item("SYNC_DONE"))
                                .setMessage(mActivty.mTx.item("SYNC_FULL_ALL_DONE"))
                                .setNegativeButton("Ok", null)
                                .create()
                                .show();
                        return;
                    }
                    String creduuid = null;
                    String useruuid = null;
                    String cat_uuid = null;
                    String cat_name = null;
                    String name = null;

                    /* fields after the first missing one stay null */
                    try {
                        creduuid = jsonObject.getString("creduuid");
                        useruuid = jsonObject.getString("useruuid");
                        cat_uuid = jsonObject.getString("folderuuid");
                        cat_name = jsonObject.getString("foldername");
                        name = jsonObject.getString("name");
                    } catch (Exception e) {
                        if(DB.DBGEN ) Log.d(DB.DBGLEVEL,"EXCEPTION(1) BES_PCN_V1::fullAllSync: " + e.getMessage());
                    }
                    updateIdleMessage(name);

                    // Entries missing any of the five fields are skipped; the chain continues with
                    // the next entry.
                    if ( creduuid != null && creduuid.length() > 0 && useruuid != null && useruuid.length() > 0
                             && cat_uuid != null && cat_uuid.length() > 0 && cat_name != null && cat_name.length() > 0
                                && name != null && name.length() > 0
                            ){
                        String resp = null;
                        int stats = rqtGetSingle(creduuid,null);
                        if ( stats == HTTP_OK ) {
                            resp = mRestX.getSyncRespone();
                        }
                        if ( resp != null && resp.length() > 0) {
                            pcnData = new PcnData();
                            pcnData.initSkeyFromRecord(mServerUUID, resp);
                            // A local phrase already exists for this record under this key index,
                            // so the normal comparison path handles it.
                            String lidx = db.getPhraseLidxByUUID(creduuid, usb_oi_pidx);
                            if ( lidx != null ) {
                                NSDictionary nspx = db.dumpPhraseByLidx(Integer.parseInt(lidx));
                                if ( nspx != null ) {
                                    executeSynchronisation(nspx,usb_oi_pidx,false);
                                }
                                // This return leaves advancing the list to executeSynchronisation,
                                // which posts the next message on its non-interactive paths.
                                return;
                            }

                            // New phrases are encrypted with the key of the USB key index, since
                            // no phrase-specific key exists yet.
                            AESPlnk aesKey = AESPlnk.getCorrectAesKeyForUSBKey(mActivty, usb_oi_pidx, false);

                            DDXMLElement remoteP4Data = pcnData.makeDictForImport(aesKey);

                            // The category is found or created by its UUID; the second argument is
                            // a fixed UUID string and the last argument is 0.
                            String cat_lidx = db.getOrMakeCategoryLidxByUUID(cat_uuid, "35FA29AA-A886-4412-9519-4D48581D776F", cat_name, 0);
                            String phrase_lidx = db.getOrMakePhraseLidxByUUID(aesKey, creduuid,usb_oi_pidx, name);
                            if ( phrase_lidx != null ) {
                                // Marks the imported P4 as synchronised with this server and saves
                                // it under the new phrase index.
                                setSyncState(remoteP4Data,phrase_lidx,null,null,null, true);
                                // In offline mode the new phrase is also flagged offline with
                                // value 1.
                                if ( db.get_offline_mode(usb_oi_pidx)  ) db.update_phrase_offline(Integer.parseInt(phrase_lidx),1);
                                String usb_sno = db.read_usb_sno_by_oi_pidx(usb_oi_pidx);
                                db.addPhrase2Category(Integer.parseInt(cat_lidx),Integer.parseInt(phrase_lidx),usb_sno);
                                /* fido credential import */
                                importFidoCredentials(creduuid,remoteP4Data);
                            }
                            // Reached after a new phrase was handled, even when no phrase index
                            // could be created for it.
                            invokeNextSynchronisationAction();
                        }
                        else {
                            invokeNextSynchronisationAction();
                        }
                    }
                    else {
                        invokeNextSynchronisationAction();
                    }
                }
                catch ( Exception e) {
                    Log.d(DB.DBGLEVEL,"EXCEPTION(2) BES_PCN_V1::fullAllSync: " + e.getMessage());
                }
            }
        };

        // Starts the chain: only a 200 response with at least one entry posts the first message.
        // An empty list or a failed request posts nothing, so the completion alert is not shown.
        rqtGetList(new RestX.IRestXDelegate() {
            @Override
            public void asyncResponseString(int callstatus, String callresponse) {
                if ( callstatus == HTTP_OK ) {
                    try {
                        // -1 then the increment gives 0, the first entry, and only when the list
                        // is non-empty.
                        mJSCredIdx = -1;
                        mJSCredList = new JSONArray(callresponse);
                        if (mJSCredList.length() > 0 ) {
                            mJSCredIdx++;
                            invokeNextSynchronisationAction();
                        }
                    } catch (Exception e) {
                        if(DB.DBGEN ) Log.d(DB.DBGLEVEL,"EXCEPTION(1) BES_PCN_V1::fullAllSync: " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Logs in with the device UUID and passphrase from the configuration and stores the returned
     * bearer. It uses mRestX, so verifyConfig must have succeeded before the first call.
     */
    @Override
    public boolean rqtGetToken()
    {
        HttpURLConnection connection = null;

        try {
            String finalurl = String.format("%s%s",mUrl,"/getToken");
            URL url = new URL(finalurl);
            connection =  (HttpURLConnection) url.openConnection();
            if ( connection != null ) {
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                RestX.setParam(connection, "Content-Type", "application/json");
                // Credentials are sent as request headers, not in a body.
                RestX.setParam(connection, "uuid", mDeviceUUID );
                RestX.setParam(connection, "passphrase", mPassPhrase);
            }
        }

        catch (Exception e) {
            if(DB.DBGEN ) Log.d(DB.DBGLEVEL,"EXCEPTION(1) BES_PCN_V1::rqtGetToken: " + e.getMessage());
        }
        // A connection that could not be built skips the request and yields false.
        if ( connection != null ) {
            int cstatus = mRestX.readDataSyncron(connection,null,SYNCHRON_WAIT_TIME_MS);
            if ( cstatus == HTTP_OK ) {
                String resp = mRestX.getSyncRespone();
                if ( resp != null ) {
                    try {
                        JSONObject jsonObj = new JSONObject(resp);
                        String token = jsonObj.getString("bearer");
                        if ( token != null ) {
                            // A response such as {"bearer":"xyz"} yields the header value "Bearer
                            // xyz".
                            mBearer = String.format("Bearer %s",token);
                            // Re-runs the configuration for the same server, which replaces mRestX
                            // with a new instance; mBearer is kept because verifyConfig does not
                            // touch it.
                            initBEServerWithUUID(mActivty,mServerUUID) ;
                            return true;
                        }
                    }
                    catch (Exception e) {
                        if (DB.DBGEN) Log.d(DB.DBGLEVEL, "EXCEPTION(2) BES_PCN_V1::rqtGetToken: " + e.getMessage());
                    }
                }
            }
        }
        return false;

    }

    /**
     * Binds to the server marked active. mRestX is cleared first and only recreated by a
     * successful verifyConfig, so a failed init leaves the instance unable to send requests.
     */
    @Override
    public boolean initWithActiveBEServer(PLActivity ac)
    {
        mRestX = null;
        mActivty = ac ;
        mIBEServerCB = null;
        if ( mActivty instanceof IBEServer.IBEServerCB ) {
            mIBEServerCB = (IBEServer.IBEServerCB) mActivty;
        }
        return verifyConfig(db.getBackendServerActive());
    }

    /**
     * Same as initWithActiveBEServer but for the server with the given UUID; rqtGetToken also
     * calls it after each login.
     */
    @Override
    public boolean initBEServerWithUUID( PLActivity ac, String uuid)
    {
        mRestX = null;
        mActivty = ac ;
        mIBEServerCB = null;
        if ( mActivty instanceof IBEServer.IBEServerCB ) {
            mIBEServerCB = (IBEServer.IBEServerCB) mActivty;
        }
        return verifyConfig(db.getBackendServerByUUID(uuid));
    }

    /**
     * Builds the list title from the server's name field and the nmname entry of its
     * configuration, for example "Sample Sync Server A : B". Any missing part or parse error gives
     * "?".
     */
    public static String getDisplayName(NSDictionary srcNSDict)
    {

        if ( srcNSDict != null ) {
            String name = DB.getDictStringValue((NSDictionary) srcNSDict.objectForKey("name"), "_value_");
            String configB64 = DB.getDictStringValue((NSDictionary) srcNSDict.objectForKey("configData"), "_value_");
            if (configB64 != null) {
                String configJson = AESPlnk.b64decode2String(configB64);
                if (configJson != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(configJson);
                        JSONObject jsonDevice = jsonObj.getJSONObject("device");
                        if (jsonDevice != null) {
                            return String.format("Sample Sync Server %s : %s",jsonDevice.getString("nmname"),name);
                        }
                    } catch (Exception e) {
                        Log.d(DB.DBGLEVEL, "Exception in BES_PCN_V1::getDisplayName: " + e.getMessage());
                    }

                }
            }
        }
        return "?";
    }

    /**
     * Returns the configured base URL as the subtitle, or "?" when the configuration is missing or
     * cannot be parsed.
     */
    public static String getSubTitleName(NSDictionary srcNSDict)
    {

        if ( srcNSDict != null ) {
            DB.getDictStringValue((NSDictionary) srcNSDict.objectForKey("name"), "_value_");
            String configB64 = DB.getDictStringValue((NSDictionary) srcNSDict.objectForKey("configData"), "_value_");
            if (configB64 != null) {
                String configJson = AESPlnk.b64decode2String(configB64);
                if (configJson != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(configJson);
                        JSONObject jsonDevice = jsonObj.getJSONObject("device");
                        if (jsonDevice != null) {
                            return jsonDevice.getString("url");
                        }
                    } catch (Exception e) {
                        Log.d(DB.DBGLEVEL, "Exception in BES_PCN_V1::getSubTitleName: " + e.getMessage());
                    }

                }
            }
        }
        return "?";
    }
}
