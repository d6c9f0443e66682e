/*
 * Runnable that reports result code 0 to a result callback when run, like ResultCodeTask with code
 * zero.
 */
package app.rtc.callback;

import com.lanvitor.rtc.callback.LVResultCallback;

public final class SuccessCallbackTask implements Runnable {
   public final LVResultCallback callback;

   public SuccessCallbackTask(LVResultCallback callback) {
      this.callback = callback;
   }

   public final void run() {
      this.callback.onResult(0);
   }
}
