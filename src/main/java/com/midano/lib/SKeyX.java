/*
 * Creates, stores and exchanges sync keys as skey elements. A new SKey gets 32 random bytes as its
 * key and 16 as its IV, kept as hex, which AESPlnk(DDXMLElement) turns into an AES-256 key with
 * that fixed IV. Storage goes through the USB key's DB column, encrypted with that key's AESPlnk.
 * Exchange uses JSON wrapped with an AESPlnk built from the SHA-256 digest of the PIN.
 */
package com.midano.lib;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Sync key (SKey): an element <skey key="hex" iv="hex" pin="..." upload="0|1"/>. Stored per USB
 * key in usbkey.skey, encrypted with that key's AES key. Exchanged as B64 JSON {"key","iv"}
 * encrypted with the SHA-256 of the PIN.
 */
public class SKeyX {

    public static DDXMLElement getSKey_by_usb_oi_pidx(AESPlnk key, String usb_oi_pidx) {
        String stored = PhraseLockApplication.getDB().read_usb_skey_4_usb_oi_pidx(usb_oi_pidx);
        // Also null when the stored text fails to decrypt, because the null string makes
        // initWithXMLString fail.
        if (key == null || stored == null) return null;
        return DDXMLElement.initWithXMLString(key.decryptStringFromB64(stored));
    }

    public static void saveSKey_by_usb_oi_pidx(AESPlnk key, DDXMLElement skey, String usb_oi_pidx) {
        PhraseLockApplication.getDB().update_usb_skey_4_usb_oi_pidx(usb_oi_pidx, key.encryptStringToB64(skey.XMLString()));
    }

    public static void revokeSKeyByUsbOiPidx(String usb_oi_pidx) {
        // Writes the marker "---" in place of the encrypted element.
        PhraseLockApplication.getDB().update_usb_skey_4_usb_oi_pidx(usb_oi_pidx, "---");
    }

    public static DDXMLElement makeNewSKeyFromPIN(String pin) {
        // randomHex counts bytes, so this gives a 64-character key and a 32-character IV.
        return makeSKey(randomHex(32), randomHex(16), pin);
    }

    /** Null when b64json does not decrypt with pin. */
    public static DDXMLElement makeSKeyFromB64JSONImport(String b64json, String pin) {
        try {
            // A wrong PIN fails the tag check, the null string makes the JSONObject constructor
            // throw, and the catch returns null; a JSON without "key" or "iv" also throws, in
            // getString.
            JSONObject js = new JSONObject(pinKey(pin).decryptStringFromB64(b64json));
            // The imported SKey keeps the PIN that opened it and starts with upload "0".
            return makeSKey(js.getString("key"), js.getString("iv"), pin);
        } catch (Exception e) {
            return null;
        }
    }

    public static String export4Upload(DDXMLElement skey) {
        try {
            JSONObject js = new JSONObject();
            js.put("key", getKey(skey));
            js.put("iv", getIV(skey));
            // pinKey has no IV, so each export gets a new random IV and differs from the previous
            // one even for the same SKey.
            return pinKey(getPIN(skey)).encryptStringToB64(js.toString());
        } catch (Exception e) {
            return null;
        }
    }

    public static String export4Display(DDXMLElement skey) {
        return getKey(skey);
    }

    public static String getKey(DDXMLElement skey) {
        return skey.getAttribute("key");
    }

    public static String getIV(DDXMLElement skey) {
        return skey.getAttribute("iv");
    }

    public static String getPIN(DDXMLElement skey) {
        return skey.getAttribute("pin");
    }

    public static boolean isUpload(DDXMLElement skey) {
        // A missing attribute reads as "", so an SKey without upload counts as not uploaded.
        return skey.getAttribute("upload").equals("1");
    }

    public static void setUpload(DDXMLElement skey, boolean upload) {
        skey.setAttribute("upload", upload ? "1" : "0");
    }

    public static String makeNewIV() {
        return randomHex(16);
    }

    private static DDXMLElement makeSKey(String keyHex, String ivHex, String pin) {
        DDXMLElement e = DDXMLElement.initWithXMLString("<skey/>");
        e.setAttribute("key", keyHex);
        e.setAttribute("iv", ivHex);
        e.setAttribute("pin", pin);
        setUpload(e, false);
        return e;
    }

    private static AESPlnk pinKey(String pin) throws Exception {
        // SHA-256 gives exactly 32 bytes, the size of an AES-256 key.
        return new AESPlnk(MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8)));
    }

    private static String randomHex(int len) {
        byte[] b = new byte[len];
        new SecureRandom().nextBytes(b);
        return FC.byteArrayToHexString(b);
    }
}
