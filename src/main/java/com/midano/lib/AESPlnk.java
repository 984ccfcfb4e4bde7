package com.midano.lib;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

/**
 * AES key (raw 16/32 bytes, optional IV) with Base64 helpers and the app's key store.
 * AES/CBC/PKCS5Padding: with an IV the ciphertext is used alone; without one a random IV is
 * made per value and put before the ciphertext, so any key-only object with the same raw key
 * decrypts it. An HMAC-SHA256 tag (16 bytes) follows, so another key or damaged data gives null.
 */
public class AESPlnk {
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final String KS = "plnk_keystore";	// app-private SharedPreferences

	private final byte[] rawKey;
	private final byte[] iv;

	public AESPlnk(byte[] rawKey) {
		this(rawKey, null);
	}

	public AESPlnk(byte[] rawKey, byte[] iv) {
		this.rawKey = rawKey;
		this.iv = iv;
	}

	public AESPlnk(DDXMLElement skey) {
		this(FC.hexStringToByteArray(SKeyX.getKey(skey)), FC.hexStringToByteArray(SKeyX.getIV(skey)));
	}

	public byte[] getRawAES() {
		return rawKey;
	}

	public boolean isEqualKey(AESPlnk other) {
		return Arrays.equals(rawKey, other.rawKey) && Arrays.equals(iv, other.iv);
	}

	public String encryptStringToB64(String plain) {
		return encryptByteArrayToB64(plain.getBytes(StandardCharsets.UTF_8));
	}

