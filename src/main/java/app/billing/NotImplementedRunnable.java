/*
 * Holds a SafeChannel so that run() reports notImplemented through its result object, with no
 * value attached.
 */
package app.billing;

public final class NotImplementedRunnable implements Runnable {
    public final SafeChannel safeChannel;

    public NotImplementedRunnable(SafeChannel safeChannel) {
        this.safeChannel = safeChannel;
    }

    @Override
    public final void run() {
        SafeChannel safeChannel = this.safeChannel;
        safeChannel.result.notImplemented();
    }
}
