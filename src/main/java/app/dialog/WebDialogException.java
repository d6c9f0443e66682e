/*
 * A DialogException that also carries a numeric error code and the url involved, both of which
 * stay public and mutable after construction.
 */
package app.dialog;

public class WebDialogException extends DialogException {
    public int errorCode;
    public String url;

    public WebDialogException(String message, int errorCode, String url) {
        super(message);
        this.errorCode = errorCode;
        this.url = url;
    }

    @Override
    public final String toString() {
        return new StringBuilder("{FacebookDialogException: ").append("errorCode: ")
                        .append(this.errorCode)
                        .append(", message: ")
                        .append(this.getMessage())
                        .append(", url: ")
                        .append(this.url)
                        .append("}")
                        .toString();
    }
}
