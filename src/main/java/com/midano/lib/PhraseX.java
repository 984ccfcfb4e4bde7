/*
 * Reads and writes the fields of a phrase's P4 element through private helpers: get and set treat
 * "" as absent, is and the boolean set store flags, and dec and enc pass values through the
 * phrase's AESPlnk. A caller loads an element with makeP4FromB64String, changes it in memory and
 * must then call a saveP4 method, which writes Base64 of the whole element through DB.update_px.
 * The conversions for merge, sync, backup and sending either read the element or build a new or
 * copied one, so the element passed in stays unchanged.
 */
package com.midano.lib;

import org.json.JSONObject;

/**
 * P4: the secrets of a phrase as one element <p4 .../>, kept Base64 in phraselist.p4. Values
 * (p1-p3, lnk, txt, otp, fido, fpin) are attributes encrypted with the phrase key, the rest are
 * plain attributes; "" stands for absent. Flags are "1"/"0".
 */
public class PhraseX {
	/**
	 * These are the encrypted attributes; the first five follow the parameter order of makeNewP4,
	 * and the first four are the ones isValidForSendDlg checks.
	 */
	private static final String[] VALUES = { "p1", "p2", "p3", "lnk", "txt", "otp", "fido", "fpin" };
	/**
	 * The attributes homogeniziseInputWithCurrent fills in; one left out of this list is never
	 * taken over from the current phrase.
	 */
	private static final String[] ALL = { "p1", "p2", "p3", "lnk", "txt", "otp", "fido", "fpin",
			"as1", "as2", "as3", "ent", "mode", "sync", "bes", "usr", "priv", "otpa", "otpt", "fidoa",
			"edt", "wrb", "orig", "ts", "ft" };

	private static String get(DDXMLElement e, String n, String dflt) {
		// A null element reads as if every attribute were missing, so each getter returns its
		// default.
		String v = (e == null) ? "" : e.getAttribute(n);
		return v.isEmpty() ? dflt : v;
	}

	private static void set(DDXMLElement e, String n, String v) {
		if (e != null) e.setAttribute(n, (v == null) ? "" : v);
	}

	private static boolean is(DDXMLElement e, String n) {
		// Only exactly "1" is true; a missing attribute or "0" is false.
		return "1".equals(get(e, n, null));
	}

	private static void set(DDXMLElement e, String n, boolean v) {
		set(e, n, v ? "1" : "0");
	}

	private static String dec(AESPlnk key, DDXMLElement e, String n) {
		String v = get(e, n, null);
		// Null for a missing attribute and also when the stored text does not authenticate with
		// key, so callers cannot tell the two cases apart.
		return (v == null) ? null : key.decryptStringFromB64(v);
	}

	/**
	 * An empty value clears the attribute instead of storing an encrypted empty string.
	 */
	private static void enc(AESPlnk key, DDXMLElement e, String n, String v) {
		set(e, n, (v == null || v.isEmpty()) ? "" : key.encryptStringToB64(v));
	}

	private static DDXMLElement copy(DDXMLElement e) {
		// Deep copy made by serializing and parsing again; null if either step fails.
		return DDXMLElement.initWithXMLString(e.XMLString());
	}

	public static DDXMLElement makeP4FromB64String(String b64) {
		// Null when b64 is null or not Base64: the decoded null makes the parse fail, and
		// initWithXMLString returns null.
		return DDXMLElement.initWithXMLString(AESPlnk.b64decode2String(b64));
	}

	public static DDXMLElement makeNewP4(AESPlnk key, String p1, String p2, String p3, String link, String text) {
		DDXMLElement e = DDXMLElement.initWithXMLString("<p4/>");
		String[] v = { p1, p2, p3, link, text };
		// Values map by index to p1, p2, p3, lnk and txt; null or empty ones stay unset.
		for (int i = 0; i < v.length; i++) enc(key, e, VALUES[i], v[i]);
		return e;
	}

