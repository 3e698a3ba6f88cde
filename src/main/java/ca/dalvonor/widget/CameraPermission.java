/*
 * Runs a ready callback once camera permission is available, asking the system only when it is not
 * already granted. While a request is outstanding, run stores both callbacks. The activity's
 * result path must call result, which clears them before running exactly one. cancel clears them
 * and runs the denied callback.
 */
package ca.dalvonor.widget;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/** Reentrancy guard and stale-callback protection for widget camera permission. */
final class CameraPermission {
    static final int REQUEST = 76;
    static final String DENIED = "Accès caméra refusé. Dans Paramètres Android → Applications → Dé/axé → Autorisations, autorise Appareil photo, puis réessaie. La galerie reste disponible.";

    private Runnable ready;
    private Runnable denied;

    boolean pending() { return ready != null; }

    void run(Activity activity, Runnable readyCallback, Runnable deniedCallback) {
        // A call made while a request is outstanding is ignored, and none of its callbacks ever
        // run.
        if (pending()) return;
        if (activity.isFinishing() || activity.isDestroyed()) {
            deniedCallback.run();
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            readyCallback.run();
            return;
        }
        ready = readyCallback;
        denied = deniedCallback;
        try {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST);
        } catch (RuntimeException redundant) {
            // When the request throws, cancel clears the callbacks and runs deniedCallback.
            cancel();
        }
    }

    /** Returns true only for this exact permission request. */
    boolean result(Activity activity, int request) {
        if (request != REQUEST) return false;
        Runnable readyCallback = ready;
        Runnable deniedCallback = denied;
        ready = null;
        denied = null;
        // The grant is rechecked instead of read from the result arrays. If cancel already cleared
        // the callbacks, nothing runs, yet the request code is still claimed by returning true.
        if (readyCallback != null) {
            if (!activity.isFinishing() && !activity.isDestroyed()
                    && activity.checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) readyCallback.run();
            else deniedCallback.run();
        }
        return true;
    }

    void cancel() {
        Runnable deniedCallback = denied;
        ready = null;
        denied = null;
        if (deniedCallback != null) deniedCallback.run();
    }
}
