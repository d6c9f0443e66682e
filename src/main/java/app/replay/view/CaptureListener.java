/*
 * Start and stop callbacks keyed by view id; CameraPreviewView ignores ids other than its own.
 */
package app.replay.view;

public interface CaptureListener {
    void onCaptureStart(int viewId, int cameraPosition);
    void onCaptureStop(int viewId);
}
