/*
 * Runs a HandlerThread with an EGL ES2 context that shares objects with the context last passed to
 * setEGLContext, so work posted to its handler can use that context's textures. Call setEGLContext
 * before start, because start reads the shared context only once; with none set, the context is
 * unshared. The context becomes current only once the posted setup message runs, so later work
 * posted through getHandler finds it current. stop posts the teardown and then quits the thread.
 */
package com.lanvitor.rtc.internal.render;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;

/** A thread with its own EGL context, shared with the capture thread's, and a pbuffer surface made current. */
public class GlContextThread {
    /**
     * Static and volatile because it may be set on one thread and read by start on another; each
     * later start shares with it.
     */
    private static volatile EGLContext sharedContext;
    private HandlerThread thread;
    private Handler handler;
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface surface;

    public static void setEGLContext(EGLContext context) {
        sharedContext = context;
    }

    public void start(int width, int height) {
        // Read once, so a later setEGLContext does not change the context this thread creates.
        final EGLContext share = sharedContext;
        thread = new HandlerThread("LVGlContextThread");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(() -> {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            EGLConfig[] configs = new EGLConfig[1];
            // Asks for one RGBA8888 config that can render ES2 to a pbuffer; only the first match
            // is used.
            EGL14.eglChooseConfig(display, new int[] {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE,
                    EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE}, 0,
                    configs, 0, 1, new int[1], 0);
            context = EGL14.eglCreateContext(display, configs[0], share != null ? share : EGL14.EGL_NO_CONTEXT,
                    new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // The pbuffer gives the context a surface to be current on; its size is the width and
            // height passed to start.
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[] {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, surface, surface, context);
        });
    }

    public Handler getHandler() {
        return handler;
    }

    public void stop() {
        handler.post(() -> {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
        });
        // quitSafely still runs messages already queued, so the teardown posted above happens
        // before the looper ends.
        thread.quitSafely();
    }
}
