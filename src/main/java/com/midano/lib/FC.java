/*
 * Stateless conversions between bytes, hex text, UUIDs and the current time; AESPlnk and SKeyX use
 * the hex pair to keep keys as text.
 */
package com.midano.lib;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/** Format helpers: hex, UUID bytes, time stamps. */
public class FC {
    public static String byteArrayToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // A negative byte is formatted unsigned, so (byte)-1 gives "ff"; output is lower case,
            // two characters per byte.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Returns null for null, odd-length or non-hex input. */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex == null || hex.length() % 2 != 0) return null;
        byte[] ret = new byte[hex.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            // Character.digit accepts both letter cases and returns -1 for anything else, which
            // the next check turns into null; "0aF3" gives {0x0a, (byte)0xf3}.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return null;
            ret[i] = (byte) ((hi << 4) | lo);
        }
        return ret;
    }

    /** 16 bytes, big-endian: most significant long first. */
    public static byte[] UUID_128_ToByteArray(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    /** Epoch seconds as a decimal string. */
    public static String getCurrentTimeStamp() {
        // Integer division truncates, so 1999 ms after the epoch gives "1".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public static String getCurrentFormatetDate() {
        // Formats in the device's default locale and time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }
}
