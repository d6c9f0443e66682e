package app.replay.permission;

/**
 * Posted on EventBus: code 0 closes the floating camera preview, any other value opens it.
 */
public class FloatingCaptureEvent {
    public int code;

    public FloatingCaptureEvent(int code) {
        this.code = code;
    }
}
