/*
 * Turns a texture buffer into a full-texture JavaI420Buffer. It attaches the texture to a
 * framebuffer, reads RGBA pixels with glReadPixels, and converts each output pixel in Java. It
 * must run with the GL context current, which TextureBufferImpl.toI420 arranges by using the
 * handler's thread.
 */
package com.lanvitor.rtc.internal.src;

import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

/** Reads an RGB texture back on the current GL thread and converts it to I420 (BT.601), following its transform. */
public class YuvConverter {
    /**
     * Framebuffer name, created on the first convert and reused after that; 0 means it has not
     * been created yet.
     */
    private int frameBuffer;

    VideoFrame.I420Buffer convert(TextureBufferImpl buffer) {
        int w = buffer.textureWidth, h = buffer.textureHeight;
        if (frameBuffer == 0) {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            frameBuffer = ids[0];
        }
        ByteBuffer rgba = ByteBuffer.allocateDirect(w * h * 4);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                buffer.id, 0);
        // Reads the full texture from the origin, so rgba holds rows of w*4 bytes.
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        JavaI420Buffer out = new JavaI420Buffer(w, h);
        ByteBuffer dy = out.getDataY(), du = out.getDataU(), dv = out.getDataV();
        Matrix m = buffer.transformMatrix;
        float[] p = new float[2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Samples are taken at pixel centres in normalised coordinates before the
                // transform: for w=4, x=1 gives 0.375.
                p[0] = (x + 0.5f) / w;
                p[1] = (y + 0.5f) / h;
                if (m != null) {
                    m.mapPoints(p);
                }
                // Mapped points are scaled back to pixels and clamped, so a matrix that maps
                // outside the unit square repeats edge pixels instead of indexing past the
                // readback.
                int sx = Math.min(w - 1, Math.max(0, (int) (p[0] * w)));
                int sy = Math.min(h - 1, Math.max(0, (int) (p[1] * h)));
                int o = (sy * w + sx) * 4;
                int r = rgba.get(o) & 0xff, g = rgba.get(o + 1) & 0xff, b = rgba.get(o + 2) & 0xff;
                dy.put(y * w + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                // Chroma takes the top-left pixel of each 2x2 block with no averaging. Odd sizes
                // still fill the last chroma column and row, from even coordinates.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int c = (y / 2) * out.getStrideU() + x / 2;
                    du.put(c, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    dv.put(c, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
        return out;
    }
}
