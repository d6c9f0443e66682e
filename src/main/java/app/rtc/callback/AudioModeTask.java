/*
 * Runnable that, when run, switches the audio manager for the listener engine's application
 * context to the audio mode captured at construction.
 */
package app.rtc.callback;

import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.rtc.internal.utils.LVAudioManager;

public final class AudioModeTask implements Runnable {
   public final LVRTCEngine.LVEventListenerImpl listener;
   public final int audioMode;

   public AudioModeTask(LVRTCEngine.LVEventListenerImpl listener, int audioMode) {
      this.listener = listener;
      this.audioMode = audioMode;
   }

   public final void run() {
      LVAudioManager.getInstance(listener.engine.mAppContext).changeAudioMode(audioMode);
   }
}
