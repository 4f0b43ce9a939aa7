// Stand-in for the blikoon camera QR scanner (a device scanner, not served): it has no camera, so
// it closes at once with RESULT_CANCELED. Tests deliver scan results under the key the caller reads.
package com.blikoon.qrcodescanner;

import android.app.Activity;
import android.os.Bundle;

public class QrCodeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
