/*
 * Stores one value so that run() passes it to the success method of the result object that the
 * given SafeChannel holds when run() executes.
 */
package app.billing;

public final class SuccessRunnable implements Runnable {
    public final SafeChannel safeChannel;
    public final Object successValue;

    public SuccessRunnable(SafeChannel safeChannel, Object successValue) {
        this.safeChannel = safeChannel;
        this.successValue = successValue;
    }

    @Override
    public final void run() {
        SafeChannel safeChannel = this.safeChannel;
        Object successValue = this.successValue;
        safeChannel.result.success(successValue);
    }
}
