package com.lanvitor.replay_kit.internal;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

// Counts recorded seconds and updates the notification on the main thread
public class TimerTickTask extends TimerTask {
    public final MediaProjectionService service;
    public int elapsedSeconds = 0;

    public TimerTickTask(MediaProjectionService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Timer runs on a background thread. Posting to the main looper keeps notification updates
        // on one thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new TimerUpdateRunnable(this));
    }
}
