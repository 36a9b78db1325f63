/*
 * Empties the camera screen's image view and hides both brightness buttons, undoing
 * ShowPreviewRunnable; because it changes views it has to run on the main thread.
 */
package app.ui.camera;

import android.view.View;
import android.widget.ImageView;

import app.ui.ids.ViewIds;

import com.priletro.decamera.activity.CameraActivity;

public final class HidePreviewRunnable implements Runnable {
    public final CameraActivity activity;

    public HidePreviewRunnable(CameraActivity cameraActivity) {
        activity = cameraActivity;
    }

    /**
     * Each cast throws ClassCastException if an id resolves to a view that is not an ImageView.
     */
    @Override
    public final void run() {
        ((ImageView) activity.findCachedViewById(ViewIds.imageView)).setImageBitmap(null);
        ImageView btBrightnessMin = (ImageView) activity.findCachedViewById(ViewIds.btBrightnessMin);
        // The buttons keep their space, so the layout does not shift between show and hide.
        btBrightnessMin.setVisibility(View.INVISIBLE);
        ImageView btBrightnessPlus = (ImageView) activity.findCachedViewById(ViewIds.btBrightnessPlus);
        btBrightnessPlus.setVisibility(View.INVISIBLE);
    }
}
