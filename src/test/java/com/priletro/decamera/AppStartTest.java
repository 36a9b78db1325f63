/*
 * Smoke test of the launch path: Start.launch resolves the manifest's launcher activity and sets
 * it up to resumed. The test then requires that activity to be MainActivity, with an active window
 * and its camera button shown.
 */
package com.priletro.decamera;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.priletro.decamera.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherResumesWithItsCameraButton() throws Exception {
        Activity activity = Start.launch();
        assertTrue(activity instanceof MainActivity);
        assertTrue(activity.getWindow().isActive());
        assertTrue(activity.findViewById(R.id.btCamera).isShown());
    }
}
