/*
 * Keeps two bitmaps on the application object, which lasts as long as the process, so a bitmap one
 * activity sets can be read by another. The fields are plain references with no lock or copy: each
 * set replaces the earlier bitmap, and a get before any set returns null.
 */
package com.priletro.decamera;

import android.app.Application;
import android.graphics.Bitmap;

/**
 * Carries the shots from CameraActivity to PreviewActivity: the last captured frame and the
 * overlay drawn from the capture area.
 */
public class App extends Application {
    private Bitmap capturedBitmap;
    private Bitmap overlayBitmap;

    public Bitmap getCapturedBitmap() {
        return capturedBitmap;
    }

    public void setCapturedBitmap(Bitmap bitmap) {
        capturedBitmap = bitmap;
    }

    public Bitmap getOverlayBitmap() {
        return overlayBitmap;
    }

    public void setOverlayBitmap(Bitmap bitmap) {
        overlayBitmap = bitmap;
    }
}
