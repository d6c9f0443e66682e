/*
 * Applies a one-pass beauty effect in OpenGL ES 2. init compiles the program and looks up its
 * locations, onOutputSizeChanged sets the viewport and sampling step, and the level setters may
 * run on any thread while onDraw reads them on each draw. destroy deletes the program, after which
 * isInitialized is false until init runs again.
 */
package com.lanvitor.rtc.internal.filter;

import android.opengl.GLES20;

import com.lanvitor.rtc.internal.render.LVVideoRenderer;

import java.nio.FloatBuffer;

/**
 * GL beauty pass over an RGB texture: skin smoothing (a 9-tap blur mixed in by the beauty level, kept off
 * edges), brightening and a warm tone. Must run on the GL thread that called init().
 */
public class BeautyFilter {
    /**
     * Blur averages the pixel with eight neighbours two pixels away; edge is four times their
     * colour distance, clamped, so at uBeauty 1 and edge 0.25 the mix is 75% blur. Brightening r +
     * (1 - r) * r * uBright lifts 0.5 to 0.75 at level 1 and leaves 0 and 1 as they are; tone
     * raises red and lowers blue.
     */
    private static final String FRAGMENT = "precision mediump float;\n"
            + "varying vec2 vTex;\nuniform sampler2D sTex;\nuniform vec2 uStep;\n"
            + "uniform float uBeauty;\nuniform float uBright;\nuniform float uTone;\n"
            + "void main() {\n  vec4 c = texture2D(sTex, vTex);\n  vec3 sum = c.rgb;\n"
            + "  for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++)\n"
            + "    if (x != 0 || y != 0) sum += texture2D(sTex, vTex + uStep * vec2(float(x), float(y)) * 2.0).rgb;\n"
            + "  vec3 blur = sum / 9.0;\n  float edge = clamp(length(c.rgb - blur) * 4.0, 0.0, 1.0);\n"
            + "  vec3 r = mix(c.rgb, blur, uBeauty * (1.0 - edge));\n"
            + "  r = r + (1.0 - r) * r * uBright;\n  r = r + vec3(0.06, 0.02, -0.04) * uTone;\n"
            + "  gl_FragColor = vec4(clamp(r, 0.0, 1.0), c.a);\n}\n";

    private int mProgram, mPosition, mTexCoord, mTexture, mStep, mBeauty, mBright, mTone;
    /**
     * Start at 1 so uStep never divides by zero before a size is set.
     */
    private int mWidth = 1, mHeight = 1;
    /**
     * Volatile: written from any thread, read on the GL thread in onDraw.
     */
    private volatile float mBeautyLevel, mBrightLevel, mToneLevel;

    public void init() {
        mProgram = LVVideoRenderer.createProgram(LVVideoRenderer.VERTEX, FRAGMENT);
        mPosition = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        mTexture = GLES20.glGetUniformLocation(mProgram, "sTex");
        mStep = GLES20.glGetUniformLocation(mProgram, "uStep");
        mBeauty = GLES20.glGetUniformLocation(mProgram, "uBeauty");
        mBright = GLES20.glGetUniformLocation(mProgram, "uBright");
        mTone = GLES20.glGetUniformLocation(mProgram, "uTone");
    }

    /**
     * True once init stored a nonzero program, until destroy resets it.
     */
    public boolean isInitialized() {
        return mProgram != 0;
    }

    public void destroy() {
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }

    public void onOutputSizeChanged(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** Draws textureId through the filter into frameBuffer (0: the current surface). */
    public void onDraw(int frameBuffer, int textureId, FloatBuffer cube, FloatBuffer texture) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glUseProgram(mProgram);
        // One texel in texture coordinates; the shader doubles it.
        GLES20.glUniform2f(mStep, 1f / mWidth, 1f / mHeight);
        GLES20.glUniform1f(mBeauty, mBeautyLevel);
        GLES20.glUniform1f(mBright, mBrightLevel);
        GLES20.glUniform1f(mTone, mToneLevel);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(mTexture, 0);
        LVVideoRenderer.drawQuad(mPosition, mTexCoord, cube, texture);
        // The default framebuffer is bound again afterwards, even when drawing went to it.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void setBeautyLevel(float level) {
        mBeautyLevel = level;
    }

    public void setBrightLevel(float level) {
        mBrightLevel = level;
    }

    public void setToneLevel(float level) {
        mToneLevel = level;
    }
}
