/*
 * Owns one GL thread with its own EGL context. Simple setters on any thread write volatile fields,
 * which the GL thread reads on its next frame; GL work is either posted to that thread or waited
 * on through runSync. Call startWorking before anything that posts, because post and runSync drop
 * work while no handler exists. A camera frame is drawn upright into texture 0, optionally passed
 * through the render callback into texture 1, then shown, output and snapshotted. After each
 * window or output draw, the 1x1 pbuffer is made current again.
 */
package com.lanvitor.rtc.internal.render;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.lanvitor.rtc.callback.LVRenderCallback;
import com.lanvitor.rtc.callback.LVSnapshotCallback;
import com.lanvitor.rtc.internal.base.I420Frame;
import com.lanvitor.rtc.internal.base.SurfaceProcessor;
import com.lanvitor.rtc.internal.capture.TextureTransporter;
import com.lanvitor.rtc.internal.listener.LVVideoFrameCaptureCallback;
import com.lanvitor.rtc.internal.utils.LMEngineLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Renders one video on its own GL thread. A local renderer owns the camera's SurfaceTexture: each camera
 * frame is turned upright into an output-size texture, passed through the render callback (beauty), shown
 * in the preview window and handed to the output (an I420Reader2's Surface or a TextureTransporter).
 * A remote renderer draws the I420 frames given to onNewFrame.
 */
public class LVVideoRenderer implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Implemented by the owner. It is told when the first camera frame is shown and is asked to
     * attach the camera SurfaceTexture; its boolean answer becomes mHasSetPreview. It also hears
     * each output size change together with the capture size.
     */
    public interface Delegate {
        void onFirstCaptureFrameDisplay(int captureWidth, int captureHeight);
        boolean setPreviewTexture(SurfaceTexture surfaceTexture);
        void updateOutputResolution(int encodeVideoWidth, int encodeVideoHeight, int realVideoWidth, int realVideoHeight);
    }

    /**
     * A pass-through vertex shader with no transform; this class builds its own programs with
     * VERTEX_M, which applies uMvp to positions and uTex to texture coordinates.
     */
    public static final String VERTEX = "attribute vec4 aPosition;\nattribute vec2 aTexCoord;\nvarying vec2 vTex;\n"
            + "void main() { gl_Position = aPosition; vTex = aTexCoord; }\n";
    private static final String VERTEX_M = "attribute vec4 aPosition;\nattribute vec4 aTexCoord;\nvarying vec2 vTex;\n"
            + "uniform mat4 uMvp;\nuniform mat4 uTex;\nvoid main() { gl_Position = uMvp * aPosition; vTex = (uTex * aTexCoord).xy; }\n";
    /**
     * uCircle holds the centre x, y and radius in window pixels. A radius of 0 turns the mask off;
     * otherwise any fragment farther out than the radius is discarded, leaving the clear colour.
     */
    private static final String CIRCLE = "uniform vec3 uCircle;\nvoid circle() { if (uCircle.z > 0.0 && distance(gl_FragCoord.xy, uCircle.xy) > uCircle.z) discard; }\n";
    private static final String FRAG_OES = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\n"
            + "varying vec2 vTex;\nuniform samplerExternalOES sTex;\n" + CIRCLE + "void main() { circle(); gl_FragColor = texture2D(sTex, vTex); }\n";
    private static final String FRAG_2D = "precision mediump float;\nvarying vec2 vTex;\nuniform sampler2D sTex;\n" + CIRCLE
            + "void main() { circle(); gl_FragColor = texture2D(sTex, vTex); }\n";
    /**
     * Converts limited-range YUV to RGB: Y is offset by 0.0625 (16/256) and scaled by 1.164, while
     * U and V are centred on 0.5. Each plane is a one-channel LUMINANCE texture read through .r.
     */
    private static final String FRAG_YUV = "precision mediump float;\nvarying vec2 vTex;\nuniform sampler2D sTex;\n"
            + "uniform sampler2D sU;\nuniform sampler2D sV;\n" + CIRCLE + "void main() { circle();\n"
            + "  float y = 1.164 * (texture2D(sTex, vTex).r - 0.0625), u = texture2D(sU, vTex).r - 0.5, v = texture2D(sV, vTex).r - 0.5;\n"
            + "  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0); }\n";
    /**
     * A full-viewport quad drawn as a triangle strip (bottom-left, bottom-right, top-left,
     * top-right), with texture coordinates 0..1 matching corner for corner.
     */
    private static final FloatBuffer CUBE = floats(-1, -1, 1, -1, -1, 1, 1, 1);
    private static final FloatBuffer TEX = floats(0, 0, 1, 0, 0, 1, 1, 1);

    private volatile String mRenderId;
    private final Delegate mDelegate;
    private HandlerThread mThread;
    private Handler mHandler;
    /**
     * Written on caller threads and read on every frame by the GL thread; mAutoRotate and mFront
     * start out true.
     */
    private volatile boolean mWorking, mCameraSwitching, mHasSetPreview, mAutoRotate = true, mFront = true, mFlip, mCircle;
    private volatile int mCaptureWidth, mCaptureHeight, mCameraOrientation, mOutputWidth, mOutputHeight, mFps;
    /**
     * Angles in degrees, combined per frame in onFrameAvailable and onNewFrame. mWindowWidth and
     * mWindowHeight are used only when the window surface reports a size of 0.
     */
    private volatile int mOutputRotate, mLocalRotate, mDisplayRotate, mWindowWidth, mWindowHeight;
    private volatile LVRenderCallback mRenderCallback;
    private volatile LVVideoFrameCaptureCallback mCaptureCallback;
    private volatile SurfaceProcessor mOutput;
    private volatile Surface mPendingWindow;
    /**
     * The GL thread's record of the callback that has had onInit; comparing it with
     * mRenderCallback means a change is handled once, on the GL thread.
     */
    private LVRenderCallback mInitedCallback;
    /**
     * The output that mOutputSurface was made for; if mOutput differs, the old EGL surface is
     * destroyed first.
     */
    private SurfaceProcessor mOutputOwner;
    private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLConfig mConfig;
    private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mPbuffer = EGL14.EGL_NO_SURFACE, mWindow = EGL14.EGL_NO_SURFACE, mOutputSurface = EGL14.EGL_NO_SURFACE;
    private int mOesProgram, m2dProgram, mYuvProgram, mOesTexture;
    /**
     * Frame index 0 holds the upright camera pass and index 1 the render callback's result; the
     * three YUV textures hold the Y, U and V planes of remote frames.
     */
    private final int[] mFrameTextures = new int[2], mFrameBuffers = new int[2], mYuvTextures = new int[3];
    private int mFrameWidth, mFrameHeight;
    private SurfaceTexture mCameraTexture;
    /**
     * Set false by the first camera frame drawn while working and never reset, so
     * onFirstCaptureFrameDisplay fires once per renderer.
     */
    private boolean mFirstFrame = true;
    /**
     * The SurfaceTexture timestamp, in nanoseconds, of the last frame sent to the output; used for
     * the fps limit.
     */
    private long mLastOutputNs;
    private int mSnapshotWidth, mSnapshotHeight;
    private LVSnapshotCallback mSnapshotCallback;
    private final float[] mTexMatrix = new float[16], mMvp = new float[16], mIdentity = new float[16];

    public LVVideoRenderer(String renderId, Delegate delegate) {
        mRenderId = renderId;
        mDelegate = delegate;
        Matrix.setIdentityM(mIdentity, 0);
    }

    /**
     * Returns a direct buffer in native byte order, which glVertexAttribPointer needs for
     * client-side arrays; the position is reset to 0 so reads start at the first value.
     */
    private static FloatBuffer floats(float... v) {
        FloatBuffer b = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(v).position(0);
        return b;
    }

    private static void log(String msg) {
        LMEngineLogger.log("LVVideoRenderer", msg);
    }

    public static int createProgram(String vertex, String fragment) {
        int program = GLES20.glCreateProgram();
        int[] ok = new int[1];
        // Pass i=0 builds the vertex shader and i=1 the fragment shader. A compile failure is only
        // logged, and the link status decides the result. Each shader is flagged for deletion
        // right after it is attached, so it is freed together with the program.
        for (int i = 0; i < 2; i++) {
            int shader = GLES20.glCreateShader(i == 0 ? GLES20.GL_VERTEX_SHADER : GLES20.GL_FRAGMENT_SHADER);
            GLES20.glShaderSource(shader, i == 0 ? vertex : fragment);
            GLES20.glCompileShader(shader);
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0);
            if (ok[0] == 0) {
                log("shader error: " + GLES20.glGetShaderInfoLog(shader));
            }
            GLES20.glAttachShader(program, shader);
            GLES20.glDeleteShader(shader);
        }
        GLES20.glLinkProgram(program);
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, ok, 0);
        // A failed link deletes the program and returns 0, and callers keep that 0 as their
        // program id.
        if (ok[0] == 0) {
            log("link error: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    public static void drawQuad(int position, int texCoord, FloatBuffer cube, FloatBuffer texture) {
        // Both attributes take two floats per vertex; they are disabled after drawing so no client
        // array stays enabled for later draws.
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, cube);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /**
     * Drops r while the thread has not been started or has already been released.
     */
    private void post(Runnable r) {
        Handler h = mHandler;
        if (h != null) {
            h.post(r);
        }
    }

    /** Runs r on the GL thread and waits for it (at most a second). */
    private void runSync(Runnable r) {
        Handler h = mHandler;
        if (h == null) {
            return;
        }
        // On the GL thread itself, r runs inline, since posting and then waiting would stall this
        // thread for the full second with r still unrun.
        if (Thread.currentThread() == mThread) {
            r.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        // If the post fails, for example because the looper is quitting, nothing waits. Otherwise
        // the caller waits up to one second and then returns even if r has not finished.
        if (h.post(() -> { try { r.run(); } finally { done.countDown(); } })) {
            try {
                done.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public String getRenderId() { return mRenderId; }
    public void setRenderId(String renderId) { mRenderId = renderId; }
    public void setOutputFps(int fps) { mFps = fps; }
    public void sendEnableAutoRotate(boolean enable) { mAutoRotate = enable; }
    public void sendOutputVideoRotate(int degree) { mOutputRotate = degree; }
    public void sendLocalVideoRotate(int degree) { mLocalRotate = degree; }
    public void sendDisplaySurfaceRotate(int degree) { mDisplayRotate = degree; }
    public void sendCameraFacing(boolean front) { mFront = front; }
    public void sendIsHorizontalFlip(boolean flip) { mFlip = flip; }
    public void drawCircle(boolean circle) { mCircle = circle; }
    public void setCameraSwitching(boolean switching) { mCameraSwitching = switching; }
    public void setCameraOrientation(int orientation) { mCameraOrientation = orientation; }
    public void setHasSetPreview(boolean hasSet) { mHasSetPreview = hasSet; }
    public void sendRenderCallback(LVRenderCallback callback) {
        mRenderCallback = callback;
        // Also posts renderCallback so that init and release happen on the GL thread even when no
        // camera frame arrives.
        post(this::renderCallback);
    }
    public void sendFrameCaptureCallback(LVVideoFrameCaptureCallback callback) { mCaptureCallback = callback; }
    public void sendUpdateDisplaySurfaceSize(int width, int height) { mWindowWidth = width; mWindowHeight = height; }
    /**
     * Only stores the Surface; preparePreviewWindowSurfaceGL later turns it into an EGL surface.
     */
    public void initPreviewWindowSurface(Surface surface) { mPendingWindow = surface; }

    public void updateCaptureResolution(int width, int height) {
        mCaptureWidth = width;
        mCaptureHeight = height;
    }

    public void setOutputInitResolution(int width, int height) {
        // Like a size change, but the output processor is not resized; the delegate still hears
        // the new size.
        sendOutputResolutionChange(width, height, false);
    }

    /** resizeOutput also resizes the output processor (an I420Reader2 restarts at the new size). */
    public void sendOutputResolutionChange(int width, int height, boolean resizeOutput) {
        mOutputWidth = width;
        mOutputHeight = height;
        SurfaceProcessor output = mOutput;
        if (resizeOutput && output != null) {
            output.setResolution(width, height);
        }
        // The delegate receives the output size together with the capture size current at the time
        // of this call.
        mDelegate.updateOutputResolution(width, height, mCaptureWidth, mCaptureHeight);
    }

    public void setOutputSurface(SurfaceProcessor output) {
        mOutput = output;
    }

    public void sendTakeCameraSnapshot(int width, int height, LVSnapshotCallback callback) {
        // Stored on the GL thread so that the next working camera frame reads itself back after
        // its output step; width and height are the size of the scaled bitmap.
        post(() -> {
            mSnapshotWidth = width;
            mSnapshotHeight = height;
            mSnapshotCallback = callback;
        });
    }

    /** Starts the GL thread (once) and lets frames through. */
    public synchronized void startWorking() {
        // Set before the thread check, so a start after stopWorking only reopens the frame gate.
        mWorking = true;
        if (mThread != null) {
            return;
        }
        mThread = new HandlerThread("LVVideoRenderer_" + mRenderId);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        // initGL is the first message on the queue, so every later post runs with the context
        // current.
        mHandler.post(this::initGL);
    }

    public void stopWorking() {
        // Camera frames are still consumed by updateTexImage, but nothing is drawn, output or
        // snapshotted, and remote frames are dropped.
        mWorking = false;
    }

    private void initGL() {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(mDisplay, version, 0, version, 1);
        EGLConfig[] configs = new EGLConfig[1];
        // EGL_RECORDABLE_ANDROID marks the config as usable for surfaces that feed recording or
        // encoding, such as the output Surface behind mOutputSurface.
        EGL14.eglChooseConfig(mDisplay, new int[] {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE}, 0, configs, 0, 1, new int[1], 0);
        mConfig = configs[0];
        mContext = EGL14.eglCreateContext(mDisplay, mConfig, EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The 1x1 pbuffer is the default current surface, so GL calls work with no window; every
        // window or output draw switches back to it.
        mPbuffer = EGL14.eglCreatePbufferSurface(mDisplay, mConfig, new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(mDisplay, mPbuffer, mPbuffer, mContext);
        mOesProgram = createProgram(VERTEX_M, FRAG_OES);
        m2dProgram = createProgram(VERTEX_M, FRAG_2D);
        mYuvProgram = createProgram(VERTEX_M, FRAG_YUV);
        log("initGL  renderId: " + mRenderId + ", context: " + mContext);
    }

    /** Makes a window surface of the pending Surface; a local renderer also (re)connects the camera texture. */
    public void preparePreviewWindowSurfaceGL(boolean isLocal) {
        // mPendingWindow is read on the GL thread, so initPreviewWindowSurface must be called
        // first. A null or invalid Surface leaves no window, and camera frames then go only to the
        // output.
        post(() -> {
            Surface surface = mPendingWindow;
            releaseWindow();
            if (surface != null && surface.isValid()) {
                mWindow = EGL14.eglCreateWindowSurface(mDisplay, mConfig, surface, new int[] {EGL14.EGL_NONE}, 0);
            }
            // mHasSetPreview stops the delegate from being asked again once it has accepted; a
            // false answer is retried on the next prepare.
            if (isLocal && !mHasSetPreview) {
                // The OES texture and SurfaceTexture are made once and reused on each later
                // prepare.
                if (mCameraTexture == null) {
                    int[] tex = new int[1];
                    GLES20.glGenTextures(1, tex, 0);
                    mOesTexture = tex[0];
                    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mOesTexture);
                    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    mCameraTexture = new SurfaceTexture(mOesTexture);
                    // Frame callbacks arrive on this GL thread, where updateTexImage needs the
                    // context to be current.
                    mCameraTexture.setOnFrameAvailableListener(this, mHandler);
                }
                mHasSetPreview = mDelegate.setPreviewTexture(mCameraTexture);
            }
        });
    }

    public void destroyPreviewWindowSurface() {
        // Waits (up to a second) so the window surface is destroyed before the caller goes on to
        // drop its Surface.
        runSync(() -> {
            releaseWindow();
            mPendingWindow = null;
        });
    }

    private void releaseWindow() {
        if (mWindow != EGL14.EGL_NO_SURFACE) {
            // The pbuffer is made current first so the window surface is not current when it is
            // destroyed.
            EGL14.eglMakeCurrent(mDisplay, mPbuffer, mPbuffer, mContext);
            EGL14.eglDestroySurface(mDisplay, mWindow);
            mWindow = EGL14.EGL_NO_SURFACE;
        }
    }

    /** The mvp for content of cw x ch turned by degrees (and mirrored), cropped to fill tw x th. */
    private float[] mvp(int cw, int ch, int tw, int th, int degrees, boolean mirror) {
        // Normalises the angle to 0..359; for example, -90 becomes 270.
        degrees = ((degrees % 360) + 360) % 360;
        // The content aspect is taken after rotation, so at 90 or 270 degrees width and height
        // swap; Math.max keeps a 0 size from dividing by zero.
        float content = degrees % 180 == 0 ? cw / (float) Math.max(ch, 1) : ch / (float) Math.max(cw, 1);
        float target = tw / (float) Math.max(th, 1);
        // Matrix calls post-multiply, so a vertex is mirrored first, then rotated, then scaled for
        // aspect in target space.
        Matrix.setIdentityM(mMvp, 0);
        // Stretches one axis so the content covers the target and the excess is cropped. For
        // example, 16:9 content (1.78) in a square target (1) gets x scale 1.78 and y scale 1, so
        // the sides are cut off.
        Matrix.scaleM(mMvp, 0, content > target ? content / target : 1f, content > target ? 1f : target / content, 1f);
        Matrix.rotateM(mMvp, 0, -degrees, 0f, 0f, 1f);
        if (mirror) {
            Matrix.scaleM(mMvp, 0, -1f, 1f, 1f);
        }
        return mMvp;
    }

    private void draw(int program, int target, int texture, float[] mvp, float[] texMatrix, int width, int height, boolean circle) {
        GLES20.glViewport(0, 0, width, height);
        // Alpha is 0 when drawing a circle, so the area outside it stays transparent; otherwise
        // uncovered areas are opaque black.
        GLES20.glClearColor(0f, 0f, 0f, circle ? 0f : 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTex"), 1, false, texMatrix, 0);
        // The circle is centred in the viewport with a radius of half the shorter side; a radius
        // of 0 turns the mask off.
        GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "uCircle"), width / 2f, height / 2f,
                circle ? Math.min(width, height) / 2f : 0f);
        // The YUV program binds its three planes to units 0..2 (sTex=Y, sU, sV) and ignores
        // texture; the other programs bind one texture to unit 0.
        for (int i = 0; i < (program == mYuvProgram ? 3 : 1); i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(target, program == mYuvProgram ? mYuvTextures[i] : texture);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, i == 0 ? "sTex" : i == 1 ? "sU" : "sV"), i);
        }
        drawQuad(GLES20.glGetAttribLocation(program, "aPosition"), GLES20.glGetAttribLocation(program, "aTexCoord"), CUBE, TEX);
    }

    /** The two output-size textures with framebuffers: camera pass into 0, render callback from 0 into 1. */
    private void ensureFrameBuffers(int width, int height) {
        // The same size reuses both pairs. A new size recreates them and tells the initialised
        // render callback.
        if (mFrameTextures[0] != 0 && mFrameWidth == width && mFrameHeight == height) {
            return;
        }
        if (mFrameTextures[0] != 0) {
            GLES20.glDeleteTextures(2, mFrameTextures, 0);
            GLES20.glDeleteFramebuffers(2, mFrameBuffers, 0);
        }
        GLES20.glGenTextures(2, mFrameTextures, 0);
        GLES20.glGenFramebuffers(2, mFrameBuffers, 0);
        for (int i = 0; i < 2; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameTextures[i]);
            // Null data allocates uninitialised storage; each camera pass clears the whole
            // viewport and draws over it.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mFrameTextures[i], 0);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        mFrameWidth = width;
        mFrameHeight = height;
        if (mInitedCallback != null) {
            mInitedCallback.onDrawSizeUpdate(width, height);
        }
    }

    /** The render callback set now: a new one is initialised, a replaced one released. */
    private LVRenderCallback renderCallback() {
        LVRenderCallback callback = mRenderCallback;
        if (callback != mInitedCallback) {
            if (mInitedCallback != null) {
                mInitedCallback.onRelease();
            }
            if (callback != null) {
                callback.onInit();
                // onDrawSizeUpdate follows onInit so a callback added mid-stream learns the frame
                // size; before any camera frame it receives 0x0.
                callback.onDrawSizeUpdate(mFrameWidth, mFrameHeight);
            }
            mInitedCallback = callback;
            log("render callback " + (callback == null ? "off" : "on: " + callback.getClass().getSimpleName()));
        }
        return callback;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Ignores any SurfaceTexture other than the current camera texture.
        if (surfaceTexture != mCameraTexture) {
            return;
        }
        // Each pending camera frame is consumed here, even while stopped or while the camera is
        // switching.
        surfaceTexture.updateTexImage();
        if (!mWorking || mCameraSwitching) {
            return;
        }
        surfaceTexture.getTransformMatrix(mTexMatrix);
        long timestampNs = surfaceTexture.getTimestamp();
        // Output size falls back to the capture size when none is set; for example, a 1280x720
        // capture with no output size renders at 1280x720.
        int outW = mOutputWidth > 0 ? mOutputWidth : mCaptureWidth, outH = mOutputHeight > 0 ? mOutputHeight : mCaptureHeight;
        ensureFrameBuffers(outW, outH);
        int display = mAutoRotate ? mDisplayRotate : 0;
        // The display rotation is added to the sensor orientation for the front camera and
        // subtracted for the back. For example, front camera, orientation 270 and display 90 give
        // 360, which mvp normalises to 0; mOutputRotate is then added on top.
        int upright = mFront ? mCameraOrientation + display : mCameraOrientation - display;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[0]);
        draw(mOesProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mOesTexture,
                mvp(mCaptureWidth, mCaptureHeight, outW, outH, upright + mOutputRotate, false), mTexMatrix, outW, outH, false);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        int frame = mFrameTextures[0];
        LVRenderCallback callback = renderCallback();
        if (callback != null) {
            // The callback reads texture 0 and draws into framebuffer 1, whose texture then
            // replaces the frame for preview, output and snapshot.
            callback.onDraw(mFrameTextures[0], mFrameBuffers[1]);
            frame = mFrameTextures[1];
        }
        if (mFirstFrame) {
            mFirstFrame = false;
            mDelegate.onFirstCaptureFrameDisplay(mCaptureWidth, mCaptureHeight);
        }
        // The preview turns the frame by mLocalRotate minus mOutputRotate, taking back the output
        // turn. It is mirrored when exactly one of front camera and flip is set.
        showOnWindow(m2dProgram, frame, mIdentity, outW, outH, mLocalRotate - mOutputRotate, mFront != mFlip);
        output(frame, outW, outH, timestampNs);
        snapshot(frame, outW, outH);
    }

    private void showOnWindow(int program, int texture, float[] texMatrix, int width, int height, int degrees, boolean mirror) {
        if (mWindow == EGL14.EGL_NO_SURFACE) {
            return;
        }
        // Draws with mvp cropping to the window's size, then returns to the pbuffer so later GL
        // work and framebuffer reads are off the window.
        EGL14.eglMakeCurrent(mDisplay, mWindow, mWindow, mContext);
        int[] size = new int[2];
        EGL14.eglQuerySurface(mDisplay, mWindow, EGL14.EGL_WIDTH, size, 0);
        EGL14.eglQuerySurface(mDisplay, mWindow, EGL14.EGL_HEIGHT, size, 1);
        // A size of 0 from eglQuerySurface falls back to the size sent by
        // sendUpdateDisplaySurfaceSize.
        int w = size[0] > 0 ? size[0] : mWindowWidth, h = size[1] > 0 ? size[1] : mWindowHeight;
        draw(program, GLES20.GL_TEXTURE_2D, texture, mvp(width, height, w, h, degrees, mirror), texMatrix, w, h, mCircle);
        EGL14.eglSwapBuffers(mDisplay, mWindow);
        EGL14.eglMakeCurrent(mDisplay, mPbuffer, mPbuffer, mContext);
    }

    /** To the output at most mFps times a second: a TextureTransporter gets the texture, others their Surface drawn. */
    private void output(int texture, int width, int height, long timestampNs) {
        // The capture callback gets every frame drawn here, before the fps limit and whether or
        // not an output is set.
        LVVideoFrameCaptureCallback captureCallback = mCaptureCallback;
        if (captureCallback != null) {
            captureCallback.onVideoFrameCaptured(texture, width, height, timestampNs);
        }
        SurfaceProcessor output = mOutput;
        // A new or removed output drops the EGL surface made for the old one's Surface; the new
        // output gets its own surface on its first drawn frame.
        if (output != mOutputOwner) {
            if (mOutputSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(mDisplay, mOutputSurface);
                mOutputSurface = EGL14.EGL_NO_SURFACE;
            }
            mOutputOwner = output;
        }
        // At 15 fps the minimum gap is 1e9/15 = 66,666,666 ns, so a frame 50 ms after the last
        // sent one is skipped; with mFps at 0, every frame is sent.
        if (output == null || (mFps > 0 && timestampNs - mLastOutputNs < 1_000_000_000L / mFps)) {
            return;
        }
        mLastOutputNs = timestampNs;
        if (output instanceof TextureTransporter) {
            ((TextureTransporter) output).onTextureFrameCaptured(texture, width, height, mIdentity, timestampNs);
            return;
        }
        Surface surface = output.getSurface();
        if (surface == null) {
            return;
        }
        // Created lazily from the output's Surface and kept until mOutput changes.
        if (mOutputSurface == EGL14.EGL_NO_SURFACE) {
            mOutputSurface = EGL14.eglCreateWindowSurface(mDisplay, mConfig, surface, new int[] {EGL14.EGL_NONE}, 0);
        }
        EGL14.eglMakeCurrent(mDisplay, mOutputSurface, mOutputSurface, mContext);
        // Drawn at the output's own size with identity matrices, so there is no rotation or crop
        // and the texture is stretched to fill it.
        draw(m2dProgram, GLES20.GL_TEXTURE_2D, texture, mIdentity, mIdentity, output.getWidth(), output.getHeight(), false);
        // The camera timestamp becomes the frame's presentation time before the swap.
        EGLExt.eglPresentationTimeANDROID(mDisplay, mOutputSurface, timestampNs);
        EGL14.eglSwapBuffers(mDisplay, mOutputSurface);
        EGL14.eglMakeCurrent(mDisplay, mPbuffer, mPbuffer, mContext);
        // The output is told the timestamp in milliseconds.
        output.onSurfaceUpdated(timestampNs / 1_000_000L);
    }

    private void snapshot(int texture, int width, int height) {
        LVSnapshotCallback callback = mSnapshotCallback;
        if (callback == null) {
            return;
        }
        // Cleared first, so only this frame answers the request.
        mSnapshotCallback = null;
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
        // Reads from whichever framebuffer holds the frame, which is 1 when a render callback
        // drew.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, texture == mFrameTextures[0] ? mFrameBuffers[0] : mFrameBuffers[1]);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        // Reports result code 0 with the frame scaled to the size given to sendTakeCameraSnapshot.
        callback.onCameraSnapshotComplete(0, Bitmap.createScaledBitmap(bitmap, mSnapshotWidth, mSnapshotHeight, true));
    }

    /** A remote I420 frame, drawn on the GL thread before this returns (the caller reuses the frame). */
    public void onNewFrame(I420Frame frame) {
        // Returns at once when not working, without touching the GL thread.
        if (!mWorking) {
            return;
        }
        runSync(() -> {
            // With no window there is nothing to draw, and the frame is skipped.
            if (mWindow == EGL14.EGL_NO_SURFACE) {
                return;
            }
            if (mYuvTextures[0] == 0) {
                GLES20.glGenTextures(3, mYuvTextures, 0);
            }
            int w = frame.width(), h = frame.height(), ys = frame.yStride(), uvs = frame.uvStride();
            ByteBuffer data = frame.data();
            // Planes are packed as Y, U, V: Y takes yStride*h bytes and each chroma plane
            // uvStride*((h+1)/2). For example, 640x480 with strides 640 and 320 gives offsets 0,
            // 307200 and 384000.
            int[] offsets = {0, ys * h, ys * h + uvs * ((h + 1) / 2)};
            // Alignment is 1 because strides need not be multiples of 4.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            for (int i = 0; i < 3; i++) {
                data.position(offsets[i]);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mYuvTextures[i]);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                // Textures are as wide as the stride, not the frame, and the chroma height rounds
                // up (481 rows gives 241); the crop matrix below hides the padding.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, i == 0 ? ys : uvs, i == 0 ? h : (h + 1) / 2,
                        0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data.slice());
            }
            // rewind returns the buffer to position 0 after the per-plane positions, for the
            // caller that reuses it.
            data.rewind();
            float[] crop = new float[16];
            Matrix.setIdentityM(crop, 0);
            // An x scale of w/ys samples only the visible width (for example 630 of 640 bytes).
            // The y scale of -1 plus the translate maps t to 1-t, because row 0 was uploaded at
            // t=0, the bottom of the quad.
            Matrix.scaleM(crop, 0, w / (float) ys, -1f, 1f);
            Matrix.translateM(crop, 0, 0f, -1f, 0f);
            // The texture argument 0 is not used, since the YUV program binds its own three
            // textures.
            showOnWindow(mYuvProgram, 0, crop, w, h, frame.rotationDegrees() + mDisplayRotate, mFlip);
        });
    }

    /** Frees the GL objects, the camera texture and the thread; the render callback is released. */
    public synchronized void release() {
        // Stops frames immediately; the GL teardown then happens on the thread.
        mWorking = false;
        Handler h = mHandler;
        if (h == null) {
            return;
        }
        // The render callback is released on the GL thread, where it was initialised.
        h.post(() -> {
            if (mInitedCallback != null) {
                mInitedCallback.onRelease();
                mInitedCallback = null;
            }
            if (mCameraTexture != null) {
                mCameraTexture.release();
                mCameraTexture = null;
            }
            releaseWindow();
            if (mOutputSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(mDisplay, mOutputSurface);
            }
            // Nothing is left current before the pbuffer and context are destroyed.
            EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mDisplay, mPbuffer);
            EGL14.eglDestroyContext(mDisplay, mContext);
        });
        // quitSafely runs the teardown posted above before the looper stops. Clearing the fields
        // makes post and runSync no-ops and lets startWorking create a new thread.
        mThread.quitSafely();
        mThread = null;
        mHandler = null;
    }
}
