package com.lanvitor.rtc.internal.utils;

import com.lanvitor.rtc.internal.src.Logging;

/** Engine log lines: logcat and the SDK log file. */
public class LMEngineLogger {
    public static void log(String tag, String msg) {
        Logging.d(tag, msg);
    }
}
