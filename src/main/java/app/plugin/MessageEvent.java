/*
 * Wraps a Bundle for posting on EventBus; SharePlugin reads its custom_content entry.
 */
package app.plugin;

import android.os.Bundle;

public class MessageEvent {
	public MessageEvent(Bundle  message ) {
	this.data = message;
	}

	public Bundle data;
}
