/*
 * Runs Mobile Vision barcode detection behind a camera preview view. setup adds the preview to a
 * view group once. cameraOn either requests the camera permission and retries after it is granted,
 * or builds the detector and camera source on first use and starts the preview. Each newly tracked
 * barcode is turned into {"type":"VALUE-<format>","string":value} and passed to the callback set
 * with onResult. If starting fails, the preview is released and set to null, so cameraOn returns
 * early until setup runs again.
 */
package com.selleto.tap;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.json.JSONObject;

public class TapBarcode {

    /**
     * Requested preview size, as passed to setup and later given to CameraSource.
     */
    private int width;
    private int height;
    private BarcodeResult _onResult;
    private CameraSource cameraSource;
    private TapCameraPreview cameraPreview;
    private TapActivity activity;
    public final static int PERMISSION_CAMERA = TapActivity.PERMISSION_CAMERA;

    public interface BarcodeResult {
        public void run(JSONObject json);
    }

    /**
     * MultiProcessor calls create once for each new barcode it starts tracking, so the result
     * callback fires when a code first appears rather than on every frame.
     */
    private class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
        @Override
        public Tracker<Barcode> create(Barcode barcode) {
            JSONObject json = new JSONObject();
            String format = "";
            if (barcode.format == Barcode.EAN_13) {
                format = "EAN-13";
            } else if (barcode.format == Barcode.EAN_8) {
                format = "EAN-8";
            } else if (barcode.format == Barcode.QR_CODE) {
                format = "QR-CODE";
            } else if (barcode.format == Barcode.CALENDAR_EVENT) {
                format = "CALENDAR_EVENT";
            } else if (barcode.format == Barcode.EMAIL) {
                format = "EMAIL";
            } else if (barcode.format == Barcode.CONTACT_INFO) {
                format = "CONTACT_INFO";
            } else if (barcode.format == Barcode.ISBN) {
                format = "ISBN";
            } else if (barcode.format == Barcode.PHONE) {
                format = "PHONE";
            } else if (barcode.format == Barcode.PRODUCT) {
                format = "PRODUCT";
            } else if (barcode.format == Barcode.URL) {
                format = "URL";
            } else if (barcode.format == Barcode.GEO) {
                format = "GEO";
            } else if (barcode.format == Barcode.TEXT) {
                format = "TEXT";
            } else if (barcode.format == Barcode.SMS) {
                format = "SMS";
            }
            try {
                json.put("type", "VALUE-" + format);
                // String concatenation turns a null displayValue into the text "null".
                json.put("string", "" + barcode.displayValue);
                if (_onResult != null) {
                    _onResult.run(json);
                }
            } catch (Exception ex) {

            }
            Tap.log(json);
            // A plain Tracker ignores later updates for this barcode.
            return new Tracker<>();
        }
    }

    public TapBarcode(TapActivity activity) {
        this.activity = activity;
    }

    /**
     * Only the first call takes effect; later calls are ignored while a preview exists.
     */
    public void setup(ViewGroup viewGroup, int width, int height) {
        if (cameraPreview != null) {
            return;
        }
        this.width = width;
        this.height = height;
        cameraPreview = new TapCameraPreview(activity);
        cameraPreview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewGroup.addView(cameraPreview);
    }

    public void cameraOn() {
        if (cameraPreview == null) {
            return;
        }
        int rc = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        // Registers a static retry for the camera request code, so a granted permission calls
        // cameraOn again.
        if (rc != PackageManager.PERMISSION_GRANTED) {
            // Retry once the permission has been granted
            TapPermissionsImpl.registerStaticCallback(PERMISSION_CAMERA, new TapPermissionsImpl.PermissionCallback() {
                @Override
                public boolean onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        cameraOn();
                    }
                    return true;
                }
            });
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CAMERA}, PERMISSION_CAMERA);
            return;
        }
        // The detector and camera source are built only once and then reused across off and on
        // cycles.
        if (cameraSource == null) {
            BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(activity).build();
            MultiProcessor.Factory<Barcode> factory = new BarcodeTrackerFactory();
            MultiProcessor<Barcode> processor = new MultiProcessor.Builder<>(factory).build();
            barcodeDetector.setProcessor(processor);
            cameraSource = new CameraSource.Builder(activity, barcodeDetector).setFacing(CameraSource.CAMERA_FACING_BACK).setRequestedPreviewSize(width, height).setAutoFocusEnabled(true).build();
        }
        start();
    }

    public void cameraOff() {
        try {
            stop();
        } catch (Exception ex) {

        }
    }

    private void start() {
        // Any failure to start releases the preview.
        try {
            cameraPreview.start(cameraSource);
        } catch (Exception ex) {
            release();
        }
    }

    private void restart() {
        stop();
        start();
    }

    private void stop() {
        try {
            cameraPreview.stop();
        } catch (Exception ex) {

        }
    }

    /**
     * cameraPreview becomes null only if release() returns normally.
     */
    private void release() {
        try {
            cameraPreview.release();
            cameraPreview = null;
        } catch (Exception ex) {

        }
    }

    /**
     * Stops and restarts the same camera source after a configuration change.
     */
    public void onConfigurationChanged() {
        restart();
    }

    public void onDestroy() {
        release();
    }

    /**
     * Replaces any earlier callback; null silences results.
     */
    public void onResult(BarcodeResult result) {
        _onResult = result;
    }
}
