/*
 * Keeps the activity given to initialize behind a WeakReference; get() on it is null before
 * initialize or once that activity is collected.
 */
package cn.garretix.engine;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class GarreTix {
    private static WeakReference<Activity> sActivity = new WeakReference<>(null);

    public static void initialize(Activity activity) {
        sActivity = new WeakReference<>(activity);
    }

    public static WeakReference<Activity> getInitializeActivity() {
        return sActivity;
    }
}
