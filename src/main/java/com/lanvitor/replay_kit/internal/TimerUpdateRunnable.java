/*
 * Runs on the main thread, posted by TimerTickTask once a second, so the count and the
 * notification edits stay on one thread. Each run advances the count, writes it into the
 * notification and reposts it.
 */
package com.lanvitor.replay_kit.internal;

import android.util.Log;

import com.lanvitor.replay_kit.MediaProjectionRecordManager;
import com.lanvitor.replay_kit.R;

import tortenia.ui.TorteNiaPlugin;

public class TimerUpdateRunnable implements Runnable {
    public final TimerTickTask tickTask;


    public TimerUpdateRunnable(TimerTickTask tickTask) {
        this.tickTask = tickTask;
    }

    @Override
    public void run() {
        tickTask.elapsedSeconds++;
        tickTask.service.remoteViews.setTextViewText(R.id.tv_time, tickTask.service.getStringTime(tickTask.elapsedSeconds));
        Log.d("rec===", tickTask.service.getStringTime(tickTask.elapsedSeconds));
        Log.d("rec===", "cnt=========" + tickTask.elapsedSeconds);
        // From the second tick on, the notification defaults are replaced with 8, in place of the
        // DEFAULT_SOUND that was set when it was built.
        if (tickTask.elapsedSeconds > 1) {
            tickTask.service.notification.defaults = 8;
        }
        tickTask.service.updataView();
        // Reaching the manager's maxRecordSeconds stops the count and sends event 3.
        if (tickTask.elapsedSeconds >= MediaProjectionRecordManager.getInstance().maxRecordSeconds) {
            tickTask.service.stopTimer();
            TorteNiaPlugin.instance.sendRecordingEvent(3);
        }

    }
}
