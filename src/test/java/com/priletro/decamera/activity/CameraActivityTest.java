/*
 * Drives CameraActivity on Robolectric with CameraStandIn's cameras. It reads the private fields
 * cameraDevice, captureSession, backgroundHandler and cameraOpenCloseLock by reflection, so
 * renaming any of them breaks these tests. openCamera is the shared setup: it goes through
 * MainActivity's button, builds the started CameraActivity, makes its preview surface available
 * and waits for camera "1" to run a preview.
 */
package com.priletro.decamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import com.priletro.decamera.App;
import com.priletro.decamera.R;
import com.priletro.decamera.Start;

import device.CameraStandIn;

import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /** From the app's start: grants the permissions, presses the camera button and shows its preview. */
    static CameraActivity openCamera() throws Exception {
        // Granted first, so the press starts CameraActivity directly with no permission question.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity main = Start.launch();
        main.findViewById(R.id.btCamera).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // Robolectric never makes the surface available by itself, so CameraStandIn calls the
        // view's listener with one.
        CameraStandIn.surfaceReady((TextureView) camera.findViewById(R.id.cameraTextureView));
        // Camera "1" is CameraStandIn's front camera.
        awaitPreview(camera, "1");
        return camera;
    }

    /** Waits until the camera with this id is open and its preview session runs. */
    private static void awaitPreview(CameraActivity camera, String id) throws InterruptedException {
        Start.await(() -> {
            // The id is compared as well, so after a switch the wait lasts until the field holds
            // the new camera, not the earlier one.
            CameraDevice device = ReflectionHelpers.getField(camera, "cameraDevice");
            return device != null && device.getId().equals(id)
                    && ReflectionHelpers.getField(camera, "captureSession") != null;
        });
    }

    private static Bitmap shown(ImageView view) {
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static void idleCameraThread(CameraActivity camera) {
        Handler handler = ReflectionHelpers.getField(camera, "backgroundHandler");
        shadowOf(handler.getLooper()).idle();
    }

    @Test
    public void previewOpensTheFrontCamera() throws Exception {
        openCamera();
    }

    @Test
    public void switchOpensTheBackCamera() throws Exception {
        CameraActivity camera = openCamera();
        camera.findViewById(R.id.btChangeCamera).performClick();
        // Camera "0" is CameraStandIn's back camera, so the switch is complete once a session runs
        // on it.
        awaitPreview(camera, "0");
    }

    @Test
    public void pairOfShotsOpensThePreview() throws Exception {
        CameraActivity camera = openCamera();
        ImageView imageView = camera.findViewById(R.id.imageView);
        View dim = camera.findViewById(R.id.btBrightnessMin);
        View brighten = camera.findViewById(R.id.btBrightnessPlus);
        View capture = camera.findViewById(R.id.rlCapture);
        App app = (App) camera.getApplication();

        camera.findViewById(R.id.btCameraCapture).performClick();
        // Only the camera thread is idled here; while the main looper stays paused, App must not
        // hold the shot yet.
        idleCameraThread(camera);
        assertNull("the shot waits for the UI thread", app.getCapturedBitmap());
        Start.await(() -> shown(imageView) != null);
        idleCameraThread(camera);
        assertEquals(0.75f, imageView.getAlpha(), 0.001f);
        assertEquals(View.VISIBLE, dim.getVisibility());
        assertEquals(View.VISIBLE, brighten.getVisibility());

        camera.findViewById(R.id.btCameraCapture).performClick();
        // The second shot empties imageView, which the test takes as the sign that both bitmaps
        // are stored and PreviewActivity was started.
        Start.await(() -> shown(imageView) == null);
        for (Bitmap bitmap : new Bitmap[] {app.getCapturedBitmap(), app.getOverlayBitmap()}) {
            assertEquals(capture.getWidth(), bitmap.getWidth());
            assertEquals(capture.getHeight(), bitmap.getHeight());
        }
        assertEquals(PreviewActivity.class.getName(),
                shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.INVISIBLE, dim.getVisibility());
        assertEquals(View.INVISIBLE, brighten.getVisibility());
    }

    @Test
    public void refusedCameraLeavesTheLockFree() {
        // No permission is granted here, so CameraStandIn's manager throws SecurityException when
        // the activity opens a camera.
        CameraStandIn.install(RuntimeEnvironment.getApplication());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        CameraStandIn.surfaceReady((TextureView) camera.findViewById(R.id.cameraTextureView));
        Semaphore lock = ReflectionHelpers.getField(camera, "cameraOpenCloseLock");
        // A free permit shows the lock was given back after the refused open; with 0 left, any
        // later acquire on it would wait.
        assertEquals(1, lock.availablePermits());
    }

    @Test
    public void opacityButtonsFollowTheirRules() {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        ImageView imageView = camera.findViewById(R.id.imageView);
        View dim = camera.findViewById(R.id.btBrightnessMin);
        View brighten = camera.findViewById(R.id.btBrightnessPlus);

        imageView.setAlpha(0.75f);
        dim.performClick();
        // A dim press takes 0.1 off: 0.75 gives 0.65.
        assertEquals(0.65f, imageView.getAlpha(), 0.001f);
        // Ends only when dimming has brought alpha to 0 or below: from 0.65, six presses reach
        // about 0.05 and the next must cross. The exact value is kept in gone rather than assumed.
        while (imageView.getAlpha() > 0) {
            dim.performClick();
        }
        float gone = imageView.getAlpha();
        dim.performClick();
        assertEquals(gone, imageView.getAlpha(), 0f);

        // From the floor, one brighten press gives exactly 0.1, whatever value gone held.
        brighten.performClick();
        assertEquals(0.1f, imageView.getAlpha(), 0f);
        brighten.performClick();
        assertEquals(0.2f, imageView.getAlpha(), 0.001f);
        // At 1 a brighten press leaves alpha at 1 rather than 1.1.
        imageView.setAlpha(1f);
        brighten.performClick();
        assertEquals(1f, imageView.getAlpha(), 0f);
    }
}
