/*
 * Describes raw audio fed into the SDK from outside: sample rate, default 48000, and channel
 * count, default 1, held as plain mutable values.
 */
package com.lanvitor.rtc.entity;

/**
 * 外部音频输入参数
 */
public class LVExternalAudioConfig {
    /**
     * 音频采样率
     */
    private int sampleRate = 48 * 1000;

    /**
     * 音频通道数
     */
    private int channels = 1;

    public LVExternalAudioConfig() {
    }

    /**
     * Both values are stored as given, so zero or negative rates or channel counts pass through
     * unchanged.
     */
    public LVExternalAudioConfig(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public int getChannels() {
        return channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public String toString() {
        return "LVExternalAudioConfig{" +
                "sampleRate=" + sampleRate +
                ", channels=" + channels +
                '}';
    }
}
