/*
 * Receives a camera snapshot's status together with its bitmap.
 */
package com.lanvitor.rtc.callback;

import android.graphics.Bitmap;

public interface LVSnapshotCallback {
    void onCameraSnapshotComplete(int status, Bitmap bitmap);
}
