/*
 * Passes debug messages straight to Android's Log.d under the caller's tag.
 */
package app.sdk.core.log;

import android.util.Log;

public final class Logger {
	public static void d(String tag, String message) {
		Log.d(tag, message);
	}
}
