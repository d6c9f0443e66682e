package app.dialog.core.support.guard;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/** Turns a feature off once it has thrown, so the app keeps running without it. */
public final class CrashGuard {
    private static final Set<Class<?>> disabled = new HashSet<>();

    public static synchronized boolean isDisabled(Class<?> feature) {
        return disabled.contains(feature);
    }

    public static synchronized void handleThrowable(Throwable th, Class<?> feature) {
        disabled.add(feature);
        Log.e("CrashGuard", feature.getSimpleName() + " disabled", th);
    }
}
