/*
 * A video frame that owns a direct ByteBuffer sized for one full plane plus two planes at half
 * width and half height, each rounded up. resize computes the strides and the total size, and it
 * reallocates only when the dimensions or the stride change. The setters return this so calls can
 * be chained. size() reports the buffer size rather than the inherited data size.
 */
package com.lanvitor.rtc.internal.base;

import java.nio.ByteBuffer;

public class I420Frame extends Frame {

    /**
     * It has zero dimensions, so its buffer is null and its size is 0.
     */
    public static final I420Frame EOS = new I420Frame();

    private String mId;
    private int mFormat = 0;
    private int mRotationDegrees;
    private int mWidth;
    private int mHeight;
    private int mYStride;
    private int mUVStride;
    private ByteBuffer mBuffer;
    private int mSize;

    public I420Frame() {
        this(0, 0);
    }

    public I420Frame(int width, int height) {
        // The base Frame's size stays 0; this class keeps its own mSize instead.
        super(null, 0, StreamType.VIDEO);
        resize(width, height);
    }

    public ByteBuffer data() {
        return mBuffer;
    }

    public int format() {
        return mFormat;
    }

    public int height() {
        return mHeight;
    }

    public String id() {
        return mId;
    }

    public I420Frame id(String id) {
        mId = id;
        return this;
    }

    public I420Frame resize(int width, int height) {
        return resize(width, height, width);
    }

    public I420Frame resize(int width, int height, int stride) {
        // Non-positive dimensions release the buffer and zero the size, so a later resize allocates
        // again.
        if (width <= 0 || height <= 0) {
            mBuffer = null;
            mWidth = mHeight = mSize = 0;
            return this;
        }

        // A change in the requested stride alone also reallocates, and the old buffer contents are
        // not copied.
        if (width != mWidth || height != mHeight || mYStride != stride) {
            mWidth = width;
            mHeight = height;
            // A stride smaller than the width is raised to the width. For example, width 5, height
            // 3 and stride 5 give a Y stride of 5, a UV stride of 3 and a size of 3*2*2 + 5*3 = 27
            // bytes.
            mYStride = stride > width ? stride : width;
            mUVStride = ((mYStride + 1)/2);
            mSize = ((mUVStride * 2) * ((height+1)/2) + mYStride * height);

            mBuffer = ByteBuffer.allocateDirect(mSize);
        }

        return this;
    }

    public int rotationDegrees() {
        return mRotationDegrees;
    }

    public I420Frame rotationDegrees(int degrees) {
        mRotationDegrees = degrees;
        return this;
    }

    @Override
    public int size() {
        return mSize;
    }

    public int uvStride() {
        return mUVStride;
    }

    public int width() {
        return mWidth;
    }

    public int yStride() {
        return mYStride;
    }
}
