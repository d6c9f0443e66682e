/*
 * Wraps a GL texture as a reference-counted frame buffer whose crops share the texture and one
 * counter. cropAndScale only computes a new rectangle in full-texture pixels. Later, toI420 has
 * YuvConverter read the whole texture into I420 on the handler's thread, then crops and scales
 * that copy in Java. The release callback runs when the shared count reaches zero.
 */
package com.lanvitor.rtc.internal.src;

import android.graphics.Matrix;
import android.os.Handler;

import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A GL texture as a frame buffer. Crops are kept as a rectangle of the full texture and applied when
 * the texture is read back to I420 on the GL thread of toI420Handler.
 */
public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    /**
     * textureWidth and textureHeight are the full texture size, which YuvConverter reads; width
     * and height are this buffer's output size, and the crop fields place it inside the texture.
     */
    final int textureWidth, textureHeight, id;
    final Matrix transformMatrix;
    private final int width, height, cropX, cropY, cropWidth, cropHeight;
    private final Type type;
    private final Handler toI420Handler;
    private final YuvConverter yuvConverter;
    private final Runnable releaseCallback;
    private final AtomicInteger refs;

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix, Handler toI420Handler,
                             YuvConverter yuvConverter, Runnable releaseCallback) {
        // A new buffer starts with one reference and a crop that covers the whole texture.
        this(width, height, type, id, transformMatrix, toI420Handler, yuvConverter, releaseCallback,
                new AtomicInteger(1), width, height, 0, 0, width, height);
    }

    private TextureBufferImpl(int textureWidth, int textureHeight, Type type, int id, Matrix transformMatrix,
                              Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback,
                              AtomicInteger refs, int width, int height, int cropX, int cropY, int cropWidth,
                              int cropHeight) {
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.type = type;
        this.id = id;
        this.transformMatrix = transformMatrix;
        this.toI420Handler = toI420Handler;
        this.yuvConverter = yuvConverter;
        this.releaseCallback = releaseCallback;
        this.refs = refs;
        this.width = width;
        this.height = height;
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }

    @Override
    public VideoFrame.I420Buffer toI420() {
        // The full texture is converted first and cropped only afterwards, so each call reads back
        // a full-size image whatever the crop.
        FutureTask<VideoFrame.I420Buffer> task = new FutureTask<>(() -> (VideoFrame.I420Buffer) yuvConverter.convert(this)
                .cropAndScale(cropX, cropY, cropWidth, cropHeight, width, height));
        // The task runs inline when already on the handler's looper thread. Posting it there and
        // then waiting would block forever, because the task could never run.
        if (toI420Handler.getLooper().isCurrentThread()) {
            task.run();
        } else {
            toI420Handler.post(task);
        }
        try {
            // Blocks until the task has run; any failure, including interruption, comes out as a
            // RuntimeException.
            return task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void release() {
        // The callback fires on the release that takes the shared count from 1 to 0; later
        // releases only push the count below zero.
        if (refs.decrementAndGet() == 0 && releaseCallback != null) {
            releaseCallback.run();
        }
    }

    /** The new buffer shares the texture, so it holds a reference until it is released too. */
    @Override
    public VideoFrame.Buffer cropAndScale(int x, int y, int w, int h, int scaleWidth, int scaleHeight) {
        // Offsets and sizes are mapped from this buffer's output space back to texture pixels.
        // With a crop 100 wide at x=20 shown at width 50, x=10 becomes cropX 20+10*100/50=40, and
        // w=20 becomes width 20*100/50=40.
        refs.incrementAndGet();
        return new TextureBufferImpl(textureWidth, textureHeight, type, id, transformMatrix, toI420Handler,
                yuvConverter, releaseCallback, refs, scaleWidth, scaleHeight, cropX + x * cropWidth / width,
                cropY + y * cropHeight / height, w * cropWidth / width, h * cropHeight / height);
    }
}
