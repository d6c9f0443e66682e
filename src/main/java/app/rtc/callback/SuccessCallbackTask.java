package app.rtc.callback;

import com.lanvitor.rtc.callback.LVResultCallback1;

/**
 * Always reports 0, the same as ResultCodeTask with a code of 0.
 */
public final class SuccessCallbackTask implements Runnable {
   public final LVResultCallback1 callback;

   public SuccessCallbackTask(LVResultCallback1 callback) {
      this.callback = callback;
   }

   public final void run() {
      this.callback.onResult(0);
   }
}
