/*
 * Feeds the screen into the RTC engine. Call startRecord with the result code and Intent from the
 * screen-capture consent, onSizeChanged when the screen turns, and stopRecord to release.
 * startRecord builds the projection, reader and display and keeps them in fields, which stopRecord
 * releases and sets back to null. Each frame the reader delivers arrives in onNewFrame and its
 * buffer and metadata go to the engine.
 */
package com.lanvitor.replay_kit;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.rtc.internal.base.Frame;
import com.lanvitor.rtc.internal.base.I420Frame;
import com.lanvitor.rtc.internal.base.I420Reader2;

/**
 * Screen capture: the projection's virtual display draws into an I420Reader2, whose I420 frames
 * go to the engine as video frames.
 */
public class ScreenRecorder implements Frame.Listener {

    public interface Callback {
    }

    public int mWidth;
    public int mHeight;
    /**
     * Density stays 1 until startRecord reads the device's densityDpi.
     */
    public int mDpi = 1;
    public Callback mCallback;
    public MediaProjection mMediaProjection;
    public VirtualDisplay mVirtualDisplay;
    public I420Reader2 mReader;
    public LVRTCEngine mEngine;

    public ScreenRecorder(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setScreenRecorderCallback(Callback callback) {
        mCallback = callback;
    }

    public void startRecord(Context context, int code, Intent data) {
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mMediaProjection = manager.getMediaProjection(code, data);
        mEngine = LVRTCEngine.getInstance(context);
        mDpi = context.getResources().getDisplayMetrics().densityDpi;
        mReader = new I420Reader2(mWidth, mHeight);
        mReader.addFrameListener(this);
        mReader.start();
        // Android 14 asks for a callback before capture: the projection ending releases the display.
        mMediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stopRecord();
            }
        }, null);
        // Created last, drawing at the current size and density into the reader's surface.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenRecorder", mWidth, mHeight, mDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mReader.getSurface(), null, null);
    }

    /** The screen turned: the output keeps its sides but follows the screen's orientation. */
    public void onSizeChanged(int width, int height) {
        // Keeps the two side lengths and only swaps them to match the new orientation: with
        // 720x1280 stored, onSizeChanged(1920, 1080) gives 1280x720, and the new values themselves
        // are not kept.
        int longSide = Math.max(mWidth, mHeight), shortSide = Math.min(mWidth, mHeight);
        mWidth = width > height ? longSide : shortSide;
        mHeight = width > height ? shortSide : longSide;
        // Before startRecord or after stopRecord only the stored sides change.
        if (mReader != null && mVirtualDisplay != null) {
            mReader.setResolution(mWidth, mHeight);
            mVirtualDisplay.resize(mWidth, mHeight, mDpi);
            // The surface is fetched again after the resolution change and handed to the display.
            mVirtualDisplay.setSurface(mReader.getSurface());
        }
    }

    /**
     * The display goes first so nothing draws into the reader while it stops, and the projection
     * ends last. Each field is nulled, so a repeat call, such as one from the projection's onStop,
     * skips what is already released.
     */
    public void stopRecord() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mReader != null) {
            mReader.removeFrameListener(this);
            mReader.stop();
            mReader = null;
        }
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    @Override
    public void onNewFrame(Frame frame) {
        // Frames of other types, or frames arriving before startRecord sets mEngine, are dropped.
        if (frame instanceof I420Frame && mEngine != null) {
            I420Frame f = (I420Frame) frame;
            mEngine.sendVideoFrame(f.data(), f.width(), f.height(), f.rotationDegrees(), f.format(), f.timeStamp(), null);
        }
    }
}