	public static void saveP4ByLidx(DDXMLElement p4, String lidx) {
		// Only the element as a whole is Base64 encoded here; its value attributes are already
		// ciphertext.
		PhraseLockApplication.getDB().update_px(lidx, "p4", AESPlnk.b64encode2String(p4.XMLString()));
	}

	public static void saveP4ByLidx(DDXMLElement p4, int lidx) {
		saveP4ByLidx(p4, String.valueOf(lidx));
	}

	public static void saveP4ByUuid(DDXMLElement p4, String p5_uuid, String usb_oi_pidx) {
		saveP4ByLidx(p4, PhraseLockApplication.getDB().getPhraseLidxByUUID(p5_uuid, usb_oi_pidx));
	}

	public static String getPhraseElement(AESPlnk key, DDXMLElement p4, int n) { return dec(key, p4, "p" + n); }
	public static void setPhraseElement(AESPlnk key, DDXMLElement p4, String v, int n) { enc(key, p4, "p" + n, v); }
	public static String getLinkElement(AESPlnk key, DDXMLElement p4) { return dec(key, p4, "lnk"); }
	public static void setLinkElement(AESPlnk key, DDXMLElement p4, String v) { enc(key, p4, "lnk", v); }
	public static String getTextElement(AESPlnk key, DDXMLElement p4) { return dec(key, p4, "txt"); }
	public static void setTextElement(AESPlnk key, DDXMLElement p4, String v) { enc(key, p4, "txt", v); }
	public static String getOTPSecretCode(AESPlnk key, DDXMLElement p4) { return dec(key, p4, "otp"); }
	public static void setOTPSecretCode(AESPlnk key, DDXMLElement p4, String v) { enc(key, p4, "otp", v); }
	public static String getFidoToken(AESPlnk key, DDXMLElement p4) { return dec(key, p4, "fido"); }
	public static void setFidoToken(AESPlnk key, DDXMLElement p4, String v) { enc(key, p4, "fido", v); }
	public static void deleteFidoToken(DDXMLElement p4) { set(p4, "fido", ""); }
	public static String getFidoPin(AESPlnk key, DDXMLElement p4) { return dec(key, p4, "fpin"); }
	public static void setFidoPin(AESPlnk key, DDXMLElement p4, String v) { enc(key, p4, "fpin", v); }

