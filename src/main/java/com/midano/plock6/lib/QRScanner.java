package com.midano.plock6.lib;

import android.view.View;
import android.widget.Button;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.midano.plock6.R;

/**
 * Capture screen started through ScanContract (ScanOptions2). zxing's CaptureActivity does the
 * scanning and returns the result; this screen adds the stop button labelled with STOPTITLE.
 */
public class QRScanner extends CaptureActivity {

    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_qrscanner);
        Button stop = findViewById(R.id.qrStop);
        String title = getIntent().getStringExtra(ScanOptions2.STOPTITLE);
        if (title != null) stop.setText(title);
        stop.setOnClickListener((View v) -> finish());
        return findViewById(R.id.zxing_barcode_scanner);
    }
}
