/*
 * Extends the barcode scanner options so every intent from createScanIntent also carries
 * stopTitle, null unless set, as the STOPTITLE extra.
 */
package com.midano.plock6.lib;

import android.content.Context;
import android.content.Intent;

import com.journeyapps.barcodescanner.ScanOptions;

public class ScanOptions2 extends ScanOptions {

    static final String STOPTITLE = "STOPTITLE";
    public String stopTitle;

    @Override
    public Intent createScanIntent(Context context) {
        Intent intentScan = super.createScanIntent(context);
        intentScan.putExtra(STOPTITLE, this.stopTitle);
        return intentScan;
    }

}
