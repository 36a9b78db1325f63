/*
 * Puts a given bitmap into the camera screen's image view and makes both brightness buttons
 * visible, the reverse of HidePreviewRunnable; the activity and bitmap are fixed at construction,
 * so each instance always shows the same image.
 */
package app.ui.camera;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import app.ui.ids.ViewIds;

import com.priletro.decamera.activity.CameraActivity;

public final class ShowPreviewRunnable implements Runnable {
    public final CameraActivity activity;
    /**
     * A null bitmap would empty the image view yet still show the buttons.
     */
    public final Bitmap bitmap;

    public ShowPreviewRunnable(CameraActivity cameraActivity, Bitmap bitmap) {
        activity = cameraActivity;
        this.bitmap = bitmap;
    }

    /**
     * Android views may only be changed on the main thread, so post this there.
     */
    @Override
    public final void run() {
        ((ImageView) activity.findCachedViewById(ViewIds.imageView)).setImageBitmap(bitmap);
        ImageView btBrightnessMin = (ImageView) activity.findCachedViewById(ViewIds.btBrightnessMin);
        btBrightnessMin.setVisibility(View.VISIBLE);
        ImageView btBrightnessPlus = (ImageView) activity.findCachedViewById(ViewIds.btBrightnessPlus);
        btBrightnessPlus.setVisibility(View.VISIBLE);
    }
}
