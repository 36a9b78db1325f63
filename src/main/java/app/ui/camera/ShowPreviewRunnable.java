package app.ui.camera;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.ui.ids.ViewIds;

import com.priletro.decamera.activity.CameraActivity;

/**
 * Shows the captured bitmap and reveals both brightness buttons. HidePreviewRunnable undoes
 * exactly these steps.
 */
public final class ShowPreviewRunnable implements Runnable {
    public final CameraActivity activity;
    public final kotlin.jvm.internal.Ref.ObjectRef result;

    public ShowPreviewRunnable(CameraActivity cameraActivity, kotlin.jvm.internal.Ref.ObjectRef result) {
        activity = cameraActivity;
        this.result = result;
    }

    /**
     * Android views may only be changed on the main thread, so post this there. result.element must be a
     * Bitmap or null; any other type throws ClassCastException when the image is set.
     */
    @Override
    public final void run() {
        ((ImageView) activity.findCachedViewById(ViewIds.imageView)).setImageBitmap((Bitmap) result.element);
        ImageView btBrightnessMin = (ImageView) activity.findCachedViewById(ViewIds.btBrightnessMin);
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(btBrightnessMin, "btBrightnessMin");
        // 0 is View.VISIBLE.
        btBrightnessMin.setVisibility(0);
        ImageView btBrightnessPlus = (ImageView) activity.findCachedViewById(ViewIds.btBrightnessPlus);
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(btBrightnessPlus, "btBrightnessPlus");
        btBrightnessPlus.setVisibility(0);
    }
}
