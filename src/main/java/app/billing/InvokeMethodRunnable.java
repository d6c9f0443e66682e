/*
 * Packages a method name and its arguments so that run() can send them as a call over the
 * SafeChannel's MethodChannel without asking for any reply.
 */
package app.billing;

import io.flutter.plugin.common.MethodChannel;

import java.util.Objects;

public final class InvokeMethodRunnable implements Runnable {
    public final SafeChannel safeChannel;
    public final String method;
    public final Object arguments;

    public InvokeMethodRunnable(SafeChannel safeChannel, String method, Object arguments) {
        this.safeChannel = safeChannel;
        this.method = method;
        this.arguments = arguments;
    }

    @Override
    public final void run() {
        SafeChannel safeChannel = this.safeChannel;
        String method = this.method;
        Object arguments = this.arguments;
        MethodChannel channel = safeChannel.methodChannel;
        // A null method name fails here with NullPointerException before anything is sent.
        Objects.requireNonNull(method);
        // Because the Result passed is null, any reply to this call is not received.
        channel.invokeMethod(method, arguments, (MethodChannel.Result)null);
    }
}
