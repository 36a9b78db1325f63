/*
 * Replacement for the runtime-permission library that OpenCameraClickListener uses: asks the
 * system for the permissions that are not granted yet, through a headless fragment that hears the
 * answer, and emits whether all of them are granted.
 */
package b.d.a;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.List;

public final class e_2 {
    /** The item that starts a request, for Observable.just(b_4).compose(d_2). */
    public static final Object b_4 = new Object();
    private static final String TAG = "b.d.a.e_2";

    private final Activity activity;

    public e_2(Activity activity) {
        this.activity = activity;
    }

    Observable<Boolean> request(String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return Observable.just(true);
        }
        return Observable.create(emitter -> fragment().ask(missing.toArray(new String[0]), emitter));
    }

    private AnswerFragment fragment() {
        FragmentManager manager = activity.getFragmentManager();
        AnswerFragment fragment = (AnswerFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new AnswerFragment();
            manager.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    /** Holds the pending request and emits the system's answer to it. */
    public static final class AnswerFragment extends Fragment {
        private ObservableEmitter<Boolean> emitter;

        void ask(String[] permissions, ObservableEmitter<Boolean> emitter) {
            this.emitter = emitter;
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (emitter == null) {
                return;
            }
            boolean granted = grantResults.length == permissions.length && grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            emitter.onNext(granted);
            emitter.onComplete();
            emitter = null;
        }
    }
}
