// Stand-in for the HMS push SDK's logger: writes to the Android log.
package com.huawei.hms.support.log;

public final class HMSLog {
  public static void i(String tag, String message) {
    android.util.Log.i(tag, message);
  }
}
