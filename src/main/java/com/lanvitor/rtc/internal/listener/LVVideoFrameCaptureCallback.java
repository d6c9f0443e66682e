package com.lanvitor.rtc.internal.listener;

/** Each local frame as drawn for output: its texture (on the renderer's GL thread), size and time. */
public interface LVVideoFrameCaptureCallback {
    void onVideoFrameCaptured(int textureId, int width, int height, long timestampNs);
}
