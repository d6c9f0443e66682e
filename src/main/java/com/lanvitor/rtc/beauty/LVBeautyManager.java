/*
 * Public facade that passes beauty, brightness and tone levels straight to the BeautyFilterManager
 * given at construction, adding no checks or state of its own.
 */
package com.lanvitor.rtc.beauty;

import com.lanvitor.rtc.internal.filter.BeautyFilterManager;

public class LVBeautyManager {

    private BeautyFilterManager mFilterManager;

    public LVBeautyManager(BeautyFilterManager filterManager) {
        this.mFilterManager = filterManager;
    }

    public void setBeautyLevel(float level) {
        mFilterManager.setBeautyLevel(level);
    }

    public void setBrightLevel(float level) {
        mFilterManager.setBrightLevel(level);
    }

    public void setToneLevel(float tone) {
        mFilterManager.setToneLevel(tone);
    }
}
