/*
 * Helpers for driving the app under Robolectric, plus a test that prints the first screen. launch
 * installs CameraStandIn before building anything, so screens that open a camera find cameras "0"
 * and "1". It then builds the launcher activity through setup to resumed. await polls a condition
 * every 5 ms and idles the main looper between polls, so work posted from other threads reaches
 * the UI thread; it fails after 10 seconds. print walks the view tree depth-first, indenting two
 * more spaces per level.
 */
package com.priletro.decamera;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import device.CameraStandIn;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app on Robolectric, the host here, and prints what its first screen shows. Run it with
 * {@code mvn test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Starts the manifest's launcher activity as the system would, with the camera stand-in in place. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        CameraStandIn.install(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent names the activity only as a string, so the class is loaded by name;
        // asSubclass throws ClassCastException if it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, while the app's other threads go on. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before the deadline and before the looper, so a condition
        // already true returns at once with nothing idled.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void start() throws ClassNotFoundException {
        Activity activity = launch();
        System.out.println(activity.getClass().getSimpleName() + " resumed: " + activity.getWindow().isActive());
        print(activity.findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        String name = view.getId() == View.NO_ID ? view.getClass().getSimpleName()
                : view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + name + (view.isShown() ? " shown" : " hidden"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
