package app.rtc.callback;

import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.rtc.internal.utils.LVAudioManager;

/**
 * Runnable that applies an audio mode through LVAudioManager, using the engine's application
 * context at run time.
 */
public final class AudioModeTask implements Runnable {
   public final LVRTCEngine.LVEventListenerImpl outer;
   public final int audioMode;

   public AudioModeTask(LVRTCEngine.LVEventListenerImpl outer, int audioMode) {
      this.outer = outer;
      this.audioMode = audioMode;
   }

   public final void run() {
      LVRTCEngine.LVEventListenerImpl listener = this.outer;
      int mode = this.audioMode;
      LVAudioManager.getInstance(listener.engine.mAppContext).changeAudioMode(mode);
   }
}
