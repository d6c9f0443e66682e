// Stand-in for the Tencent push SDK's logger: writes to the Android log.
package com.tencent.android.tpush.logging;

public final class TLogger {
  public static void e(String tag, String message) {
    android.util.Log.e(tag, message);
  }
}
