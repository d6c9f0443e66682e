package com.lanvitor.rtc.internal.utils;

import android.content.Context;

import java.io.File;

public class LVFileUtils {
    /** The SDK's log directory, handed to LVJNIBridge by the engine; it is not created here. */
    public static File getLogFileDir(Context context) {
        return new File(context.getFilesDir(), "linkv_log");
    }
}
