/*
 * Launcher screen: after setting its layout it calls v.b, starts ad initialisation with
 * NoOpCallback as the listener, and gives the camera button an OpenCameraClickListener.
 * MainActivityTest shows that listener checking the camera and storage permissions before it
 * starts CameraActivity.
 */
package com.priletro.decamera.activity

import a.b.k.v
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import app.ui.camera.NoOpCallback
import app.ui.camera.OpenCameraClickListener
import com.google.android.gms.ads.MobileAds
import com.priletro.decamera.R

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        v.b(this)
        MobileAds.initialize(this, NoOpCallback.INSTANCE)
        findViewById<Button>(R.id.btCamera).setOnClickListener(OpenCameraClickListener(this))
    }
}