	public String encryptByteArrayToB64(byte[] plain) {
		try {
			byte[] v = iv;
			if (v == null) {
				v = new byte[16];
				new SecureRandom().nextBytes(v);
			}
			Cipher c = Cipher.getInstance(CIPHER);
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(rawKey, "AES"), new IvParameterSpec(v));
			byte[] ct = c.doFinal(plain);
			byte[] body = ct;
			if (iv == null) {
				body = Arrays.copyOf(v, 16 + ct.length);
				System.arraycopy(ct, 0, body, 16, ct.length);
			}
			byte[] out = Arrays.copyOf(body, body.length + 16);
			System.arraycopy(tag(body), 0, out, body.length, 16);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			if (DB.DBGEN) Log.d(DB.DBGLEVEL, "AESPlnk encrypt: " + e);
			return null;
		}
	}

	/** Null when b64 is not Base64 or does not decrypt with this key. */
	public String decryptStringFromB64(String b64) {
		try {
			byte[] all = Base64.decode(b64, Base64.DEFAULT);
			byte[] in = Arrays.copyOf(all, all.length - 16);
			if (!MessageDigest.isEqual(tag(in), Arrays.copyOfRange(all, in.length, all.length))) return null;
			int off = (iv == null) ? 16 : 0;
			byte[] v = (iv == null) ? Arrays.copyOf(in, 16) : iv;
			Cipher c = Cipher.getInstance(CIPHER);
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rawKey, "AES"), new IvParameterSpec(v));
			return new String(c.doFinal(in, off, in.length - off), StandardCharsets.UTF_8);
		} catch (Exception e) {
			if (DB.DBGEN) Log.d(DB.DBGLEVEL, "AESPlnk decrypt: " + e);
			return null;
		}
	}

	/** First 16 bytes of HMAC-SHA256 over data, keyed with SHA-256 of "mac" and the raw key. */
	private byte[] tag(byte[] data) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update("mac".getBytes(StandardCharsets.UTF_8));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(md.digest(rawKey), "HmacSHA256"));
		return Arrays.copyOf(mac.doFinal(data), 16);
	}

	public static String b64encode2String(String s) {
		return (s == null) ? null : Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String b64decode2String(String b64) {
		byte[] b = b64decode2ByteArray(b64);
		return (b == null) ? null : new String(b, StandardCharsets.UTF_8);
	}

	public static String b64decode2StringNotNull(String b64) {
		String s = b64decode2String(b64);
		return (s == null) ? "" : s;
	}

	public static byte[] b64decode2ByteArray(String b64) {
		try {
			return Base64.decode(b64, Base64.DEFAULT);
		} catch (Exception e) {
			return null;
		}
	}

	/** Key-only object for the USB key: the session key if that key is connected, else the stored one. */
	public static AESPlnk getCorrectAesKeyForUSBKey(Context ctx, String usb_oi_pidx, boolean flag) {
		DB db = PhraseLockApplication.getDB();
		String ltc = PhraseLockApplication.USB_UUID();
		AESPlnk key = null;
		if (ltc != null && usb_oi_pidx != null && usb_oi_pidx.equals(db.read_oi_pidx_by_ltc(ltc))) {
			key = PhraseLockApplication.TELKEY_NO_IV();
		}
		if (key == null) {
			AESPlnk stored = ksReadUSBTokenKey(ctx, db.read_ltc(usb_oi_pidx));
			if (stored != null) key = new AESPlnk(stored.getRawAES());
		}
		return key;
	}

	public static AESPlnk getCorrectAesKeyForPhrase(Context ctx, String lidx, boolean flag) {
		return getCorrectAesKeyForUSBKey(ctx, PhraseLockApplication.getDB().getPhraseUSB_OI_PIDX_By_Lidx(lidx), flag);
	}

	private static SharedPreferences ks(Context ctx) {
		return ctx.getSharedPreferences(KS, Context.MODE_PRIVATE);
	}

	/** Makes the device GUID on first start. */
	public static void ksInitKeyChain(Context ctx) {
		if (!ks(ctx).contains("DEVICE_GUID")) {
			ks(ctx).edit().putString("DEVICE_GUID", UUID.randomUUID().toString().toUpperCase()).apply();
		}
	}

	public static String GetDeviceGUID(Context ctx) {
		return ks(ctx).getString("DEVICE_GUID", null);
	}

	public static AESPlnk ksReadUSBTokenKey(Context ctx, String ltc) {
		String key = ks(ctx).getString("KEY_" + ltc, null);
		String iv = ks(ctx).getString("IV_" + ltc, "");
		if (key == null) return null;
		return new AESPlnk(FC.hexStringToByteArray(key), iv.isEmpty() ? null : FC.hexStringToByteArray(iv));
	}

	public static void ksWriteUSBTokenKey(Context ctx, String ltc, String keyHex, String ivHex) {
		ks(ctx).edit().putString("KEY_" + ltc, keyHex).putString("IV_" + ltc, ivHex).apply();
	}

	public static void ksDeleteUSBTokenKey(Context ctx, String ltc) {
		ks(ctx).edit().remove("KEY_" + ltc).remove("IV_" + ltc).apply();
	}

	public static boolean ksGetUserVerification(Context ctx) {
		return ks(ctx).getBoolean("USER_VERIFICATION", true);
	}

	public static void ksSetUserVerification(Context ctx, boolean on) {
		ks(ctx).edit().putBoolean("USER_VERIFICATION", on).apply();
	}

	/** PIN of the pre-v24 main key scheme; nothing writes it any more. */
	public static String readPLMainKeyPINCode_Obsolet(Context ctx) {
		return ks(ctx).getString("PL_MAIN_KEY_PIN", null);
	}

	public static String makeRandomPwd(int upper, int lower, int digits, int special) {
		SecureRandom rnd = new SecureRandom();
		String[] sets = { "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "abcdefghijklmnopqrstuvwxyz", "0123456789", "!#$%&*+-=?@_" };
		int[] counts = { upper, lower, digits, special };
		StringBuilder sb = new StringBuilder();
		for (int s = 0; s < sets.length; s++) {
			for (int i = 0; i < counts[s]; i++) {
				// a random insert position mixes the classes
				sb.insert(rnd.nextInt(sb.length() + 1), sets[s].charAt(rnd.nextInt(sets[s].length())));
			}
		}
		return sb.toString();
	}
}
