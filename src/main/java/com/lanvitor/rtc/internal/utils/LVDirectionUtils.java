/*
 * Turns the display's rotation constant into degrees by multiplying by 90, so ROTATION_270 (3)
 * gives 270. It reports 0 until init has stored a WindowManager.
 */
package com.lanvitor.rtc.internal.utils;

import android.content.Context;
import android.view.WindowManager;

/** The display's current rotation in degrees (0, 90, 180, 270). */
public class LVDirectionUtils {
    private static WindowManager sWindowManager;

    public static void init(Context context) {
        sWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static int getRotation() {
        return sWindowManager == null ? 0 : sWindowManager.getDefaultDisplay().getRotation() * 90;
    }
}
