/*
 * A TextureView with only the two-argument constructor that layout inflation calls, so it can be
 * declared in XML but not built from code with a Context alone.
 */
package com.priletro.decamera.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The camera preview surface of activity_camera.
 */
public class AutoFitTextureView extends TextureView {

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
