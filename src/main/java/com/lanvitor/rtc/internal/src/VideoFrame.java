/*
 * Pairs a frame with one buffer and passes release through to it. The nested interfaces give every
 * buffer a size, conversion to I420, a release step, and crop-and-scale into a new buffer; I420
 * buffers also expose their planes and strides.
 */
package com.lanvitor.rtc.internal.src;

import java.nio.ByteBuffer;

/** A video frame: a buffer that native hands back, released with the frame. */
public class VideoFrame {
    public interface Buffer {
        int getWidth();

        int getHeight();

        I420Buffer toI420();

        void release();

        Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);
    }

    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    public interface TextureBuffer extends Buffer {
        enum Type { OES, RGB }
    }

    private final Buffer buffer;

    public VideoFrame(Buffer buffer) {
        this.buffer = buffer;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public void release() {
        buffer.release();
    }
}
