/*
 * Holds a frame as three I420 planes carved out of one direct allocation, so the Y, U and V views
 * share that memory without overlapping. Chroma planes are half the luma size, rounded up.
 * cropAndScale builds a fresh buffer and fills each plane by nearest-sample copy, halving the crop
 * offsets for chroma. release does nothing, so the memory lives as long as anything holds the
 * buffer or a plane view.
 */
package com.lanvitor.rtc.internal.src;

import java.nio.ByteBuffer;

/** I420 planes in one direct buffer, each row as wide as the plane (stride = plane width). */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width, height, chromaWidth, chromaHeight;
    private final ByteBuffer y, u, v;

    public JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        chromaWidth = (width + 1) / 2;
        chromaHeight = (height + 1) / 2;
        // For a 5x3 frame the chroma planes are 3x2, so 15 + 2*6 = 27 bytes are allocated: Y at
        // 0..15, U at 15..21 and V at 21..27.
        ByteBuffer all = ByteBuffer.allocateDirect(width * height + 2 * chromaWidth * chromaHeight);
        y = slice(all, 0, width * height);
        u = slice(all, width * height, chromaWidth * chromaHeight);
        v = slice(all, width * height + chromaWidth * chromaHeight, chromaWidth * chromaHeight);
    }

    private static ByteBuffer slice(ByteBuffer all, int pos, int len) {
        // The slice covers exactly pos to pos+len, and clear afterwards restores the full range so
        // the next call starts from the whole buffer again.
        all.limit(pos + len).position(pos);
        ByteBuffer b = all.slice();
        all.clear();
        return b;
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    /**
     * Each getter returns a new slice with its own position and limit, so a caller's relative
     * reads or puts never move the stored plane's position.
     */
    @Override public ByteBuffer getDataY() { return y.slice(); }
    @Override public ByteBuffer getDataU() { return u.slice(); }
    @Override public ByteBuffer getDataV() { return v.slice(); }
    @Override public int getStrideY() { return width; }
    @Override public int getStrideU() { return chromaWidth; }
    @Override public int getStrideV() { return chromaWidth; }
    @Override public VideoFrame.I420Buffer toI420() { return this; }
    @Override public void release() { }

    /** Nearest-sample crop and scale of all three planes. */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth,
                                         int scaleHeight) {
        JavaI420Buffer out = new JavaI420Buffer(scaleWidth, scaleHeight);
        copy(y, width, cropX, cropY, cropWidth, cropHeight, out.y, scaleWidth, scaleHeight);
        // The chroma crop origin is halved rounding down and its size halved rounding up: crop
        // x=3, w=5 reads chroma from column 1 across 3 columns.
        copy(u, chromaWidth, cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2, out.u, out.chromaWidth, out.chromaHeight);
        copy(v, chromaWidth, cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2, out.v, out.chromaWidth, out.chromaHeight);
        return out;
    }

    private static void copy(ByteBuffer src, int stride, int x0, int y0, int w, int h, ByteBuffer dst, int dw, int dh) {
        for (int dy = 0; dy < dh; dy++) {
            // The source row comes from integer scaling. With h=4 and dh=2, dy=1 maps to row y0+2,
            // and columns follow the same rule with w and dw. Absolute get and put leave both
            // buffers' positions untouched.
            int row = (y0 + dy * h / dh) * stride + x0;
            for (int dx = 0; dx < dw; dx++) {
                dst.put(dy * dw + dx, src.get(row + dx * w / dw));
            }
        }
    }
}
