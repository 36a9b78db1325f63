/*
 * Turns a main-screen click into an RxJava stream that carries the camera and both
 * external-storage permission names through a transformer, and opens CameraActivity only when the
 * stream emits true.
 */
package app.ui.camera;

import android.content.Intent;
import android.view.View;

import b.d.a.e_2;

import com.priletro.decamera.activity.CameraActivity;
import com.priletro.decamera.activity.MainActivity;

public final class OpenCameraClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public OpenCameraClickListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void onClick(View v) {
        e_2 permissionHelper = new e_2(activity);
        String[] permissions = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
        // A false value leaves the user on the main screen with no message.
        io.reactivex.Observable.just(e_2.b_4).compose(new b.d.a.d_2(permissionHelper, permissions)).subscribe(new io.reactivex.functions.Consumer<Boolean>() {
            @Override
            public void accept(Boolean granted) {
                if (granted) {
                    activity.startActivity(new Intent(activity, CameraActivity.class));
                }
            }
        });
    }
}
