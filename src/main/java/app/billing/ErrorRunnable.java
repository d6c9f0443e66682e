/*
 * Captures an error code, message and details when built, so that a later run() can report them
 * unchanged through the error method of the result object held by the given SafeChannel.
 */
package app.billing;

public final class ErrorRunnable implements Runnable {
    public final SafeChannel safeChannel;
    public final String errorCode;
    public final String errorMessage;
    public final Object errorDetails;

    public ErrorRunnable(SafeChannel safeChannel, String errorCode, String errorMessage, Object errorDetails) {
        this.safeChannel = safeChannel;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetails = errorDetails;
    }

    @Override
    public final void run() {
        SafeChannel safeChannel = this.safeChannel;
        String errorCode = this.errorCode;
        String errorMessage = this.errorMessage;
        Object errorDetails = this.errorDetails;
        // The result object is read from the channel when run() executes, not when the runnable is
        // built.
        safeChannel.result.error(errorCode, errorMessage, errorDetails);
    }
}
