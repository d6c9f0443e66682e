/*
 * Holds one share request's code and the caller's callback; on a result it logs whether the share
 * went through and reports the result as handled.
 */
package app.dialog.share.callback;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import app.dialog.ResultCallback;

/** The share dialog's result for one request code, handed to the caller's callback. */
public class ShareCallbackImpl {
    public final int requestCode;
    public final ResultCallback<?> callback;

    public ShareCallbackImpl(int requestCode, ResultCallback<?> callback) {
        this.requestCode = requestCode;
        this.callback = callback;
    }

    public boolean onActivityResult(int resultCode, Intent data) {
        Log.i("ShareCallback", (resultCode == Activity.RESULT_OK ? "shared" : "share cancelled")
                + ", request " + requestCode);
        // Always true, so CallbackManagerImpl reports every result under this code as consumed.
        return true;
    }
}
