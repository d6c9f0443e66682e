package app.rtc.callback;

import com.lanvitor.rtc.callback.LVResultCallback1;

/**
 * Passes the stored code to the callback when run. A null callback throws NullPointerException at
 * that point, not at construction.
 */
public final class ResultCodeTask implements Runnable {
   public final LVResultCallback1 callback;
   public final int resultCode;

   public ResultCodeTask(LVResultCallback1 callback, int resultCode) {
      this.callback = callback;
      this.resultCode = resultCode;
   }

   public final void run() {
      this.callback.onResult(this.resultCode);
   }
}
