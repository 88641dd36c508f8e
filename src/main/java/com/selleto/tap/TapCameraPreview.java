/*
 * Shows camera frames in a full-size SurfaceView and starts a CameraSource on it only once a start
 * has been asked for and the surface exists, whichever of the two happens last. start stores the
 * source and sets the request flag, surfaceCreated sets the availability flag, and both then call
 * startIfReady. stop and release act on whatever source is held; release also drops it.
 */
package com.selleto.tap;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.vision.CameraSource;

/**
 * Shows the camera: the CameraSource starts on the surface once it exists and start was asked for.
 */
public class TapCameraPreview extends FrameLayout {

    private SurfaceView surfaceView;
    private CameraSource cameraSource;
    private boolean startRequested;
    private boolean surfaceAvailable;

    public TapCameraPreview(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (Exception exception) {
                    // A surface callback cannot throw a checked exception, so a failed camera
                    // start is handed to Tap.err instead.
                    Tap.err(exception);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only the flag is cleared here; the held source is left as it is.
                surfaceAvailable = false;
            }
        });
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource) throws Exception {
        this.cameraSource = cameraSource;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            // Dropping the reference makes later stop and release calls do nothing.
            cameraSource = null;
        }
    }

    private void startIfReady() throws Exception {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            // Clearing the request means a later surfaceCreated, for example after the surface is
            // rebuilt, does not start the same source again until start is called once more.
            startRequested = false;
        }
    }

}
