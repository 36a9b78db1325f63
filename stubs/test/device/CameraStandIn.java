/*
 * Stand-in for the camera device, and for the window system that makes the preview surface ready,
 * on Robolectric (the host here). It registers a back camera "0" and a front camera "1"; its three
 * shadows, named in robolectric.properties, fill what Robolectric's camera lacks: a camera opened
 * without the CAMERA permission is refused with a SecurityException, a capture session asked for
 * with a null handler is configured on the calling thread's looper, each capture or repeating
 * request is answered once with a focused, converged result, and abortCaptures does nothing. The
 * frames are what Robolectric's TextureView gives.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

public final class CameraStandIn {
    /** ImageFormat.JPEG as the stream map stores it. */
    private static final int BLOB = 0x21;

    /** Registers the back camera "0" and the front camera "1". */
    public static void install(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90, true));
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270, false));
    }

    /** What the window system does once a TextureView is on screen: its surface becomes available. */
    public static void surfaceReady(TextureView view) {
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
    }

    private static CameraCharacteristics camera(int facing, int orientation, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(BLOB, new Size(4000, 3000)).addOutputSize(BLOB, new Size(1920, 1080))
                .addOutputSize(new Size(1440, 1080)).addOutputSize(new Size(640, 480))
                .addOutputSize(new Size(320, 240)).addOutputSize(new Size(1280, 720)).build());
        return characteristics;
    }

    private static Handler orCurrent(Handler handler) {
        return handler != null ? handler : new Handler(Looper.myLooper());
    }

    @Implements(CameraManager.class)
    public static class Manager extends ShadowCameraManager {

        @Override
        @Implementation(minSdk = 35, maxSdk = 35)
        protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback,
                Executor executor, int uid, int oomScoreOffset, int rotationOverride) {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Lacking privileges to access camera service");
            }
            return super.openCameraDeviceUserAsync(cameraId, callback, executor, uid, oomScoreOffset, rotationOverride);
        }
    }

    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {

        @Override
        @Implementation(minSdk = 28)
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                Handler handler) throws CameraAccessException {
            super.createCaptureSession(outputs, callback, orCurrent(handler));
        }
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSessionImpl session;

        @Override
        @Implementation(minSdk = 28)
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            return answer(request, callback, handler);
        }

        @Override
        @Implementation(minSdk = 28)
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) {
            // Answered once here, while a real session keeps sending a result for each frame until
            // the repeating request is stopped.
            return answer(request, callback, handler);
        }

        /**
         * Does nothing here; a real session discards its pending and in-flight captures.
         */
        @Implementation
        protected void abortCaptures() {
        }

        private int answer(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Always focused-locked and converged, whatever the request asks, where a real camera
            // reports its actual focus and exposure state.
            TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                    .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                    .build();
            orCurrent(handler).post(() -> callback.onCaptureCompleted(session, request, result));
            // The same sequence id, 1, for every request; a real session returns a new one per
            // submission.
            return 1;
        }
    }
}
