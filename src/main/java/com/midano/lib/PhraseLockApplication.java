package com.midano.lib;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.biometric.BiometricManager;

import com.midano.PhraseLock;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.phraselock.PLUserDataCB;
import com.midano.plock6.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Process-wide state: the DB, the BLE object ploem and the session key of the connected USB key.
 * It also hands the core data of the known keys to ploem.
 */
public class PhraseLockApplication extends Application implements PLUserDataCB {

    public static DB db;
    // The API key is not part of the sources.
    public static char[] API_KEY = new char[0];
    private static PhraseLockApplication app;
    private static byte[] telKey;
    private static byte[] telIv;

    public PhraseLock ploem;

    public enum BioMode { BIOMETRIC_ANY, PIN_ONLY }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        // db must be set first: initOnStartDB itself reads PhraseLockApplication.db.
        db = new DB(this);
        db.initOnStartDB(this);
        ploem = new PhraseLock();
        long logFilter = DB.DBGEN ? (Configuration.LOG_PL | Configuration.LOG_INIT) : 0;
        ploem.initPhraseLock(this, this, null, (byte) 0, (byte) 0, logFilter);
        // FCMReceiver posts its notifications on this channel.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(getString(R.string.CHANNEL_ID), getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
    }

    public static PhraseLockApplication APPDELEGATE() {
        return app;
    }

    public static DB getDB() {
        return db;
    }

    /**
     * 16 bytes service UUID, 1 byte protocol (2 for a key with ECC data, else 1), then the tkn.
     */
    @Override
    public byte[] getCoreDataForServiceUUID(ParcelUuid serviceUuid) {
        String ltc = serviceUuid.toString().toUpperCase();
        String tkn = db.read_tkn_by_ltc(ltc);
        if (tkn == null) return null;
        NSDictionary key = db.dumpUSBKeyBy_USB_Oi_Pidx(db.read_oi_pidx_by_ltc(ltc));
        String ecc = (key == null) ? null : DB.getDictStringValue((NSDictionary) key.objectForKey("eccPublUsb"), "_value_");
        byte[] t = tkn.getBytes(StandardCharsets.UTF_8);
        byte[] core = new byte[17 + t.length];
        System.arraycopy(FC.UUID_128_ToByteArray(serviceUuid.getUuid()), 0, core, 0, 16);
        core[16] = (byte) ((ecc != null && ecc.length() > 0) ? 2 : 1);
        System.arraycopy(t, 0, core, 17, t.length);
        return core;
    }

    public static void SET_TELKEY(byte[] key, byte[] iv) {
        telKey = key;
        telIv = iv;
    }

    public static AESPlnk TELKEY_OBJ() {
        return (telKey == null) ? null : new AESPlnk(telKey, telIv);
    }

    public static AESPlnk TELKEY_NO_IV() {
        return (telKey == null) ? null : new AESPlnk(telKey);
    }

    public static boolean IS_OFFLINE() {
        return !app.ploem.hasConnection();
    }

    public static String USB_UUID() {
        return app.ploem.getUSBSerivceUUID();
    }

    public static boolean hasInternetConnection(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    public static void SOUND_P2L(Context ctx) {
        new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80).startTone(ToneGenerator.TONE_PROP_ACK, 200);
    }

    /**
     * A new token (from FCMReceiver) is stored; null only re-checks the stored one. Requests carry
     * the token while FCM_VALID is "1".
     */
    public static void CHECK_FCM_TOKEN(String token) {
        if (token != null) db.setBlockdata("FCM_TOKEN", token);
        String t = db.getBlockdata("FCM_TOKEN", null);
        db.setBlockdata("FCM_VALID", (t != null && t.length() > 0) ? "1" : "0");
    }

    /**
     * Loads the phrase's FIDO token into ploem and returns its counter. A phrase without token,
     * or a rebuild, gets a new token id that is saved in its P4.
     */
    public long loadFIDOToken(String p5, String usbOiPidx, String pin, boolean rebuild) {
        String lidx = db.getPhraseLidxByUUID(p5, usbOiPidx);
        AESPlnk key = AESPlnk.getCorrectAesKeyForPhrase(this, lidx, false);
        DDXMLElement p4 = PhraseX.makeP4FromB64String(db.getPhraseItemByLidx(lidx, "p4"));
        String token = PhraseX.getFidoToken(key, p4);
        boolean createNew = rebuild || token == null;
        if (createNew) {
            token = UUID.randomUUID().toString().toUpperCase();
            PhraseX.setFidoToken(key, p4, token);
            PhraseX.saveP4ByLidx(p4, lidx);
        }
        String user = PhraseX.getPhraseElement(key, p4, 1);
        String pinHash = null;
        try {
            if (pin != null) pinHash = FC.byteArrayToHexString(MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            if (DB.DBGEN) Log.d(DB.DBGLEVEL, "loadFIDOToken: " + e.getMessage());
        }
        if (!ploem.loadTokenID(token, (user == null) ? "" : user, createNew, pinHash, null, pin)) return 0;
        return ploem.incrementCounter(0);
    }

    public String getDefaultKeyboardLayoutID() {
        return DB.DEFAULT_KBD_DEF;
    }

    /**
     * XML of the chosen layout (blockdata current_kbd_map), stored Base64 under its id.
     */
    public String getKeyboardXMLLayout() {
        String id = db.getBlockdata("current_kbd_map", getDefaultKeyboardLayoutID());
        return AESPlnk.b64decode2String(db.getBlockdata(id, null));
    }

    public static BioMode isBiometricAvailable(Context ctx) {
        int res = BiometricManager.from(ctx).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        return (res == BiometricManager.BIOMETRIC_SUCCESS) ? BioMode.BIOMETRIC_ANY : BioMode.PIN_ONLY;
    }
}