	public static boolean isOTPActive(DDXMLElement p4) { return is(p4, "otpa"); }
	public static void setOTPActive(DDXMLElement p4, boolean v) { set(p4, "otpa", v); }
	public static void setOTPTimerType(DDXMLElement p4) { set(p4, "otpt", "totp"); }
	public static boolean isFidoActive(DDXMLElement p4) { return is(p4, "fidoa"); }
	public static void setFidoActivation(DDXMLElement p4, boolean v) { set(p4, "fidoa", v); }
	// parts are sent unless switched off
	public static boolean isAutosend(DDXMLElement p4, int n) { return !"0".equals(get(p4, "as" + n, null)); }
	public static void setAutosend(DDXMLElement p4, String v, int n) { set(p4, "as" + n, v); }
	public static boolean isWithFinalEnter(DDXMLElement p4) { return is(p4, "ent"); }
	public static void setWithFinalEnter(DDXMLElement p4, boolean v) { set(p4, "ent", v); }
	/**
	 * A missing mode reads as 0, while a stored non-number throws NumberFormatException.
	 */
	public static int getOpMode(DDXMLElement p4) { return Integer.parseInt(get(p4, "mode", "0")); }
	public static void setOpMode(DDXMLElement p4, int v) { set(p4, "mode", String.valueOf(v)); }
	public static boolean isSyncActive(DDXMLElement p4) { return is(p4, "sync"); }
	public static void setSyncActive(DDXMLElement p4, boolean v) { set(p4, "sync", v); }
	public static String getBESUUID(DDXMLElement p4) { return get(p4, "bes", null); }
	public static void setBESUUID(DDXMLElement p4, String v) { set(p4, "bes", v); }
	public static String getUserUUID(DDXMLElement p4) { return get(p4, "usr", null); }
	public static void setUserUUID(DDXMLElement p4, String v) { set(p4, "usr", v); }
	public static boolean isPrivateEncrytion(DDXMLElement p4) { return is(p4, "priv"); }
	public static void setPrivateEncrytion(DDXMLElement p4, boolean v) { set(p4, "priv", v); }
	public static boolean isEditableActive(DDXMLElement p4) { return is(p4, "edt"); }
	public static void setEditableActive(DDXMLElement p4, boolean v) { set(p4, "edt", v); }
	public static boolean isWriteBackActive(DDXMLElement p4) { return is(p4, "wrb"); }
	public static void setWriteBackActive(DDXMLElement p4, boolean v) { set(p4, "wrb", v); }
	// "0" = own data, else the usbkey oi_pidx that owns the phrase
	public static String getOrigOiPidx(DDXMLElement p4) { return get(p4, "orig", "0"); }
	public static void setOrigOiPidx(DDXMLElement p4, String v) { set(p4, "orig", v); }
	/**
	 * Example: orig "0" or missing gives false; orig "17" gives true, 17 being the oi_pidx of the
	 * owning USB key.
	 */
	public static boolean isExternManaged(DDXMLElement p4) { return !getOrigOiPidx(p4).equals("0"); }
	public static String getChangeDateTs(DDXMLElement p4) { return get(p4, "ts", "0"); }
	public static void setChangeDateTs(DDXMLElement p4, String v) { set(p4, "ts", v); }
	public static String getChangeDateFt(DDXMLElement p4) { return get(p4, "ft", ""); }
	public static void setChangeDateFt(DDXMLElement p4, String v) { set(p4, "ft", v); }

	/** Same decrypted values. */
	public static boolean isImportEqual(AESPlnk key, DDXMLElement cur, DDXMLElement imp) {
		for (String n : VALUES) {
			String a = dec(key, cur, n), b = dec(key, imp, n);
			// Both elements must be encrypted with key. Missing and undecryptable values both
			// compare as "", so a field cleared in the import counts as a difference only when the
			// current one holds text.
			if (!((a == null) ? "" : a).equals((b == null) ? "" : b)) return false;
		}
		return true;
	}

	/** Copy of input with the attributes it lacks taken from current. */
	public static DDXMLElement homogeniziseInputWithCurrent(DDXMLElement current, DDXMLElement input) {
		if (current == null || input == null) return input;
		// Works on a copy, so input is left as passed in.
		DDXMLElement r = copy(input);
		for (String n : ALL) {
			// Ciphertext is copied as it is, without decrypting; an input with p1 set and p2
			// missing keeps its own p1 and takes the current p2.
			if (get(r, n, "").isEmpty()) set(r, n, get(current, n, ""));
		}
		return r;
	}

	/** The import's values win; what it lacks stays as in the current phrase. */
	public static DDXMLElement mergeImport(AESPlnk key, DDXMLElement cur, DDXMLElement imp) {
		// A null on either side gives null, whereas homogeniziseInputWithCurrent would return
		// input.
		return (cur == null || imp == null) ? null : homogeniziseInputWithCurrent(cur, imp);
	}

	/** Sync payload: JSON of the plain values, encrypted with the SKey; null without SKey. */
	public static String exportForSync(AESPlnk key, DDXMLElement p4, String label, DDXMLElement skey) {
		if (skey == null) return null;
		try {
			JSONObject js = new JSONObject();
			js.put("label", label);
			// Indices 0 to 4 are p1, p2, p3, lnk and txt; org.json's put removes the key for a
			// null value, so missing or undecryptable values are left out of the JSON.
			for (int i = 0; i < 5; i++) js.put(VALUES[i], dec(key, p4, VALUES[i]));
			// like the PCN export: OTP and FIDO only when active
			if (isOTPActive(p4)) js.put("otp", getOTPSecretCode(key, p4));
			if (isFidoActive(p4)) {
				js.put("fido", getFidoToken(key, p4));
				js.put("fpin", getFidoPin(key, p4));
			}
			// AESPlnk(skey) decodes the SKey's hex key and IV, so its fixed IV is used and no
			// random IV precedes the ciphertext.
			return new AESPlnk(skey).encryptStringToB64(js.toString());
		} catch (Exception e) {
			return null;
		}
	}

