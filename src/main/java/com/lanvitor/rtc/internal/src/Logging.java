/*
 * Writes each message to logcat. Once enableLogToDebugOutput has set a minimum, it also passes the
 * message to the native log when its severity reaches that minimum. d counts as LS_INFO for that
 * check.
 */
package com.lanvitor.rtc.internal.src;

import android.util.Log;

/** SDK logging: to logcat, and once enabled also to the native log file at or above the set severity. */
public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static volatile Severity minSeverity;

    public static void enableLogToDebugOutput(Severity severity) {
        minSeverity = severity;
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
        toNative(Severity.LS_INFO, tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
        toNative(Severity.LS_ERROR, tag, message);
    }

    public static void e(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
        toNative(Severity.LS_ERROR, tag, message + ": " + Log.getStackTraceString(e));
    }

    private static void toNative(Severity severity, String tag, String message) {
        Severity min = minSeverity;
        // Severities compare by enum order, read once from the volatile field. With no minimum set
        // nothing goes native, and LS_NONE as the minimum lets neither LS_INFO nor LS_ERROR
        // through.
        if (min != null && severity.ordinal() >= min.ordinal()) {
            nativeLog(severity.ordinal(), tag, message);
        }
    }

    private static native void nativeLog(int severity, String tag, String message);
}
