package app.dialog;

/** Raised by the share dialog code. */
public class DialogException extends RuntimeException {
    public DialogException(String message) {
        super(message);
    }
}
