/*
 * Barcode capture screen reused under its own activity class.
 */
package com.briralix.chris.concordian;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {
}
