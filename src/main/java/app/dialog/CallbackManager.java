package app.dialog;

import android.content.Intent;

/** Hands activity results to the callbacks registered for their request codes. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
