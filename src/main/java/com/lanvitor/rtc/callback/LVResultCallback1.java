package com.lanvitor.rtc.callback;

public interface LVResultCallback1<T> {
    void onResult(T result);
}
