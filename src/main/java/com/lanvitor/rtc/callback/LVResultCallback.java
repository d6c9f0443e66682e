/*
 * Single-method callback delivering one result of type T.
 */
package com.lanvitor.rtc.callback;

public interface LVResultCallback<T> {
    void onResult(T result);
}
