/*
 * Shows a captured photo with an overlay centered on top of it, and lets the user share, save or
 * close the result. onCreate wires the three buttons to one ClickListener keyed by an action code,
 * starts ComposeTask to build the blend off the main thread, and loads a banner ad and an
 * interstitial ad. ComposeTask fills combinedBitmap, which both the share branch and SaveTask
 * read, and the save button is made visible only once composing is done. Each task creates
 * progressDialog in onPreExecute, and its onPostExecute reads it with !!, so it relies on that
 * setup having run first.
 */
package com.priletro.decamera.activity

import androidx.appcompat.app.AppCompatActivity
import a.b.k.v
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.priletro.decamera.App
import com.priletro.decamera.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import d.a.a.a.a
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar

class PreviewActivity : AppCompatActivity() {
    /**
     * Null until ComposeTask assigns it on a worker thread, and it stays null if reading the
     * source bitmaps throws before createBitmap runs.
     */
    var combinedBitmap: Bitmap? = null
    /**
     * Each task's onPreExecute replaces this reference, so it holds the one from the task started
     * last.
     */
    var progressDialog: a? = null
    /**
     * Assigned in onCreate, which runs before any SaveTask can reach onPostExecute and read it.
     */
    lateinit var mInterstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)
        v.b(this)
        findViewById<ImageView>(R.id.btShare)
            .setOnClickListener(ClickListener(0, this))
        findViewById<ImageView>(R.id.btSave)
            .setOnClickListener(ClickListener(1, this))
        findViewById<ImageView>(R.id.btClose)
            .setOnClickListener(ClickListener(2, this))

        // Composing starts at once on the shared thread pool with no arguments, because the task
        // reads its inputs from App.
        ComposeTask().executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            *arrayOf<String?>()
        )

        MobileAds.initialize(this) { }
        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adView).loadAd(adRequest)

        // Loaded only once here, so SaveTask can show it only if loading has finished by the time
        // a save succeeds.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.setAdUnitId(getString(R.string.int_ad_unit_ad))
        val intAdRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(intAdRequest)
    }

    // action: 0 = share, 1 = save, 2 = close
    class ClickListener(val action: Int, val target: PreviewActivity) : View.OnClickListener {
        /**
         * Dispatches on the action code fixed at construction, and any code outside 0..2 throws.
         */
        override fun onClick(v: View?) {
            when (action) {
                0 -> {
                    // Every share inserts a new MediaStore entry titled "title" and shares the
                    // content URI it returns. Without a blend the insert fails and nothing is shared.
                    val path = MediaStore.Images.Media.insertImage(
                        target.contentResolver, target.combinedBitmap,
                        "title", null
                    ) ?: return
                    val uri = Uri.parse(path)
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    // The wildcard type lets the chooser offer any app that accepts images.
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    target.startActivity(
                        Intent.createChooser(
                            shareIntent,
                            target.getString(R.string.share_title)
                        )
                    )
                }
                1 -> {
                    // Each tap starts a new SaveTask, so taps made before the button is hidden
                    // each write a separate file.
                    target.SaveTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        *arrayOf<String?>()
                    )
                }
                2 -> {
                    target.finish()
                }
                else -> throw NullPointerException()
            }
        }
    }

    inner class ComposeTask : AsyncTask<String?, Void?, Bitmap?>() {
        override fun doInBackground(vararg params: String?): Bitmap? {
            try {
                // Both source bitmaps are read from the App instance, so they must be stored there
                // before this activity runs; a null captured bitmap throws at the !! and is caught
                // below.
                val app: App = application as App
                val capturedBitmap: Bitmap? = app.getCapturedBitmap()
                val overlayBitmap: Bitmap? = app.getOverlayBitmap()
                combinedBitmap = Bitmap.createBitmap(
                    capturedBitmap!!.getWidth(), capturedBitmap.height,
                    Bitmap.Config.ARGB_8888
                )
                val canvas: Canvas = Canvas(combinedBitmap!!)
                val bottomDrawable: BitmapDrawable = BitmapDrawable(
                    getResources(),
                    capturedBitmap
                )
                val topDrawable: BitmapDrawable = BitmapDrawable(
                    getResources(),
                    overlayBitmap
                )

                // Center the overlay on the captured image
                val topX: Int = (combinedBitmap!!.width - overlayBitmap!!.width) / 2
                // Example: a 1080x1920 capture and a 600x800 overlay give topX = 240 and topY =
                // 560, so the overlay covers 240..840 by 560..1360; an overlay larger than the
                // capture gets a negative offset, and its edges fall outside the canvas.
                val topY: Int = (combinedBitmap!!.height - overlayBitmap.height) / 2

                bottomDrawable.setBounds(0, 0, capturedBitmap.width, capturedBitmap.height)
                topDrawable.setBounds(
                    topX, topY, overlayBitmap.width + topX,
                    overlayBitmap.height + topY
                )

                // The capture is painted first so the overlay lands on top of it.
                bottomDrawable.draw(canvas)
                topDrawable.draw(canvas)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Returning the field rather than a local means onPostExecute gets whatever was
            // assigned before any exception.
            return combinedBitmap
        }

        override fun onPostExecute(result: Bitmap?) {
            // A null result leaves the image view empty, but the save button is still shown.
            findViewById<ImageView>(R.id.imgDisplay).setImageBitmap(result)
            val btSave = findViewById<ImageView>(R.id.btSave)
            btSave.visibility = View.VISIBLE
            progressDialog!!.d.dismiss()
        }

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = a(this@PreviewActivity)
            progressDialog?.b?.setText(getString(R.string.preview_image_progress_please_wait_message))
            progressDialog?.a()
        }
    }

    inner class SaveTask() : AsyncTask<String?, Void?, String?>() {

        override fun doInBackground(vararg params: String?): String? {
            val now = Calendar.getInstance()
            // Files go to the external storage root under a folder named after the app; the result
            // of mkdirs is ignored, and a missing folder surfaces as an exception when the stream
            // opens.
            val path = Environment.getExternalStorageDirectory()
            val folderPath = "/${getString(R.string.app_name)}/"

            val dir = File(path.absolutePath + folderPath)
            dir.mkdirs()
            // The millisecond timestamp keeps names apart between saves.
            val fileName = "image${now.timeInMillis}.png"
            val file = File(dir, fileName)
            try {
                // A false result from compress, or a null combinedBitmap giving null, becomes an
                // IOException so that the failure path runs.
                FileOutputStream(file).use { f ->
                    if (combinedBitmap?.compress(Bitmap.CompressFormat.PNG, 100, f) != true) throw IOException("The image was not written")
                    f.flush()
                }

                // Let the media scanner pick up the saved image
                val contentUri = Uri.fromFile(file)
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
            } catch (e: Exception) {
                e.printStackTrace()
                progressDialog!!.d.dismiss()
                return null
            }
            // onPostExecute tells of the save only when this result is not null.
            return ""
        }

        override fun onPostExecute(result: String?) {
            // On failure the catch in doInBackground has already called dismiss, so this returns
            // without touching the views.
            if (result == null) return
            val btSave = findViewById<ImageView>(R.id.btSave)
            // Hiding the button stops further saves of the same blend.
            btSave.visibility = View.GONE
            progressDialog!!.d.dismiss()
            Toast.makeText(
                this@PreviewActivity,
                getString(R.string.preview_image_saved_message), Toast.LENGTH_SHORT
            ).show();
            // isLoaded is false while the ad is still loading or after it fails, and in that case
            // nothing is shown.
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            }
        }

        /**
         * Same setup as in ComposeTask, and it overwrites the reference left by the compose run.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = a(this@PreviewActivity)
            progressDialog?.b?.setText(getString(R.string.preview_image_progress_please_wait_message))
            progressDialog?.a()
        }
    }
}