	/** Inverse of exportForSync, values encrypted with key; null when cipher does not open with skey. */
	public static DDXMLElement makeFromJSONImport(AESPlnk key, String cipher, DDXMLElement skey) {
		if (skey == null) return null;
		try {
			// A wrong SKey gives a null string, which makes the JSONObject constructor throw, and
			// the catch then returns null.
			JSONObject js = new JSONObject(new AESPlnk(skey).decryptStringFromB64(cipher));
			// optString yields "" for an absent key, so fields that exportForSync left out become
			// unset attributes again.
			DDXMLElement p4 = makeNewP4(key, js.optString("p1"), js.optString("p2"), js.optString("p3"),
					js.optString("lnk"), js.optString("txt"));
			String otp = js.optString("otp"), fido = js.optString("fido"), fpin = js.optString("fpin");
			if (!otp.isEmpty()) {
				setOTPTimerType(p4);
				setOTPSecretCode(key, p4, otp);
			}
			// OTP is active exactly when a secret was imported, and the timer type is set only in
			// that case.
			setOTPActive(p4, !otp.isEmpty());
			setFidoToken(key, p4, fido);
			setFidoPin(key, p4, fpin);
			// FIDO is switched on only when both token and PIN arrived; a token without a PIN is
			// stored but stays inactive.
			setFidoActivation(p4, !fido.isEmpty() && !fpin.isEmpty());
			return p4;
		} catch (Exception e) {
			return null;
		}
	}

	/** Copy with the values in clear, for the (afterwards encrypted) backup. */
	public static DDXMLElement decryptP4ForBackup(AESPlnk key, DDXMLElement p4) {
		DDXMLElement r = copy(p4);
		// A value that does not decrypt with key is written as "" and is lost from the copy.
		for (String n : VALUES) set(r, n, dec(key, p4, n));
		return r;
	}

	/** Inverse of decryptP4ForBackup (restore). */
	public static DDXMLElement encryptP4FromBackup(AESPlnk key, DDXMLElement p4) {
		DDXMLElement r = copy(p4);
		// Values are read from the plain input; with a key that has no IV, each value gets a fresh
		// random IV, so repeated restores give different ciphertext.
		for (String n : VALUES) enc(key, r, n, get(p4, n, null));
		return r;
	}

	public static boolean isValidForSendDlg(AESPlnk key, DDXMLElement p4) {
		// Active OTP or FIDO is enough even with no text; otherwise p1, p2, p3 or lnk must hold
		// text, and txt alone is not enough.
		if (isOTPActive(p4) || isFidoActive(p4)) return true;
		for (int i = 0; i < 4; i++) {
			String v = dec(key, p4, VALUES[i]);
			if (v != null && !v.isEmpty()) return true;
		}
		return false;
	}

	/** Autosend parts joined by TAB, CR at the end with final Enter; null when none. */
	public static String prepareFullLoginDataToSend(AESPlnk key, DDXMLElement p4) {
		StringBuilder sb = new StringBuilder();
		for (int n = 1; n <= 3; n++) {
			String v = getPhraseElement(key, p4, n);
			// Example: p1 "alice", p2 "pw", p3 empty, no as attributes and ent "1" give
			// "alice\tpw\r"; a part whose as is "0" is skipped without leaving an empty TAB.
			if (v != null && !v.isEmpty() && isAutosend(p4, n)) {
				if (sb.length() > 0) sb.append("\t");
				sb.append(v);
			}
		}
		if (sb.length() == 0) return null;
		if (isWithFinalEnter(p4)) sb.append("\r");
		return sb.toString();
	}
}
