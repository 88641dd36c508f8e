/*
 * Checks device features reached through the bridge. pick-photo with source 1 asks for the camera
 * permission and then starts a capture whose output is a FileProvider content URI. The captured
 * picture is downsampled, saved as JPEG and uploaded, and the page callback gets the upload's
 * details. A failed upload hides the progress overlay without calling back. Source 2 asks for
 * storage and starts a gallery pick. need location asks for both location permissions in one
 * request. A camera component is placed by dp rect and starts its preview only once the permission
 * is granted and the surface exists.
 */
package com.selleto.tap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.vision.CameraSource;
import com.selleto.iolettore.AppActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

public class DeviceTest extends AppTestCase {

    /**
     * Delivers a permission result straight to the activity. A new int array is all zeros, which
     * equals PERMISSION_GRANTED, so every permission listed counts as granted.
     */
    private static void grant(Activity activity, int requestCode, String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        int[] granted = new int[permissions.length];
        activity.onRequestPermissionsResult(requestCode, permissions, granted);
    }

    @Test
    public void pickPhotoTakesOneCompressesAndUploadsIt() throws Exception {
        AppActivity activity = startApp();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // A camera activity is registered so that the capture intent resolves to something.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        post(top(activity), "{\"what\":\"pick-photo\",\"source\":1,\"service\":\"api/photo\",\"callback\":\"shown\"}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        grant(activity, request.requestCode, Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(TapActivity.REQUEST_IMAGE_CAPTURE, capture.requestCode);
        // The picture goes to a content URI served by the FileProvider that createProviders
        // created.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.selleto.tap.provider", output.getAuthority());

        // The camera app writes its picture where it was asked to.
        Bitmap picture = Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(Tap.getFileCache(activity, TapActivity.FILENAME_IMAGE_CAPTURE))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The data is null, as from a camera that writes to EXTRA_OUTPUT; the app reads the file
        // it asked for.
        activity.onActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        // The callback runs as "var c = shown; c({...})". The relative service "api/photo" is
        // reported back as "/api/photo".
        JSONObject answer = argument(js("var c = shown; c("));
        assertEquals("/api/photo", answer.getString("service"));
        File upload = new File(activity.getCacheDir(), TapActivity.FILENAME_IMAGE_CAPTURE);
        // The size reported is the length of the compressed file in the cache directory.
        assertEquals(upload.length(), answer.getJSONArray("files").getJSONObject(0).getLong("size"));
        byte[] jpeg = Tap.readBytes(upload);
        // The bytes FF D8 are the JPEG start-of-image marker, so the PNG was re-encoded.
        assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        // Halving 2400x1800 once gives 1200x900. Halving again would give 600x450, whose short
        // side is under 600, so sampling stops at 1200x900.
        BufferedImage image = ImageIO.read(upload);
        // Compressor samples by powers of two while both sides stay at least 600.
        assertEquals("1200x900", image.getWidth() + "x" + image.getHeight());

        // An upload that fails takes the overlay away.
        post(top(activity), "{\"what\":\"pick-photo\",\"source\":1,\"service\":\"https://localhost:1/api/photo\",\"callback\":\"shown\"}");
        // Port 1 cannot be reached, so this upload fails. The result is delivered directly,
        // reusing the file already in the cache.
        activity.onActivityResult(TapActivity.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        waitFor(() -> activity.getProgress().getVisibility() == View.GONE);
        // The count stays at 1: the failed upload did not call the callback.
        assertEquals(1, count("var c = shown; c("));

        post(top(activity), "{\"what\":\"pick-photo\",\"source\":2,\"service\":\"api/photo\",\"callback\":\"function(){}\"}");
        request = shadowOf(activity).getLastRequestedPermission();
        // Source 2 asks for WRITE_EXTERNAL_STORAGE, not CAMERA.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        grant(activity, request.requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TapActivity.REQUEST_PICK_IMAGE, pick.requestCode);
        // The started intent carries the ACTION_PICK gallery intent as its EXTRA_INTENT.
        Intent gallery = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
    }

    @Test
    public void needLocationAsksForBothPermissionsThenGoesOn() throws Exception {
        AppActivity activity = startApp();
        post(top(activity), "{\"what\":\"need\",\"type\":\"location\"}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Fine and coarse location are asked for together, in a single request.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        grant(activity, request.requestCode, request.requestedPermissions);
        // After the grant no further request is made, so the last request is still the same one.
        assertEquals(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void componentCameraStartsThePreviewOnceAllowedAndReleasesIt() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back-facing camera at id 0 gives CameraSource a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        ActivityController<AppActivity> controller = start(Robolectric.buildActivity(AppActivity.class));
        AppActivity activity = controller.get();
        post(top(activity), "{\"what\":\"component\",\"class\":\"camera\",\"rect\":{\"x\":10,\"y\":20,\"w\":100,\"h\":50}}");
        FrameLayout layout = frameLayout(activity);
        ViewGroup.MarginLayoutParams frame = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
        TapCameraPreview preview = (TapCameraPreview) layout.getChildAt(0);
        float density = activity.getResources().getDisplayMetrics().density;
        // Rect values are in dp and are truncated to pixels. For example, at density 2, x = 10
        // gives a leftMargin of 20.
        assertEquals((int) (10 * density), frame.leftMargin);
        assertEquals((int) (20 * density), frame.topMargin);
        assertEquals((int) (100 * density), frame.width);
        assertEquals((int) (50 * density), frame.height);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // A refusal asks no more; a later grant starts the camera.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // After a refusal the last request is the very same object, so no new request was made.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        grant(activity, request.requestCode, Manifest.permission.CAMERA);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        // Robolectric does not create the surface, so each registered callback's surfaceCreated is
        // called by hand. This is the step that lets TapCameraPreview start the source.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // The CameraSource is read from the private cameraSource field of the TapBarcode instance
        // that TapWhat returns for this activity.
        Field source = TapBarcode.class.getDeclaredField("cameraSource");
        source.setAccessible(true);
        CameraSource cameraSource = (CameraSource) source.get(TapWhat.getBarcodeInstance(activity));
        Camera camera = null;
        // The Camera is found by its field type rather than by field name; if more than one field
        // matches, the last one wins.
        for (Field field : CameraSource.class.getDeclaredFields()) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                camera = (Camera) field.get(cameraSource);
            }
        }
        // The camera previews into the preview's own surface holder.
        assertSame(surface.getHolder(), shadowOf(camera).getPreviewDisplay());
        assertTrue(shadowOf(camera).isPreviewing());
        // Taking the activity through pause, stop and destroy must release the camera.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
    }
}
