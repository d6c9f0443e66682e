// Stand-in for the vivo push SDK's shrunk log class p_2: a(tag, message) logs an error.
package com.vivo.push.util;

public final class p_2 {
  public static void a(String tag, String message) {
    android.util.Log.e(tag, message);
  }
}
