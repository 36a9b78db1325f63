/*
 * Checks PreviewActivity, which reads the shot and overlay from App, blends them and offers share,
 * save and close. Each case seeds App, builds the activity and waits for btSave to become visible,
 * which the tests treat as the point where the screen is ready. The cases cover where the overlay
 * lands, the share chooser, the saved PNG with its media scan and toast, close, and what happens
 * with no shot.
 */
package com.priletro.decamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.priletro.decamera.App;
import com.priletro.decamera.R;
import com.priletro.decamera.Start;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    /**
     * One colour per bitmap means each pixel of the blend shows which source it came from.
     */
    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Opens the preview on a red 100x80 shot with a blue 40x20 overlay and waits for the blend. */
    private static PreviewActivity blended() throws InterruptedException {
        App app = (App) RuntimeEnvironment.getApplication();
        app.setCapturedBitmap(filled(100, 80, Color.RED));
        app.setOverlayBitmap(filled(40, 20, Color.BLUE));
        return opened();
    }

    private static PreviewActivity opened() throws InterruptedException {
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        View save = preview.findViewById(R.id.btSave);
        Start.await(() -> save.getVisibility() == View.VISIBLE);
        return preview;
    }

    @Test
    public void blendCentresTheOverlayOnTheShot() throws Exception {
        PreviewActivity preview = blended();
        Bitmap blend = preview.getCombinedBitmap();
        // The blend takes the shot's size, not the overlay's.
        assertEquals(100, blend.getWidth());
        assertEquals(80, blend.getHeight());
        // Centred, the 40x20 overlay starts at x (100-40)/2 = 30 and y (80-20)/2 = 30, so it
        // covers x 30 to 69 and y 30 to 49. That makes (50,40) and (30,30) blue, while (0,0) and
        // (29,40), one pixel left of its edge, stay red.
        assertEquals(Color.BLUE, blend.getPixel(50, 40));
        assertEquals(Color.RED, blend.getPixel(0, 0));
        assertEquals(Color.RED, blend.getPixel(29, 40));
        assertEquals(Color.BLUE, blend.getPixel(30, 30));
        ImageView display = preview.findViewById(R.id.imgDisplay);
        assertTrue(display.getDrawable().getIntrinsicWidth() > 0);
        // The progress dialog carried the please-wait message and has been closed by the time
        // btSave shows.
        assertEquals(preview.getString(R.string.preview_image_progress_please_wait_message),
                preview.getProgressDialog().b.getText().toString());
        assertFalse(preview.getProgressDialog().d.isShowing());
    }

    @Test
    public void shareOffersTheBlendAsContent() throws Exception {
        PreviewActivity preview = blended();
        preview.findViewById(R.id.btShare).performClick();
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(preview.getString(R.string.share_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The image goes as a content: URI inside an ACTION_SEND wrapped in a chooser, not as a
        // file: path.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void saveWritesThePngAndTellsTheScanner() throws Exception {
        PreviewActivity preview = blended();
        View save = preview.findViewById(R.id.btSave);
        save.performClick();
        // Only once btSave is GONE are the file, the broadcast and the toast looked at.
        Start.await(() -> save.getVisibility() == View.GONE);
        // The PNG lands in a folder named after the app_name string under external storage, as its
        // only file, for example image42.png.
        File[] files = new File(Environment.getExternalStorageDirectory(), preview.getString(R.string.app_name)).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("image\\d+\\.png"));
        Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
        assertEquals(100, saved.getWidth());
        assertEquals(80, saved.getHeight());
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(files[0]), scan.getData());
        assertEquals(preview.getString(R.string.preview_image_saved_message), ShadowToast.getTextOfLatestToast());
        assertFalse(preview.getProgressDialog().d.isShowing());
    }

    @Test
    public void closeFinishes() throws Exception {
        PreviewActivity preview = blended();
        preview.findViewById(R.id.btClose).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void withoutAShotNothingIsSharedOrSaved() throws Exception {
        // Robolectric gives each test a fresh App, so both bitmaps are null here and the blend is
        // null too.
        PreviewActivity preview = opened();
        assertNull(preview.getCombinedBitmap());
        assertFalse(preview.getProgressDialog().d.isShowing());

        preview.findViewById(R.id.btShare).performClick();
        assertNull(shadowOf(preview).getNextStartedActivity());

        View save = preview.findViewById(R.id.btSave);
        save.performClick();
        // Save with no blend still shows the dialog; once it closes, the button must still be
        // visible and no toast shown.
        Dialog dialog = preview.getProgressDialog().d;
        Start.await(() -> !dialog.isShowing());
        assertEquals(View.VISIBLE, save.getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
