/*
 * Keeps a context and url, and on run() calls g.m.k_2.i with them unless g.m.e0.i0.m.a.b(this)
 * returns true. Anything thrown goes to g.m.e0.i0.m.a.a with this runnable instead of leaving
 * run().
 */
package app.dialog;

import android.content.Context;

public final class OpenUrlRunnable implements Runnable {
    public final Context context;
    public final String url;

    public OpenUrlRunnable(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    public void run() {
        if (!g.m.e0.i0.m.a.b(this)) {
            try {
                g.m.k_2.i(this.context, this.url);
            } catch (Throwable throwable) {
                g.m.e0.i0.m.a.a(throwable, this);
            }

        }
    }
}
