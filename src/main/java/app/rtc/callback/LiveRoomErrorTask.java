/*
 * Runnable that delivers a captured error code to the engine's live-room callback, doing nothing
 * if no callback is set when it runs.
 */
package app.rtc.callback;

import com.lanvitor.rtc.LVRTCEngine;

public final class LiveRoomErrorTask implements Runnable {
   public final LVRTCEngine.LVEventListenerImpl listener;
   public final int errorCode;

   public LiveRoomErrorTask(LVRTCEngine.LVEventListenerImpl listener, int errorCode) {
      this.listener = listener;
      this.errorCode = errorCode;
   }

   public final void run() {
      if (listener.engine.mLiveRoomCallback != null) {
         listener.engine.mLiveRoomCallback.onError(errorCode);
      }

   }
}
