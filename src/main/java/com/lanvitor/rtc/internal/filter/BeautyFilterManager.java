/*
 * Wires a render callback to a beauty filter. The constructor creates the filter. onInit releases
 * any earlier state, builds the full-screen quad buffers and initializes the filter.
 * onDrawSizeUpdate forwards nonzero sizes, and onDraw draws only once the filter reports it is
 * initialized. The level setters pass values straight to the filter.
 */
package com.lanvitor.rtc.internal.filter;

import android.util.Log;

import com.lanvitor.rtc.callback.LVRenderCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BeautyFilterManager implements LVRenderCallback {
    private BeautyFilter mFilter;

    private FloatBuffer mGLCubeBuffer;
    private FloatBuffer mGLTextureBuffer;

    /**
     * Four two-component vertices covering clip space from -1 to 1 on both axes, ordered
     * bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Texture coordinates paired one-to-one with the CUBE corners, so the whole texture maps onto
     * the quad with no rotation or flip.
     */
    private static final float TEXTURE_NO_ROTATION[] = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    private static final String TAG = "BeautyFilterManager";

    public BeautyFilterManager() {
        initBeautyFilter();
    }

    private void initBeautyFilter() {
        if (mFilter == null) {
            mFilter = new BeautyFilter();
        }
    }

    /**
     * 美颜基础变量
     */
    private void initBeautyGL() {
        // A direct buffer in native byte order is needed so GL can read it from native memory; its
        // size is 8 floats times 32 bits / 8 = 32 bytes.
        mGLCubeBuffer = ByteBuffer.allocateDirect(CUBE.length * Float.SIZE / Byte.SIZE).
                order(ByteOrder.nativeOrder()).
                asFloatBuffer();
        // Rewinding to 0 after put matters: otherwise a reader would start at the end and see no
        // vertices.
        mGLCubeBuffer.put(CUBE).position(0);

        mGLTextureBuffer = ByteBuffer.allocateDirect(TEXTURE_NO_ROTATION.length * Float.SIZE / Byte.SIZE).
                order(ByteOrder.nativeOrder()).
                asFloatBuffer();
        mGLTextureBuffer.put(TEXTURE_NO_ROTATION).position(0);
    }

    @Override
    public void onDraw(int textureId, int frameBuffer) {

        // Skips drawing until init() has succeeded, for example when a frame arrives before
        // onInit.
        if (mFilter.isInitialized()) {
            mFilter.onDraw(frameBuffer, textureId, mGLCubeBuffer, mGLTextureBuffer);
        }
    }

    @Override
    public void onDrawSizeUpdate(int width, int height) {
        // A zero width or height is dropped, so the filter never receives an empty output size.
        if (width == 0 || height == 0) {
            return;
        }

        mFilter.onOutputSizeChanged(width, height);
    }

    @Override
    public void onInit() {
        // 需要控制执行顺序吗？ 每次重新init时资源释放了吧？
        onRelease();
        // The buffers are rebuilt on every init, so a re-init after onRelease gives onDraw fresh,
        // rewound buffers.
        initBeautyGL();
        mFilter.init();
    }


    @Override
    public void onRelease() {
        Log.i(TAG, "onRelease.");
        if (mFilter != null) {
            mFilter.destroy();
        }

        if (mGLCubeBuffer != null) {
            mGLCubeBuffer.clear();
        }
        if (mGLTextureBuffer != null) {
            mGLTextureBuffer.clear();
        }
    }



    public void setBeautyLevel(float level) {
        if (mFilter != null) {
            mFilter.setBeautyLevel(level);
        }
    }

    public void setBrightLevel(float bright) {
        if (mFilter != null) {
            mFilter.setBrightLevel(bright);
        }
    }

    public void setToneLevel(float tone) {
        if (mFilter != null) {
            mFilter.setToneLevel(tone);
        }
    }
}
