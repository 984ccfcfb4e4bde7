package com.midano.def;

public interface IGMod {
    /**
     * Three boolean constants, each true, inlined where other code reads them.
     */
    boolean EXCLUDE_ZXING_CODE = true;
    boolean SUPPORT_PORTRAIT_ONLY = true;
    boolean CAMERA_SUPPORT_PORTRAIT_ONLY = true;
}
