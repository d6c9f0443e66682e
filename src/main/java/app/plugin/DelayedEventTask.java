/*
 * A Runnable that wraps the stored extras in a MessageEvent, posts it on the default EventBus, and
 * then cancels the stored timer task. Subscribers to MessageEvent, such as
 * SharePlugin.onMessageEvent, receive the post.
 */
package app.plugin;

import android.os.Bundle;

import com.app.MainActivity;

import java.util.TimerTask;

import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;

public final class DelayedEventTask implements Runnable {
	public final MainActivity activity;
	public final Bundle extras;
	public final DelayedTimerTask timer;

	public DelayedEventTask(MainActivity activity, Bundle extras, DelayedTimerTask timer) {
		this.activity = activity;
		this.extras = extras;
		this.timer = timer;
	}

	@Override
	public final void run() {
		MainActivity activity = this.activity;
		Bundle extras = this.extras;
		TimerTask timer = this.timer;
		// Fails fast if either field is null, before anything is posted.
		Intrinsics.checkNotNullParameter(activity, "this$0");
		Intrinsics.checkNotNullParameter(timer, "this$1");
		EventBus.getDefault().post(new MessageEvent(extras));
		timer.cancel();
	}
}
