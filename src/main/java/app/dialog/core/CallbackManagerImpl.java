package app.dialog.core;

import android.content.Intent;

import app.dialog.CallbackManager;
import app.dialog.share.callback.ShareCallbackImpl;

import java.util.HashMap;
import java.util.Map;

/** Keeps the callbacks by request code; a result goes to the one registered under its code. */
public class CallbackManagerImpl implements CallbackManager {
    public final Map<Integer, ShareCallbackImpl> callbacks = new HashMap<>();

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ShareCallbackImpl callback = callbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
