/*
 * Covers the permission gate behind MainActivity's camera button. pressAndAnswer starts with
 * nothing granted, presses the button, checks that all three permissions are asked for in one
 * question, then plays back an answer. Only an answer granting all three starts CameraActivity.
 * With all three granted beforehand, the press starts it with no question.
 */
package com.priletro.decamera.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.priletro.decamera.R;
import com.priletro.decamera.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Presses the camera button with nothing granted, and answers the system's question. */
    private static ShadowActivity pressAndAnswer(int... results) throws Exception {
        Activity activity = Start.launch();
        activity.findViewById(R.id.btCamera).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Robolectric records the permission question as a started activity, so its intent is read
        // back like any other start.
        Intent question = shadow.getNextStartedActivity();
        assertArrayEquals(PERMISSIONS, question.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Answers as the system would, with the names and one result per name in the same order,
        // so each result pairs with its permission.
        shadow.receiveResult(question, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Idles the main looper so that work posted in reply to the answer has run before the
        // caller looks for a started activity.
        ShadowLooper.idleMainLooper();
        return shadow;
    }

    @Test
    public void grantingAllOpensTheCamera() throws Exception {
        ShadowActivity shadow = pressAndAnswer(PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(CameraActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusingOneStartsNothing() throws Exception {
        ShadowActivity shadow = pressAndAnswer(PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void alreadyGrantedOpensWithoutAsking() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        Activity activity = Start.launch();
        activity.findViewById(R.id.btCamera).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        // The only start is CameraActivity: no permission question follows it.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
