/*
 * Frame sink that forwards each captured texture frame to the engine's sendVideoFrame, attaching
 * side info from the live room callback when one is set. It offers no Surface: frames arrive only
 * through onTextureFrameCaptured, and the stored width and height serve only getWidth and
 * getHeight.
 */
package com.lanvitor.rtc.internal.capture;

import android.view.Surface;

import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.rtc.callback.LVRTCCallback;
import com.lanvitor.rtc.internal.base.BaseProcessor;
import com.lanvitor.rtc.internal.base.SurfaceProcessor;
import com.lanvitor.rtc.internal.utils.LMEngineLogger;

public class TextureTransporter extends BaseProcessor implements SurfaceProcessor {
    private static final String TAG = "TextureTransporter";
    /**
     * video_width
     */
    private volatile int mWidth;
    /**
     * video_height
     */
    private volatile int mHeight;

    private LVRTCEngine mLiveSolution;
    private LVRTCCallback mLiveRoomCallback;

    public TextureTransporter(LVRTCEngine liveSolution, int width, int height) {
        super(5);
        log("TextureTransporter()  width: " + width + ", height: " + height);
        mLiveSolution = liveSolution;
        mWidth = width;
        mHeight = height;
    }

    private void log(String str) {
        LMEngineLogger.log(TAG, str);
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }


    @Override
    public Surface getSurface() {
        return null;
    }

    /**
     * Frames pass only while an engine is set and isWorking holds. The callback field is read once
     * into a local, so a concurrent setLiveRoomCallback cannot null it between the check and the
     * call. The frame's own width and height are sent, not mWidth and mHeight.
     */
    public void onTextureFrameCaptured(int textureId, int width, int height, float[] matrix, long timestamp) {
        if (mLiveSolution != null && isWorking()) {
            LVRTCCallback callback = mLiveRoomCallback;

            mLiveSolution.sendVideoFrame(textureId, width, height, matrix, timestamp,
                    callback != null ? callback.onMediaSideInfoInPublishVideoFrame() : null);
        }
    }

    @Override
    public void onSurfaceFailed() {
    }

    @Override
    public void onSurfaceUpdated(long timestamp) {

    }

    public void setLiveRoomCallback(LVRTCCallback lvRTCCallback) {
        mLiveRoomCallback = lvRTCCallback;
    }

    /**
     * The fields are volatile, so readers on other threads see the new size.
     */
    @Override
    public void setResolution(int mCaptureWidth, int mCaptureHeight) {
        log("setResolution  width: " + mCaptureWidth + ", height: " + mCaptureHeight);
        this.mWidth = mCaptureWidth;
        this.mHeight = mCaptureHeight;
    }
}
