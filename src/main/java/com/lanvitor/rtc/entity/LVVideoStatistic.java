/*
 * Snapshot of send-side media statistics: frame, packet and byte counts, frame rate, loss counts
 * and percentages, available bandwidth, encode cost, bitrates, round-trip times and frame size.
 * The constructor takes all sixteen values in field order and copies each one in. Fields stay
 * public, so a holder reads or changes them directly. Only videoSentKBytes is a long; the rest are
 * int.
 */
package com.lanvitor.rtc.entity;

/**
 * 视频统计信息
 */
public class LVVideoStatistic {

    // 编码视频帧计数
    public int videoEncodeFrames;
    // 视频发送包数
    public int videoSentPackets;
    // 视频发送KB
    public long videoSentKBytes;
    // 视频Fps
    public int videoFps;
    // 视频丢包数
    public int videoLostPackets;
    // 音频丢包数
    public int audioLostPackets;
    // 可用发送的带宽
    public int availableSendBandwidth;
    // 平均编码耗时，单位ms
    public int videoAvgEncodeCostMs;
    // 视频实时码率 bps
    public int videoBitratebps;
    // 音频实时码率 bps
    public int audioBitratebps;
    // 视频往返时延
    public int videoRtt;
    // 音频往返时延
    public int audioRtt;
    // 视频丢包率
    public int videoLostPercent;
    // 音频丢包率
    public int audioLostPercent;
    // 视频分辨率的宽
    public int frameWidth;
    // 视频分辨率的高
    public int frameHeight;

    /**
     * Parameters follow the field order exactly. Since fifteen are int, two swapped int arguments
     * (for example videoRtt and audioRtt) still compile and silently fill the wrong fields.
     */
    public LVVideoStatistic(int videoEncodeFrames, int videoSentPackets, long videoSentKBytes, int videoFps, int videoLostPackets, int audioLostPackets, int availableSendBandwidth, int videoAvgEncodeCostMs, int videoBitratebps, int audioBitratebps, int videoRtt, int audioRtt, int videoLostPercent, int audioLostPercent, int frameWidth, int frameHeight) {
        this.videoEncodeFrames = videoEncodeFrames;
        this.videoSentPackets = videoSentPackets;
        this.videoSentKBytes = videoSentKBytes;
        this.videoFps = videoFps;
        this.videoLostPackets = videoLostPackets;
        this.audioLostPackets = audioLostPackets;
        this.availableSendBandwidth = availableSendBandwidth;
        this.videoAvgEncodeCostMs = videoAvgEncodeCostMs;
        this.videoBitratebps = videoBitratebps;
        this.audioBitratebps = audioBitratebps;
        this.videoRtt = videoRtt;
        this.audioRtt = audioRtt;
        this.videoLostPercent = videoLostPercent;
        this.audioLostPercent = audioLostPercent;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    @Override
    public String toString() {
        // Prints all sixteen fields in declaration order with their own names, so the output lines
        // up with the constructor arguments.
        return "LVVideoStatistic{" +
                "videoEncodeFrames=" + videoEncodeFrames +
                ", videoSentPackets=" + videoSentPackets +
                ", videoSentKBytes=" + videoSentKBytes +
                ", videoFps=" + videoFps +
                ", videoLostPackets=" + videoLostPackets +
                ", audioLostPackets=" + audioLostPackets +
                ", availableSendBandwidth=" + availableSendBandwidth +
                ", videoAvgEncodeCostMs=" + videoAvgEncodeCostMs +
                ", videoBitratebps=" + videoBitratebps +
                ", audioBitratebps=" + audioBitratebps +
                ", videoRtt=" + videoRtt +
                ", audioRtt=" + audioRtt +
                ", videoLostPercent=" + videoLostPercent +
                ", audioLostPercent=" + audioLostPercent +
                ", frameWidth=" + frameWidth +
                ", frameHeight=" + frameHeight +
                '}';
    }
}
