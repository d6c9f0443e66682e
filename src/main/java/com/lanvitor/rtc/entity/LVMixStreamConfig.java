/*
 * Describes one mixed output stream: its size, frame rate and bitrate, the addresses it is pushed
 * to, the input streams placed on it, and a background colour or image. All fields are public and
 * start as 0 or null.
 */
package com.lanvitor.rtc.entity;

import java.util.List;

/**
 * 合流混流配置
 */
public class LVMixStreamConfig {
    // 输出帧率
    public int outputFps;

    // 输出码率
    public int outputBitrate;

    // 输出宽度
    public int width;

    // 输出高度
    public int height;

    // 混流推送地址
    public List<String> pushUrls;

    // 混流的输入源
    public List<LVMixStreamInput> inputStreamList;

    // 输出背景色
    public String outputBackgroundColor;

    // 合流之后，背景图地址
    public String outputBackgroundImage;

    @Override
    public String toString() {
        // Lists print through their own toString, and any field left null shows as null.
        return "LVMixStreamConfig{" +
                "outputFps=" + outputFps +
                ", outputBitrate=" + outputBitrate +
                ", width=" + width +
                ", height=" + height +
                ", pushUrls=" + pushUrls +
                ", inputStreamList=" + inputStreamList +
                ", outputBackgroundColor='" + outputBackgroundColor + '\'' +
                ", outputBackgroundImage='" + outputBackgroundImage + '\'' +
                '}';
    }
}
