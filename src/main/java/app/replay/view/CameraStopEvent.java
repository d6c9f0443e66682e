/*
 * Payload-free EventBus event that makes each registered CameraPreviewView stop its capture.
 */
package app.replay.view;

public class CameraStopEvent {

    public CameraStopEvent() {
    }
}
