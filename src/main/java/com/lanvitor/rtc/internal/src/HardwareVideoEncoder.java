package com.lanvitor.rtc.internal.src;

import android.opengl.EGLContext;

/** Holds the capture thread's EGL context that the hardware encoder shares textures with. */
public class HardwareVideoEncoder {
    static volatile EGLContext sharedContext;

    public static void setEGLContext(EGLContext context) {
        sharedContext = context;
    }
}
