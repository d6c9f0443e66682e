package com.lanvitor.rtc.internal.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LVTimeUtils {
    /** Today as yyyyMMdd. */
    public static String getDayTime() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /** The time of day as HHmmss. */
    public static String getTime() {
        return new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
    }
}
