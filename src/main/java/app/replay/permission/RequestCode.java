package app.replay.permission;

/**
 * Mutable holder for one int code; the field can be reassigned after construction.
 */
public class RequestCode {
    public int code;

    public RequestCode(int code) {
        this.code = code;
    }
}
