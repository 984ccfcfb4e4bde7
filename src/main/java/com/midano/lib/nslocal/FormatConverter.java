/*
 * Passes hex conversion of byte arrays, in both directions, straight on to FC.
 */
package com.midano.lib.nslocal;

import com.midano.lib.FC;

public class FormatConverter {
    public static String byteArrayToHexString(byte[] data) {
        return FC.byteArrayToHexString(data);
    }

    public static byte[] hexStringToByteArray(String hex) {
        return FC.hexStringToByteArray(hex);
    }
}
