/*
 * Opens a QR-only camera scanner and returns the first decoded text to the caller as the
 * "SCAN_RESULT" extra with RESULT_OK, then finishes. The decode callbacks stop decoding before
 * returning, and a timestamp check drops results that come less than DELAY_BETWEEN_SCANS
 * milliseconds apart. A CaptureManager is set up from the launching intent, a button toggles
 * between the front and back cameras, and onResume/onPause forward to the barcode view. If camera
 * permission is missing it is requested; once granted the activity restarts itself with its own
 * intent.
 */
package com.briralix.chris.concordian;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.util.Arrays;
import java.util.List;

public class ScanQRCodeActivity extends AppCompatActivity {
    CaptureManager capture;
    private CompoundBarcodeView qrCodeReaderView;
    Button swapButton;
    private final String TAG = "ScanQRCodeActivity";

    Boolean isBackCam = true;

    /**
     * Time of the last accepted result; it starts at 0, so the first scan always passes.
     */
    private long lastTimestamp = 0;
    /**
     * Minimum gap in milliseconds: with an accepted result at t=1000, one at 1050 is dropped (50 <
     * 100), while one at 1100 passes (100 is not < 100).
     */
    public static final long DELAY_BETWEEN_SCANS = 100;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrcode);
        qrCodeReaderView = findViewById(R.id.qrdecoderview);

        // The decoder factory is limited to QR codes, so other barcode types are not decoded.
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE);

        qrCodeReaderView
                .getBarcodeView()
                .setDecoderFactory(new DefaultDecoderFactory(formats));
        qrCodeReaderView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // Results without text carry nothing to return, so they are skipped.
                if (result.getText() == null) return;

                long now = System.currentTimeMillis();
                if (now - lastTimestamp < DELAY_BETWEEN_SCANS) {
                    return; // prevent duplicate scans
                }
                lastTimestamp = now;

                // Decoding stops before finishing so that no further result reaches this callback
                // while the activity closes.
                qrCodeReaderView.getBarcodeView().stopDecoding();

                Intent data = new Intent();
                data.putExtra("SCAN_RESULT", result.getText());
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        });
        // Same handling as the continuous callback above: stop decoding, return the text with
        // RESULT_OK and finish.
        qrCodeReaderView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                if (result.getText() == null) return;

                long now = System.currentTimeMillis();
                if (now - lastTimestamp < DELAY_BETWEEN_SCANS) {
                    return; // prevent duplicate scans
                }
                lastTimestamp = now;

                qrCodeReaderView.getBarcodeView().stopDecoding();

                Intent data = new Intent();
                data.putExtra("SCAN_RESULT", result.getText());
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        });
        // The CaptureManager takes its scan options from the launching intent and any saved state
        // before decoding starts.
        capture = new CaptureManager(this, qrCodeReaderView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();

        swapButton = findViewById(R.id.swapButton);
        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggle front and back camera lenses
                CameraSettings settings = qrCodeReaderView.getBarcodeView().getCameraSettings();
                // The preview is paused before the settings change and resumed after, so the
                // camera reopens with the new id.
                if (qrCodeReaderView.getBarcodeView().isPreviewActive()) {
                    qrCodeReaderView.pause();
                }
                // Any id that is not the front-facing one, the default "none requested" too, is the
                // rear camera, so it switches to front.
                if (settings.getRequestedCameraId() != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    settings.setRequestedCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
                } else {
                    settings.setRequestedCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
                }

                qrCodeReaderView.getBarcodeView().setCameraSettings(settings);

                qrCodeReaderView.resume();
            }
        });

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_DENIED)
        {
            // The result arrives in onRequestPermissionsResult under MY_CAMERA_REQUEST_CODE.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
        }
    }


    private static final int MY_CAMERA_REQUEST_CODE = 100;
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MY_CAMERA_REQUEST_CODE) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "camera permission granted", Toast.LENGTH_LONG).show();
                // The activity restarts with the same intent so the scanner opens again, now with
                // camera access.
                Intent myIntent = getIntent();
                finish();
                startActivity(myIntent);
            } else {
                // On denial the activity stays open without a usable camera.
                Toast.makeText(this, "camera permission denied", Toast.LENGTH_LONG).show();
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (qrCodeReaderView != null) {
           // Keeps the camera preview tied to the activity lifecycle: started here and released in
           // onPause.
           qrCodeReaderView.getBarcodeView().resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (qrCodeReaderView != null) {
            qrCodeReaderView.getBarcodeView().pause();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }


}
