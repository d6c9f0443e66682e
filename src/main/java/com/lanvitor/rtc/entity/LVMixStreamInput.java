/*
 * Places one user's video on the mixed canvas at (xPosition, yPosition) with the given width and
 * height; fields are public and set directly.
 */
package com.lanvitor.rtc.entity;

/**
 * 合流混流输入流
 */
public class LVMixStreamInput {
    // 输入流的用户ID
    public String userId;

    // 输入流的视频宽度
    public int width;

    // 输入流的视频高度
    public int height;

    // 输入流的位置x轴
    public int xPosition;

    // 输入流的位置y轴
    public int yPosition;

    @Override
    public String toString() {
        return "LVMixStreamInput{" +
                "userId='" + userId + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", xPosition=" + xPosition +
                ", yPosition=" + yPosition +
                '}';
    }
}
