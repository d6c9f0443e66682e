/*
 * A Runnable that, when run, passes the stored extras Bundle to the activity's handleExtras and
 * then cancels the stored timer task. Cancelling the timer task stops any further scheduled runs
 * of that timer task.
 */
package app.plugin;

import android.os.Bundle;

import com.app.MainActivity;

import java.util.TimerTask;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityCallbackTask implements Runnable {
	public final MainActivity activity;
	public final Bundle extras;
	public final MainActivity.ExtrasTimerTask callback;

	public ActivityCallbackTask(MainActivity activity, Bundle extras, MainActivity.ExtrasTimerTask callback) {
		this.activity = activity;
		this.extras = extras;
		this.callback = callback;
	}

	@Override
	public final void run() {
		MainActivity activity = this.activity;
		Bundle extras = this.extras;
		TimerTask timer = this.callback;
		// Fails fast if the activity or timer field is null, before any work is done, so
		// handleExtras is never reached with a null activity.
		Intrinsics.checkNotNullParameter(activity, "this$0");
		Intrinsics.checkNotNullParameter(timer, "this$1");
		activity.handleExtras(extras);
		timer.cancel();
	}
}
