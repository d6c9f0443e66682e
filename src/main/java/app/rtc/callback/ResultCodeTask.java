/*
 * Runnable that passes a stored result code to a result callback when run. The callback must be
 * non-null at that point.
 */
package app.rtc.callback;

import com.lanvitor.rtc.callback.LVResultCallback;

public final class ResultCodeTask implements Runnable {
   public final LVResultCallback callback;
   public final int resultCode;

   public ResultCodeTask(LVResultCallback callback, int resultCode) {
      this.callback = callback;
      this.resultCode = resultCode;
   }

   public final void run() {
      this.callback.onResult(this.resultCode);
   }
}
